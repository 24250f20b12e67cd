/*
 * Logs a second user into the XMPP server on the local test port, then gathers everything that
 * server sends it. The constructor runs the whole handshake on the caller's thread through read.
 * The handshake is STARTTLS, a stream restart, SASL with a token from the data file, another
 * restart, then a resource bind. Only then does it start the thread, whose run appends every later
 * chunk to got. Tests then push stanzas with send and check arrivals with waitFor or stanza, which
 * poll got.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A second user for the tests: a plain XMPP connection to the chat stand-in (STARTTLS,
 * X-FACEBOOK-PLATFORM with the user's token from the data file in use, bind), then a thread that
 * keeps all it reads in got.
 */
final class Peer extends Thread implements X509TrustManager {
    /**
     * Written by the reader thread and read by test threads; every access here locks on got, so an
     * indexOf followed by a substring sees one unchanged content.
     */
    final StringBuffer got = new StringBuffer();
    private InputStream in;
    private OutputStream out;

    /** Logs the user in and sends first (e.g. its presence). */
    Peer(String user, String first) throws Exception {
        Socket s = new Socket("127.0.0.1", Emu.XMPP);
        in = s.getInputStream();
        out = s.getOutputStream();
        open("<starttls");
        send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
        read("<proceed");
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {this}, null);
        // Wraps the already connected plain socket after proceed, so the streams must be fetched
        // again; the old ones would keep writing unencrypted bytes.
        s = tls.getSocketFactory().createSocket(s, "127.0.0.1", Emu.XMPP, true);
        in = s.getInputStream();
        out = s.getOutputStream();
        // A TLS layer (and, at the later call, a successful SASL login) resets the XMPP stream, so
        // a new stream header is sent and the features are read again.
        open("</stream:features>");
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-FACEBOOK-PLATFORM'/>");
        String challenge = read("</challenge>");
        // The Base64 body lies between the last "'>" and the last "</", e.g. "<challenge
        // xmlns='x'>abc=</challenge>" gives "abc=".
        challenge = challenge.substring(challenge.lastIndexOf("'>") + 2, challenge.lastIndexOf("</"));
        String nonce = new String(java.util.Base64.getDecoder().decode(challenge), "UTF-8");
        String token = Emu.load(new File(Emu.dir, "data.properties")).getProperty(user + ".token");
        // The nonce echoed back is everything after the first "nonce=" in the decoded challenge,
        // e.g. "method=m&nonce=42" gives "42"; the whole reply is Base64 of its UTF-8 bytes.
        send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + java.util.Base64.getEncoder().encodeToString(
                ("method=auth.xmpp_login&nonce=" + nonce.substring(nonce.indexOf("nonce=") + 6)
                        + "&access_token=" + token + "&api_key=testkey").getBytes("UTF-8")) + "</response>");
        read("<success");
        open("</stream:features>");
        send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>x</resource></bind></iq>");
        read("</iq>");
        // Started only after the handshake, so run never competes with read for the same bytes;
        // first goes out afterwards so its replies land in got.
        setDaemon(true);
        start();
        send(first);
    }

    public void checkClientTrusted(X509Certificate[] c, String a) {
    }

    public void checkServerTrusted(X509Certificate[] c, String a) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private void open(String until) throws Exception {
        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' "
                + "to='chat.example' version='1.0'>");
        read(until);
    }

    /** Reads, before the reading thread runs, up to the end of the tag that holds the text. */
    private String read(String until) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Reads one byte at a time until the marker is present and the last char is '>', so
        // nothing past that tag end is taken from the stream; end of stream raises EOFException
        // carrying the text so far.
        while (sb.indexOf(until) < 0 || sb.charAt(sb.length() - 1) != '>') {
            int b = in.read();
            if (b < 0) {
                throw new java.io.EOFException(sb.toString());
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    public void run() {
        try {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                synchronized (got) {
                    got.append(new String(b, 0, n, "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
    }

    /** The message stanza that holds the text, once it has come. */
    String stanza(String text) throws Exception {
        // The result runs from the last "<message" at or before the text to the first "</message>"
        // after it, closing tag excluded.
        waitFor(text);
        waitFor("</message>");
        synchronized (got) {
            int i = got.indexOf(text);
            return got.substring(got.lastIndexOf("<message", i), got.indexOf("</message>", i));
        }
    }

    boolean waitFor(final String text) throws Exception {
        // Polls got through Emu.waitFor with a 5000 ms limit and returns what that call reports.
        return Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                synchronized (got) {
                    return got.indexOf(text) >= 0;
                }
            }
        }, 5000);
    }
}
