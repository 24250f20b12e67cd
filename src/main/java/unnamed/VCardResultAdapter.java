/*
 * Bridges an IQ reply to a VCardFuture: an error reply fails the future, and a result completes it
 * with the reply's vCard child.
 */
package unnamed;

final class VCardResultAdapter extends IqCallback
{
    private final VCardFuture future;

    VCardResultAdapter(VCardFuture future)
    {
        this.future = future;
    }

    public final void onError(XmlElement pkt)
    {
        future.fail(new Exception("cant't download"));
    }


    public final void onResult(XmlElement pkt)
    {


        // Any exception from the lookup or from complete is swallowed, leaving the future
        // untouched.
        try
        {
            XmlElement vCard = pkt.getChild(null, "vCard");
            future.complete(vCard);
        }
        catch (Exception e)
        {
        }
    }
}
