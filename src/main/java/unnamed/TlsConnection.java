package unnamed;

import java.io.IOException;

/** A connection whose streams can be switched to TLS. */
public interface TlsConnection {
    void startTls() throws IOException;
}
