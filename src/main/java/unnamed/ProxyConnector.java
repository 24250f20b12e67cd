/*
 * Chooses a transport to the XMPP server by probing connections in background threads. A direct
 * socket to the configured XMPP host is tried first, then the HTTP ports in AppConfig.proxyPorts
 * on the proxy host. Probe threads write true or false into the static probeResults table, and
 * probePort and probeDefaultSocket poll it every 100 ms for up to 5000 ms. The winning choice is
 * saved in Settings so the next call can try it first. Each public entry point clears the shared
 * table before probing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.SocketConnection;

public final class ProxyConnector {

    /**
     * Connection timeout in ms.
     */
    private final static int connectTimeout = 5000;
    /**
     * Max internal step while checking connection in ms.
     */
    private final static int probeStep = 100;
    /**
     * Keys are type plus key, so "H" with "8080" gives "H8080" and the socket probe uses "S0".
     * Probe threads write Boolean results here and the polling loops read them.
     */
    private static Hashtable probeResults = new Hashtable();

    /**
     * Probe possible connections and try to create an appropriate transport.
     */
    public static Transport openConnection(PacketRouter session) {
        // clean data from previous runs
        probeResults.clear();

        System.out.println("PROXY");

        int port;
        Settings st = Settings.getInstance();
        AppConfig config = AppConfig.getInstance();

        // A saved port of 1 means that last time no HTTP port answered and the plain socket was
        // used. Turning it into -1 skips the saved-port shortcut, as does any value of 0 or less.
        if ((port = st.connectionPort) == 1) {
            port = -1;
        }

        if (port > 0) {
            ("Run from saved port " + port).toString();
            DebugLog.trace();
        }

        if (port > 0) {

            // 5222 is the value saved after a direct socket probe succeeded, so it is rechecked as
            // a direct socket, not as an HTTP port.
            if (port == 5222) {

                if (probeDefaultSocket()) {
                    DebugLog.trace();

                    return new SocketTransport("socket://"
                            + config.getProperty(AppConfig.XMPP_HOST),
                            session);
                } else {
                    st.log("check saved socket " + "5222" + " failed");
                }
            } else {

                if (probePort(port, "chatproxy.example")) {

                    ("open http socket " + port + "....").toString();
                    DebugLog.trace();

                    return new HttpTransport("chatproxy.example", port,
                            "/xmpp-fb",
                            session);
                }
            }
        }

        // Reached when there was no usable saved port or its probe failed. The full sequence then
        // runs: direct socket, each configured port, then the plain socket fallback.
        int[] ports;

        DebugLog.trace();

        if (probeDefaultSocket()) {
            DebugLog.trace();

            // Saving 5222 makes the next call take the direct-socket shortcut above.
            st.connectionPort = 5222;
            return new SocketTransport("socket://"
                    + config.getProperty(AppConfig.XMPP_HOST),
                    session);
        }

        // try the configured ports
        ports = AppConfig.proxyPorts;
        ("test ports " + ports.length + "....").toString();
        DebugLog.trace();

        // Ports are tried in array order and the first that answers wins. With {80, 443} and only
        // 443 answering, 443 is saved and used.
        for (int i = 0; i < ports.length; i++) {
            int p = ports[i];
            if (probePort(p, "chatproxy.example")) {
                // working http socket
                ("open http socket " + p + "....").toString();
                DebugLog.trace();
                st.connectionPort = p;
                return new HttpTransport("chatproxy.example", p,
                        "/xmpp-fb", session);
            }
        }

        DebugLog.trace();

        // no http connection available
        st.connectionPort = 1;
        return new SocketTransport("socket://"
                + config.getProperty(AppConfig.XMPP_HOST),
                session);
    }

    /**
     * Returns a port on the group chat host that answers an HTTP probe. The saved groupchatPort is
     * tried first unless it is 5222 or not positive, then each configured port in order, saving
     * the first that answers. If none answers, ports[0] is returned without being saved.
     */
    public static int findGroupchatPort() {
        // clean data from previous runs
        probeResults.clear();

        System.out.println("GROUPCHAT_PROXY");

        int port;
        Settings st = Settings.getInstance();

        if ((port = st.groupchatPort) > 0) {
            // try port number from settings
            if (port != 5222) {
                // A saved port that still answers is returned without rewriting the setting.
                if (probePort(port, "203.0.113.7")) {
                    return port;
                }
            }
        }

        // try the configured ports
        int[] ports = AppConfig.proxyPorts;
        for (int i = 0; i < ports.length; i++) {
            int p = ports[i];
            if (probePort(p, "203.0.113.7")) {
                st.groupchatPort = port = p;
                return port;
            }
        }

        return ports[0];
    }

    private static void storeProbeResult(String type, String key, boolean result) {
        probeResults.put(type + key, new Boolean(result));
    }

    /**
     * Null means no result has been stored yet, which the polling loops read as a probe still
     * running.
     */
    private static Boolean getProbeResult(String type, String key) {
        return (Boolean) probeResults.get(type + key);
    }

    private static void removeProbeResult(String type, String key) {
        probeResults.remove(type + key);
    }

    /**
     * Checks whether an HTTP request to host:port gets an answer,
     * polling for the result up to connectTimeout.
     */
    private static boolean probePort(int port, String host) {

        try {
            String key;
            // Removing any earlier result for this port first makes the poll wait for this run's
            // thread instead of returning a stale value.
            removeProbeResult(httpProbeKey, key = port + "");
            Thread t = new PortProbeThread(host, port);
            try {
                t.start();
            } catch (Exception e) {
                DebugLog.trace();
            }

            int timeElapsed = 0;
            try {
                // Polls until a result appears or the time budget runs out. At 100 ms per step and
                // a 5000 ms limit there are at most 50 sleeps, so a port that never answers costs
                // about five seconds. An interrupted sleep is printed and counting goes on.
                for (; getProbeResult(httpProbeKey, key) == null
                        && timeElapsed < connectTimeout;
                        timeElapsed += probeStep) {
                    try {
                        Thread.sleep(probeStep);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (Exception e) {
                DebugLog.trace();
            }

            try {
                // The probe thread is interrupted once waiting ends, whether or not it reported.
                t.interrupt();
            } catch (Exception e) {
                DebugLog.trace();
            }

            // A timeout counts as failure; storing false lets the return below read a Boolean.
            if (getProbeResult(httpProbeKey, key) == null) {
                storeProbeResult(httpProbeKey, key, false);
            }

            return getProbeResult(httpProbeKey, key).booleanValue();

        } catch (Exception e) {
            // Any unexpected exception in the probe is reported as an unreachable port.
            DebugLog.trace();
            return false;
        }
    }

    /**
     * Checks whether a direct socket to the XMPP host can be opened,
     * polling for the result up to connectTimeout.
     */
    private static boolean probeDefaultSocket() {

        AppConfig config = AppConfig.getInstance();
        DebugLog.trace();

        SocketConnection s;
        Thread t;

        // Clearing the previous socket result means only a result stored during this run ends the
        // wait.
        removeProbeResult(socketProbeKey, "");

        try {

            // The connection is opened on the calling thread and only the probe thread runs in the
            // background. If opening throws, false is stored and returned at once, with no
            // waiting.
            s = (SocketConnection) PhotoHandler.openConnection("socket://" + config.getProperty(AppConfig.XMPP_HOST));
            DebugLog.trace();

            t = new SocketProbeThread(s);
            t.start();

        } catch (Exception e) {
            ("In checking socket exception " + e).toString();
            DebugLog.trace();
            storeProbeResult(socketProbeKey, "", false);
            return getProbeResult(socketProbeKey, "").booleanValue();
        }

        DebugLog.trace();

        // Same 100 ms by 5000 ms polling as probePort, ending early once a result appears under
        // the socket key.
        int timeElapsed = 0;
        try {
            for (; getProbeResult(socketProbeKey, "") == null
                    && timeElapsed < connectTimeout;
                    timeElapsed += probeStep) {
                try {
                    Thread.sleep(probeStep);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            DebugLog.trace();
        }
        // interrupt the running probe thread
        try {
            t.interrupt();
        } catch (Exception e) {
            DebugLog.trace();
        }

        // A timeout counts as failure, as in probePort.
        if (getProbeResult(socketProbeKey, "") == null) {
            storeProbeResult(socketProbeKey, "", false);
        }

        return getProbeResult(socketProbeKey, "").booleanValue();
    }

    // All probe keys
    private static String socketProbeKey = "S0";
    private static String httpProbeKey = "H";

    static String getHttpProbeKey() {
        return httpProbeKey;
    }

    /**
     * Probe threads report their results through this package-level method.
     */
    static void setProbeResult(String type, String key, boolean result) {
        storeProbeResult(type, key, result);
    }

    static String getSocketProbeKey() {
        return socketProbeKey;
    }
}
