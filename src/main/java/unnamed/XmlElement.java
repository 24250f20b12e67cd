/*
 * Models an XML element as a mutable tree and writes it back out as markup. Attributes are kept as
 * ordered name/value pairs and children in insertion order; every lookup scans linearly and takes
 * the first match. toString walks the tree through write, which passes each element's effective
 * namespace down so xmlns is written only where it changes, and serialize encodes that text as
 * UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

/**
 * An XML element: namespace, name, attributes (in order), children and text.
 * A null or empty namespace means the namespace of the parent.
 */
public class XmlElement {
    public String namespace;
    public String name;
    /**
     * Each entry is a String[2] of name and value; setAttribute updates an existing pair rather
     * than adding a second one.
     */
    protected Vector attributes = new Vector();
    protected Vector children = new Vector();
    protected String text;

    public XmlElement(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Copies the other element's name, attributes, children and text. */
    public XmlElement(XmlElement other) {
        this(other.namespace, other.name);
        for (int i = 0; i < other.attributes.size(); i++) {
            String[] a = (String[]) other.attributes.elementAt(i);
            // Attribute pairs are copied, so setAttribute on either element leaves the other
            // unchanged.
            attributes.addElement(new String[]{a[0], a[1]});
        }
        for (int i = 0; i < other.children.size(); i++) {
            // Children are shared, not copied: edits inside a child show in both elements, while
            // adding or removing children affects only one.
            children.addElement(other.children.elementAt(i));
        }
        text = other.text;
    }

    public String getAttribute(String attName) {
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            if (a[0].equals(attName)) {
                return a[1];
            }
        }
        return null;
    }

    /** A null value removes the attribute. */
    public void setAttribute(String attName, String value) {
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            if (a[0].equals(attName)) {
                if (value == null) {
                    attributes.removeElementAt(i);
                } else {
                    a[1] = value;
                }
                return;
            }
        }
        if (value != null) {
            attributes.addElement(new String[]{attName, value});
        }
    }

    /** First child with that name; a null namespace matches any. */
    public XmlElement getChild(String ns, String childName) {
        for (int i = 0; i < children.size(); i++) {
            XmlElement c = (XmlElement) children.elementAt(i);
            // A non-null ns must equal the child's own namespace exactly, so a child whose
            // namespace is null (inherited) never matches a given ns.
            if (c.name.equals(childName) && (ns == null || ns.equals(c.namespace))) {
                return c;
            }
        }
        return null;
    }

    /** Follows a path of child names (with namespaces); null when a step is missing. */
    public XmlElement findChild(String[] ns, String[] names) {
        XmlElement el = this;
        // ns and names are walked in step, so ns needs at least names.length entries; names
        // {"query","item"} looks only inside the first query child and returns null if it has no
        // item.
        for (int i = 0; el != null && i < names.length; i++) {
            el = el.getChild(ns[i], names[i]);
        }
        return el;
    }

    public XmlElement getChild(String[] ns, String[] names) {
        return findChild(ns, names);
    }

    /** Like findChild, adding the missing steps. */
    public XmlElement getOrCreatePath(String[] ns, String[] names) {
        XmlElement el = this;
        for (int i = 0; i < names.length; i++) {
            XmlElement c = el.getChild(ns[i], names[i]);
            // Existing steps are reused and only the missing tail is created, so repeating the
            // same path returns the same element.
            el = c != null ? c : el.addChild(ns[i], names[i]);
        }
        return el;
    }

    /** Replaces any child of that name with a new empty one. */
    public XmlElement setChild(String ns, String childName) {
        XmlElement old = getChild(ns, childName);
        if (old != null) {
            children.removeElement(old);
        }
        return addChild(ns, childName);
    }

    public XmlElement addChild(XmlElement child) {
        children.addElement(child);
        return child;
    }

    public XmlElement addChild(String ns, String childName) {
        return addChild(new XmlElement(ns, childName));
    }

    public XmlElement addElement(String ns, String childName) {
        return addChild(ns, childName);
    }

    public XmlElement createChild(String ns, String childName) {
        return addChild(ns, childName);
    }

    public XmlElement[] getChildren() {
        XmlElement[] out = new XmlElement[children.size()];
        children.copyInto(out);
        return out;
    }

    public String getText() {
        // Absent text reads as "", so callers cannot tell it from empty text here; write uses the
        // raw field instead.
        return text == null ? "" : text;
    }

    public void setText(String s) {
        text = s;
    }

    public void clearText() {
        text = null;
    }

    /** The text read as base64. */
    public byte[] getBinary() {
        // Decodes getText with the Bouncy Castle Base64 decoder, so absent text is decoded as an
        // empty string.
        return Base64.decode(getText());
    }

    public byte[] serialize() {
        try {
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return toString().getBytes();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        write(sb, null);
        return sb.toString();
    }

    void write(StringBuffer sb, String parentNs) {
        sb.append('<').append(name);
        // An empty or null namespace inherits parentNs, and xmlns is written only where the
        // effective namespace differs: a vcard-temp vCard with a PHOTO child of null namespace
        // gets xmlns once, on vCard.
        String ns = namespace == null || namespace.length() == 0 ? parentNs : namespace;
        if (ns != null && !ns.equals(parentNs)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            sb.append(' ').append(a[0]).append("=\"").append(escape(a[1])).append('"');
        }
        // Only an element with no children and null text is self-closing; after setText("") it is
        // written as "<a></a>".
        if (children.size() == 0 && text == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text is always written before every child, so text that a parser gathered from between
        // children comes out ahead of them.
        if (text != null) {
            sb.append(escape(text));
        }
        for (int i = 0; i < children.size(); i++) {
            ((XmlElement) children.elementAt(i)).write(sb, ns);
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * Replaces the five XML special characters with entities; a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    static String escape(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
