/*
 * Transport over a direct socket: open connects to the url given at construction and sets the
 * inherited in and out streams from that connection, and close shuts the streams and then the
 * connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/** A direct socket (socket://host:port). */
public final class SocketTransport extends Transport {
    private final String url;
    private SocketConnection conn;

    public SocketTransport(String url, PacketRouter session) {
        super(session);
        this.url = url;
    }

    public void open() throws IOException {
        conn = (SocketConnection) Connector.open(url);
        in = conn.openInputStream();
        out = conn.openOutputStream();
    }

    public void close() {
        // The null checks let close run after an open that failed part way.
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }
}
