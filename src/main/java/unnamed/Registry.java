package unnamed;

import java.util.Vector;

/** Application events: topics are strings, listeners are called on the dispatching thread. */
public final class Registry {
    public static final String TYPE_01 = "_01";
    public static final String TYPE_02 = "_02";
    public static final String TYPE_04 = "_04";
    public static final String TYPE_07 = "_07";
    public static final String TYPE_08 = "_08";
    public static final String TYPE_10 = "_10";
    public static final String TYPE_11 = "_11";
    public static final String TYPE_12 = "_12";
    public static final String TYPE_13 = "_13";
    public static final String TYPE_14 = "_14";
    public static final String TYPE_15 = "_15";

    private static final Vector listeners = new Vector();

    public static SubscriptionHandle register(TopicFilter filter, EventListener listener) {
        synchronized (listeners) {
            return new SubscriptionHandle(listeners, filter, listener, false);
        }
    }

    public static void dispatch(String type, Object data) {
        Vector matched = new Vector();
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

    public static void unregisterAll() {
        synchronized (listeners) {
            listeners.removeAllElements();
        }
    }
}
