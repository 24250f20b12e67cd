package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in support (no counterpart of its own): a small XML element the stand-in chat server
 * reads stanzas into (from a kXML2 pull parser) and writes its answers with.
 */
final class El {
    final String name;
    String ns;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<El> children = new ArrayList<El>();
    final StringBuilder text = new StringBuilder();

    El(String ns, String name) {
        this.ns = ns;
        this.name = name;
    }

    El(String name) {
        this(null, name);
    }

    El attr(String k, String v) {
        if (v == null) {
            attrs.remove(k);
        } else {
            attrs.put(k, v);
        }
        return this;
    }

    String attr(String k) {
        return attrs.get(k);
    }

    El add(El c) {
        children.add(c);
        return this;
    }

    /** Adds a new child and returns it. */
    El child(String ns, String name) {
        El c = new El(ns, name);
        children.add(c);
        return c;
    }

    El text(String t) {
        text.append(t);
        return this;
    }

    String text() {
        return text.toString();
    }

    /** First child with that name and (when not null) that namespace. */
    El get(String ns, String name) {
        for (El c : children) {
            if (c.name.equals(name) && (ns == null || ns.equals(c.ns))) {
                return c;
            }
        }
        return null;
    }

    String childText(String name) {
        El c = get(null, name);
        return c == null ? null : c.text().trim();
    }

    /** A deep copy, so a forwarded stanza can get other addresses. */
    El copy() {
        El e = new El(ns, name);
        e.attrs.putAll(attrs);
        e.text.append(text);
        for (El c : children) {
            e.children.add(c.copy());
        }
        return e;
    }

    /** Reads the element the parser stands on (a START_TAG) up to its end tag. */
    static El read(XmlPullParser p) throws XmlPullParserException, IOException {
        El e = new El(p.getNamespace(), p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String ans = p.getAttributeNamespace(i);
            if (ans == null || ans.length() == 0) {
                e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
        }
        while (true) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                e.children.add(read(p));
            } else if (t == XmlPullParser.TEXT) {
                e.text.append(p.getText());
            } else if (t == XmlPullParser.END_TAG) {
                return e;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside <" + e.name + ">");
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, "jabber:client");
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        String myNs = ns == null || ns.length() == 0 ? parentNs : ns;
        if (!myNs.equals(parentNs)) {
            sb.append(" xmlns=\"").append(esc(myNs)).append('"');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(esc(text.toString()));
        for (El c : children) {
            c.write(sb, myNs);
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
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
