/*
 * Emulates a byte stream over repeated HTTP POSTs. Writes collect in pending; each exchange posts
 * them, keeps any new X-Session value and appends the answer after the unread inbound bytes. A
 * reader blocks by polling with exchange, sleeping POLL_MS after an empty answer, until bytes
 * arrive or close is called. Reader and writer threads share pending, inbound and inPos under the
 * transport's monitor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The stream carried by HTTP POSTs to the proxy: each POST sends the bytes written since the last
 * one and answers with the server's pending bytes; the proxy's session id travels in X-Session.
 */
public final class HttpTransport extends Transport {
    private static final int POLL_MS = 300;
    private final String url;
    private String sessionId;
    private boolean closed;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] inbound = new byte[0];
    private int inPos;

    public HttpTransport(String host, int port, String path, PacketRouter session) {
        super(session);
        this.url = "http://" + host + ":" + port + path;
    }

    public void open() throws IOException {
        closed = false;
        // The first POST runs before the streams exist, so a proxy failure throws from open, and
        // any first bytes are already buffered.
        exchange();
        in = new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Masks the byte to 0..255 so a 0xFF byte is not taken for end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Each pass posts whatever has been written, so polling for input also sends
                // pending output.
                while (available() == 0) {
                    if (closed) {
                        return -1;
                    }
                    if (!exchange()) {
                        try {
                            Thread.sleep(POLL_MS);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                synchronized (HttpTransport.this) {
                    // Copies at most len of the buffered bytes, so a read can return fewer bytes
                    // than requested.
                    int n = Math.min(len, inbound.length - inPos);
                    System.arraycopy(inbound, inPos, b, off, n);
                    inPos += n;
                    return n;
                }
            }

            public int available() {
                synchronized (HttpTransport.this) {
                    return inbound.length - inPos;
                }
            }
        };
        out = new OutputStream() {
            public void write(int b) {
                synchronized (HttpTransport.this) {
                    pending.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                synchronized (HttpTransport.this) {
                    pending.write(b, off, len);
                }
            }

            public void flush() throws IOException {
                // Posts at once instead of waiting for the reader's next poll.
                exchange();
            }
        };
    }

    /** One POST; true when the answer carried bytes. */
    private synchronized boolean exchange() throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        // The body is taken and pending cleared under the lock, so bytes written during the POST
        // wait for the next exchange.
        byte[] body = pending.toByteArray();
        pending.reset();
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            if (sessionId != null) {
                c.setRequestProperty("X-Session", sessionId);
            }
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("proxy answered " + c.getResponseCode());
            }
            String sid = c.getHeaderField("X-Session");
            if (sid != null) {
                sessionId = sid;
            }
            InputStream is = c.openInputStream();
            byte[] answer = StreamUtil.readAll(is);
            is.close();
            if (answer.length == 0) {
                // The buffer stays untouched, and false makes the reader sleep before polling
                // again.
                return false;
            }
            // Unread bytes are kept ahead of the answer: with 10 buffered, inPos 7 and a 5-byte
            // answer, merged holds 8 bytes, starting with the 3 unread ones.
            byte[] merged = new byte[inbound.length - inPos + answer.length];
            System.arraycopy(inbound, inPos, merged, 0, inbound.length - inPos);
            System.arraycopy(answer, 0, merged, inbound.length - inPos, answer.length);
            inbound = merged;
            inPos = 0;
            return true;
        } finally {
            // Each POST uses its own connection, closed here even when the exchange throws.
            c.close();
        }
    }

    public synchronized void close() {
        closed = true;
    }
}
