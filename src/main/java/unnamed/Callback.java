/*
 * Receiver of an asynchronous outcome: either a result object or an abort with no value.
 */
package unnamed;

public interface Callback
{

    public void onResult(Object result);

    public void onAbort();
}
