/*
 * Runs one XMPP client stream. open connects the transport, sends the stream header and starts a
 * reader thread whose run loop turns each stanza into an XmlElement. Stream-level elements are
 * handled here: each features list is recorded and drives nextFeature. nextFeature starts TLS,
 * registration and SASL in that order, each at most once, then binds the resource and opens a
 * session if one is offered before telling the client. Other stanzas go to every registered handle
 * whose filter matches. Errors end the stream once and are reported through Registry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP stream (jabber:client) over a transport: writes stanzas, reads them on its own thread
 * and hands each to the listeners whose filter matches; negotiates the stream features
 * (STARTTLS, registration when offered, SASL, then resource binding and session).
 */
public final class PacketRouter implements TlsConnection, Runnable {
    /** Namespace of each offered feature -> its element in stream:features. */
    public Hashtable streamFeatures = new Hashtable();
    /**
     * Replaced by the full address the server returns when the resource is bound.
     */
    public String jid;
    public String password;
    public String domain;
    /**
     * Resource name asked for in the bind request.
     */
    public String resource = "mobile";
    Transport transport;
    /**
     * Set once by close; it stops the reader loop and makes write return without sending.
     */
    boolean closed;
    /**
     * Limits STREAM_OPENED to the first features list, not the lists that follow each stream
     * restart.
     */
    private boolean opened;
    private InputStream in;
    private OutputStream out;
    private XmlPullParser parser;
    private final XmppClient client;
    private final Vector listeners = new Vector();
    /**
     * The order here is the order in which nextFeature tries the features.
     */
    private final XmppFeature[] features = {new TlsFeature(), new RegisterFeature(), new SaslFeature()};
    /**
     * Features already started on this router, so a later features list doesn't run one again.
     */
    private final Vector done = new Vector();

    PacketRouter(XmppClient client) {
        this.client = client;
    }

    /**
     * The handle is built over the listeners vector that dispatch scans; dispatch drops oneShot
     * handles after their first match. addListener and subscribe do the same thing.
     */
    public SubscriptionHandle registerListener(TopicFilter filter, PacketListener listener, boolean oneShot) {
        return new SubscriptionHandle(listeners, filter, listener, oneShot);
    }

    public SubscriptionHandle addListener(TopicFilter filter, PacketListener listener, boolean oneShot) {
        return registerListener(filter, listener, oneShot);
    }

    public SubscriptionHandle subscribe(TopicFilter filter, PacketListener listener, boolean oneShot) {
        return registerListener(filter, listener, oneShot);
    }

    /** Connects the transport, opens the stream and starts reading. */
    void open(Transport t) throws IOException {
        transport = t;
        // Order matters: the streams must exist before restartStream writes the header, and the
        // header must be sent before the reader thread starts parsing.
        t.open();
        in = t.in;
        out = t.out;
        restartStream();
        new Thread(this).start();
    }

    public void send(XmlElement stanza) {
        write(stanza.toString());
    }

    /**
     * Synchronized so stanzas written from the reader thread and from other threads don't
     * interleave; a failed write ends the stream as STREAM_ERROR.
     */
    synchronized void write(String s) {
        if (out == null || closed) {
            return;
        }
        try {
            out.write(s.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            fail(Registry.STREAM_ERROR);
        }
    }

    /** A new stream over the current streams (after TLS or authentication). */
    public void restartStream() {
        // A fresh parser over the current input, because the server starts a new document.
        // Namespace processing gives each element its namespace for the filters.
        try {
            KXmlParser p = new KXmlParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new InputStreamReader(in, "UTF-8"));
            parser = p;
        } catch (Exception e) {
            fail(Registry.STREAM_ERROR);
            return;
        }
        write("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "' version='1.0'>");
    }

    /** Runs the TLS handshake over the transport's streams; the server's certificate is accepted. */
    public void startTls() throws IOException {
        // The handshake runs over the plain streams. Afterwards in and out are swapped for the TLS
        // streams, so restartStream must follow for the parser to read through TLS.
        TlsClientProtocol tls = new TlsClientProtocol(in, out);
        tls.connect(new DefaultTlsClient(new BcTlsCrypto(new SecureRandom())) {
            public TlsAuthentication getAuthentication() {
                return new ServerOnlyTlsAuthentication() {
                    public void notifyServerCertificate(TlsServerCertificate certificate) {
                    }
                };
            }
        });
        in = tls.getInputStream();
        out = tls.getOutputStream();
    }

    /** Starts the next offered feature, else binds the resource. */
    public void nextFeature() {
        // Takes the first feature the server offered that hasn't run yet, starts it and returns.
        for (int i = 0; i < features.length; i++) {
            XmppFeature f = features[i];
            if (!done.contains(f) && streamFeatures.containsKey(f.namespace)) {
                done.addElement(f);
                if (f instanceof SaslFeature) {
                    Registry.dispatch(Registry.AUTH_STARTED, this);
                }
                f.start(this);
                return;
            }
        }
        // With nothing left to negotiate, the server must offer resource binding; otherwise the
        // stream fails.
        if (!streamFeatures.containsKey(Namespace.BIND)) {
            fail(Registry.STREAM_ERROR);
            return;
        }
        IqRequest bind = new IqRequest(null, "set");
        bind.addChild(Namespace.BIND, "bind").addChild(null, "resource").setText(resource);
        bind.send(this, new IqCallback() {
            public void onResult(XmlElement pkt) {
                // Reads bind/jid from the result in any namespace, and keeps the old jid if that
                // child is absent.
                XmlElement j = pkt.findChild(new String[]{null, null}, new String[]{"bind", "jid"});
                if (j != null) {
                    jid = j.getText();
                }
                // A session is requested only when the server lists it; on either path the client
                // gets sessionStarted once binding succeeds.
                if (!streamFeatures.containsKey(Namespace.SESSION)) {
                    client.sessionStarted(PacketRouter.this);
                    return;
                }
                IqRequest session = new IqRequest(null, "set");
                session.addChild(Namespace.SESSION, "session");
                session.send(PacketRouter.this, new IqCallback() {
                    public void onResult(XmlElement pkt) {
                        client.sessionStarted(PacketRouter.this);
                    }

                    public void onError(XmlElement pkt) {
                        fail(Registry.STREAM_ERROR);
                    }
                });
            }

            public void onError(XmlElement pkt) {
                fail(Registry.STREAM_ERROR);
            }
        });
    }

    public void run() {
        try {
            while (!closed) {
                // parser is read again on each pass, so a restartStream made while a stanza is
                // handled takes effect on the next read.
                XmlPullParser p = parser;
                int ev = p.next();
                // Depth 1 is the stream:stream element itself, so its start tag (also after a
                // restart) is skipped, and each deeper start tag is a stanza parsed whole. The end
                // of the document or of the stream element ends the loop through the catch, as
                // does any parse or I/O error.
                if (ev == XmlPullParser.START_TAG && p.getDepth() > 1) {
                    dispatch(TopicFilter.parseElement(p));
                } else if (ev == XmlPullParser.END_DOCUMENT || (ev == XmlPullParser.END_TAG && p.getDepth() <= 1)) {
                    throw new IOException("stream closed");
                }
            }
        } catch (Exception e) {
            XmppClient.log("stream: " + e);
            fail(Registry.STREAM_ERROR);
        }
    }

    private void dispatch(XmlElement el) {
        if (Namespace.STREAMS.equals(el.namespace)) {
            if ("features".equals(el.name)) {
                // Each features list replaces the previous one, keyed by the namespace of each
                // child.
                streamFeatures.clear();
                XmlElement[] offered = el.getChildren();
                for (int i = 0; i < offered.length; i++) {
                    streamFeatures.put(offered[i].namespace, offered[i]);
                }
                if (!opened) {
                    opened = true;
                    Registry.dispatch(Registry.STREAM_OPENED, this);
                }
                nextFeature();
            } else if ("error".equals(el.name)) {
                XmlElement[] why = el.getChildren();
                XmppClient.log("stream error: " + (why.length > 0 ? why[0].name : ""));
                fail(Registry.STREAM_ERROR);
            }
            return;
        }
        // Matching handles are collected under the lock, and one-shot ones are removed there; i--
        // keeps the next handle from being skipped. Listeners are called after the lock is
        // released, and a RuntimeException in one is printed without stopping the rest.
        Vector matched = new Vector();
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                SubscriptionHandle h = (SubscriptionHandle) listeners.elementAt(i);
                if (h.filter.matches(el)) {
                    matched.addElement(h);
                    if (h.oneShot) {
                        listeners.removeElementAt(i--);
                    }
                }
            }
        }
        for (int i = 0; i < matched.size(); i++) {
            try {
                ((PacketListener) ((SubscriptionHandle) matched.elementAt(i)).listener).handlePacket(el);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Ends the stream after an error and reports it (type STREAM_ERROR or CONNECT_FAILED) with the stream. */
    void fail(String type) {
        // Only the first failure is reported; later calls find closed already set.
        if (closed) {
            return;
        }
        close();
        Registry.dispatch(type, this);
    }

    void close() {
        if (closed) {
            return;
        }
        // closed is set first, so the closing tag goes straight to out, because write would now
        // return without sending. Errors on a dead stream are ignored.
        closed = true;
        try {
            out.write("</stream:stream>".getBytes());
            out.flush();
        } catch (Exception e) {
        }
        if (transport != null) {
            transport.close();
        }
    }
}
