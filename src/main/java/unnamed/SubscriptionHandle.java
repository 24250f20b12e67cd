package unnamed;

import java.util.Vector;

/** One registration (filter and listener) in a list; cancel() removes it. */
public final class SubscriptionHandle {
    final TopicFilter filter;
    final Object listener;
    final boolean oneShot;
    private final Vector owner;

    SubscriptionHandle(Vector owner, TopicFilter filter, Object listener, boolean oneShot) {
        this.owner = owner;
        this.filter = filter;
        this.listener = listener;
        this.oneShot = oneShot;
        owner.addElement(this);
    }

    public void cancel() {
        owner.removeElement(this);
    }
}
