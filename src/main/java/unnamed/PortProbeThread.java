/*
 * Tests in the background whether a request to a host and port gets any reply. The outcome is
 * written to ProxyConnector's shared result table under the HTTP probe key and the port number.
 * ProxyConnector.probePort starts this thread and polls that table, so the stored true or false is
 * its only output.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

final class PortProbeThread extends Thread {

    private final String host;
    private final int port;

    PortProbeThread(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final void run() {

        SocketConnection socket = null;
        InputStream is = null;
        OutputStream os = null;
        String strHost = "socket://" + host + ":" + port;

        try {

            socket = (SocketConnection) PhotoHandler.openConnection(strHost);
            is = socket.openInputStream();

            /** Prepare something to be sent */
            os = socket.openOutputStream();

            // A minimal GET with a one-byte body "1" is sent, and Content-Length is 1 to match;
            // only whether the peer answers at all matters, not what it says.
            String path = "/test";
            String reqXml = "1";
            os.write(("GET " + path + " HTTP/1.1\r\n").getBytes());
            os.write(("User-Agent: lampiro-agent-1.0\r\n").getBytes());
            os.write(("Content-Length: " + reqXml.length() + "\r\n\r\n").getBytes());

            os.write(reqXml.getBytes(), 0, reqXml.length());
            os.flush();

            // any byte of answer means the port is reachable
            is.read();

            ProxyConnector.setProbeResult(ProxyConnector.getHttpProbeKey(), port + "", true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, from opening the connection to reading, records false, which ends the
            // caller's polling early instead of letting it wait out the timeout.
            ProxyConnector.setProbeResult(ProxyConnector.getHttpProbeKey(), port + "", false);

        } finally {
            // close
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }

                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
                DebugLog.trace();
            }

        }
    }
}
