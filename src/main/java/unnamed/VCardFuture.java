/*
 * Holds the outcome of a vCard request and hands it to the registered callback, whichever of
 * completion and registration comes second; fail, or completing with null, reaches the callback as
 * onAbort.
 */
package unnamed;

/** The pending answer to a vCard request: its callback gets the vCard, or onAbort on failure. */
public final class VCardFuture {
    private Callback callback;
    private boolean done;
    private XmlElement vCard;

    public synchronized void complete(XmlElement v) {
        vCard = v;
        done = true;
        notifyCallback();
    }

    public synchronized void fail(Exception e) {
        done = true;
        notifyCallback();
    }

    public synchronized VCardFuture onComplete(Callback cb) {
        callback = cb;
        if (done) {
            notifyCallback();
        }
        return this;
    }

    private void notifyCallback() {
        if (callback == null) {
            return;
        }
        Callback cb = callback;
        // Clearing the callback before calling it makes each registration fire at most once.
        callback = null;
        if (vCard != null) {
            cb.onResult(vCard);
        } else {
            cb.onAbort();
        }
    }
}
