/*
 * Checked parse error. Its message joins the given text with "(position:N) " when a position is
 * given; for example ("bad tag", position 7) gives "bad tag (position:7) ".
 */
package unnamed;

public final class XmlParseException extends Exception {
    private Throwable cause;



    public XmlParseException(String str, ParsePosition parsePosition) {
        super((new StringBuffer()).append(str != null?(new StringBuffer()).append(str).append(" ").toString():"").append(parsePosition != null?(new StringBuffer()).append("(position:").append(parsePosition.getIndex()).append(") ").toString():"").append("").toString());
        // validate and check are called on a non-null position only after the message has been
        // built.
        if(parsePosition != null) {
            parsePosition.validate();
            parsePosition.check();
        }

        cause = null;
    }




    public final void printStackTrace() {
        super.printStackTrace();
    }
}
