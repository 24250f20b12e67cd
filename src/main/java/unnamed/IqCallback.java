package unnamed;

/** Receives the answer to an IqRequest. */
public abstract class IqCallback {
    public abstract void onResult(XmlElement pkt);

    public abstract void onError(XmlElement pkt);
}
