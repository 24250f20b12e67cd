package stubs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-ins on loopback: the vendor's status and sign-in service (StatusServer) and
 * the chat server with its HTTP side (ChatServer), from the data file stubs/data.properties.
 * Settings (system properties, or key=value arguments): stubs.data, stubs.state (the state file,
 * default state.properties beside the data file), stubs.status.port (8480),
 * stubs.xmpp.port (5222), stubs.proxy.ports (8080,8081), stubs.web.port (80: the picture host and
 * the connect page's host, whose URLs name no port), stubs.sasl (mechanisms offered, default
 * DIGEST-MD5,X-FACEBOOK-PLATFORM; PLAIN or X-GOOGLE-TOKEN on request), stubs.register (in-band
 * registration, false), stubs.tls (STARTTLS, true).
 */
public final class Stubs {
    private final ChatServer chat;
    private final List<HttpServer> http = new ArrayList<HttpServer>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Where it listens, one line per service. */
    public final String where;

    private Stubs(Properties p) throws Exception {
        String state = p.getProperty("stubs.state");
        Data data = new Data(new File(p.getProperty("stubs.data", "stubs/data.properties")), state == null ? null : new File(state));
        StatusServer status = new StatusServer(data);
        chat = new ChatServer(data, p.getProperty("stubs.sasl", "DIGEST-MD5,X-FACEBOOK-PLATFORM"),
                "true".equals(p.getProperty("stubs.register")), !"false".equals(p.getProperty("stubs.tls")));
        int xmpp = Integer.parseInt(p.getProperty("stubs.xmpp.port", "5222"));
        chat.start(xmpp);
        try {
            where = listenAll(p, status, xmpp);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private String listenAll(Properties p, StatusServer status, int xmpp) throws Exception {
        StringBuilder w = new StringBuilder("chat server (XMPP): 127.0.0.1:" + xmpp + " sasl "
                + p.getProperty("stubs.sasl", "DIGEST-MD5,X-FACEBOOK-PLATFORM") + "\n");
        String statusPort = p.getProperty("stubs.status.port", "8480");
        w.append("status service: http://127.0.0.1:").append(statusPort).append("/status\n");
        listen(Integer.parseInt(statusPort), status, null, false);
        for (String port : p.getProperty("stubs.proxy.ports", "8080,8081").split(",")) {
            listen(Integer.parseInt(port.trim()), null, chat, false);
            w.append("chat server HTTP side: http://127.0.0.1:").append(port.trim()).append("/xmpp-fb\n");
        }
        int web = Integer.parseInt(p.getProperty("stubs.web.port", "80"));
        if (web > 0 && listen(web, status, chat, true)) {
            w.append("picture and connect host: http://127.0.0.1:").append(web).append("/\n");
        }
        return w.toString();
    }

    private boolean listen(int port, StatusServer status, ChatServer chat, boolean optional) throws Exception {
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (Exception e) {
            if (!optional) {
                throw e;
            }
            System.err.println("stubs: port " + port + " not open (" + e + "): no picture host");
            return false;
        }
        if (chat != null) {
            chat.addTo(s);
        }
        if (status != null) {
            status.addTo(s);
        }
        s.setExecutor(pool);
        s.start();
        http.add(s);
        return true;
    }

    /** Starts the stand-ins with these settings over the system properties. */
    public static Stubs start(Properties settings) throws Exception {
        Properties p = new Properties();
        p.putAll(System.getProperties());
        p.putAll(settings);
        return new Stubs(p);
    }

    /** Starts the stand-ins on a data file, other settings from the system properties. */
    public static Stubs start(String dataFile) throws Exception {
        Properties p = new Properties();
        p.setProperty("stubs.data", dataFile);
        return start(p);
    }

    public void stop() throws Exception {
        for (HttpServer s : http) {
            s.stop(0);
        }
        chat.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        for (String a : args) {
            int i = a.indexOf('=');
            if (i > 0) {
                p.setProperty(a.substring(0, i), a.substring(i + 1));
            }
        }
        System.out.print(start(p).where);
    }
}
