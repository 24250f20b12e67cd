package unnamed;

import javax.microedition.io.SocketConnection;

/** Checks that an opened socket works, records the result for ProxyConnector and closes it. */
final class SocketProbeThread extends Thread {
    private final SocketConnection socket;

    SocketProbeThread(SocketConnection socket) {
        this.socket = socket;
    }

    public void run() {
        boolean ok = false;
        try {
            ok = socket.getAddress() != null;
        } catch (Exception e) {
            DebugLog.trace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        ProxyConnector.setProbeResult(ProxyConnector.getSocketProbeKey(), "", ok);
    }
}
