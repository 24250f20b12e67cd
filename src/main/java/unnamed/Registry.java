/*
 * Process-wide publish/subscribe table. register adds a filter/listener handle to one shared
 * vector, and dispatch calls every listener whose filter matches the event type, passing the data
 * along. Listeners run on whichever thread called dispatch, such as the stream's reader thread.
 */
package unnamed;

import java.util.Vector;

/** Application events: topics are strings, listeners are called on the dispatching thread. */
public final class Registry {
    public static final String STREAM_OPENED = "_01";
    public static final String SESSION_STARTED = "_02";
    public static final String LOGIN_ERROR = "_04";
    public static final String ACCOUNT_REGISTERED = "_07";
    public static final String STREAM_ERROR = "_08";
    public static final String AUTH_FAILED = "_10";
    public static final String CONNECT_FAILED = "_11";
    public static final String NOT_AUTHORIZED = "_12";
    public static final String TLS_STARTED = "_13";
    public static final String AUTHENTICATED = "_14";
    public static final String AUTH_STARTED = "_15";

    private static final Vector listeners = new Vector();

    public static SubscriptionHandle register(TopicFilter filter, EventListener listener) {
        synchronized (listeners) {
            return new SubscriptionHandle(listeners, filter, listener, false);
        }
    }

    public static void dispatch(String type, Object data) {
        Vector matched = new Vector();
        // Matches are copied under the lock and called after it is released, so a listener can
        // register or clear listeners while it runs without changing the vector being scanned.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                SubscriptionHandle h = (SubscriptionHandle) listeners.elementAt(i);
                if (h.filter.matches(type)) {
                    matched.addElement(h.listener);
                }
            }
        }
        for (int i = 0; i < matched.size(); i++) {
            ((EventListener) matched.elementAt(i)).onEvent(type, data);
        }
    }

    /**
     * Drops every listener; later events reach nobody until new listeners are registered.
     */
    public static void unregisterAll() {
        synchronized (listeners) {
            listeners.removeAllElements();
        }
    }
}
