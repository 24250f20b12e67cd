package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/** A transport under the XMPP stream: open() connects and sets the two byte streams. */
public abstract class Transport {
    protected final PacketRouter session;
    public InputStream in;
    public OutputStream out;

    protected Transport(PacketRouter session) {
        this.session = session;
    }

    public abstract void open() throws java.io.IOException;

    public abstract void close();
}
