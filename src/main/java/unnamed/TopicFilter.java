/*
 * Builds XmlElement trees from an XmlPull parser and tests packets and topic names against
 * filters. parseDocument skips to the next start tag, and parseElement recurses through nested
 * elements until its own end tag, gathering attributes and text. An element check applies the name
 * rule, then the attribute rules, then offers each direct child to the nested child filter, so
 * filters chain to any depth.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Matches packets (by element name, attributes and an optional nested child filter) and event
 * topics (by name). "*" matches any name; a name ending in "*" matches by prefix ("_*").
 */
public class TopicFilter {
    public String name;
    public String[] attrNames;
    public String[] attrValues;
    public TopicFilter child;

    public TopicFilter(String name, String[] attrNames, String[] attrValues) {
        this.name = name;
        this.attrNames = attrNames;
        this.attrValues = attrValues;
    }

    public boolean matches(String topic) {
        if (name == null || name.equals("*") || name.equals(topic)) {
            return true;
        }
        // Only a trailing "*" is a wildcard: name "ab*" drops the star and matches "abc" or "ab",
        // while a null topic never matches here.
        return name.endsWith("*") && topic != null
                && topic.startsWith(name.substring(0, name.length() - 1));
    }

    /** Attributes with a null value only need to be present. */
    public boolean matches(XmlElement el) {
        if (!matches(el.name)) {
            return false;
        }
        for (int i = 0; attrNames != null && i < attrNames.length; i++) {
            String v = el.getAttribute(attrNames[i]);
            // attrValues is read at the same index as attrNames, so it needs at least as many
            // entries; a missing attribute fails even when its wanted value is null.
            if (v == null || (attrValues[i] != null && !attrValues[i].equals(v))) {
                return false;
            }
        }
        if (child == null) {
            return true;
        }
        XmlElement[] children = el.getChildren();
        for (int i = 0; i < children.length; i++) {
            // Only direct children are tried here, but each child's own nested filter recurses
            // further down.
            if (child.matches(children[i])) {
                return true;
            }
        }
        return false;
    }

    /** Reads the next element (and all of its content) from the parser. */
    public static XmlElement parseDocument(XmlPullParser reader) throws XmlPullParserException, IOException {
        while (reader.getEventType() != XmlPullParser.START_TAG) {
            if (reader.next() == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
        return parseElement(reader);
    }

    /** The parser stands on a START_TAG; returns after its END_TAG. */
    static XmlElement parseElement(XmlPullParser p) throws XmlPullParserException, IOException {
        XmlElement el = new XmlElement(p.getNamespace(), p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String prefix = p.getAttributePrefix(i);
            // Prefixed attributes are stored under "prefix:name", so filters and getAttribute must
            // ask for them with the prefix.
            el.setAttribute(prefix == null ? p.getAttributeName(i) : prefix + ":" + p.getAttributeName(i),
                    p.getAttributeValue(i));
        }
        StringBuffer text = null;
        int ev;
        while ((ev = p.next()) != XmlPullParser.END_TAG) {
            if (ev == XmlPullParser.START_TAG) {
                el.addChild(parseElement(p));
            } else if (ev == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuffer();
                }
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new IOException("unexpected end of document");
            }
        }
        // Whitespace-only text is dropped once the element has children: "<a> <b/> </a>" keeps no
        // text, while "<a> </a>" keeps " ". All text pieces are joined, wherever they sat among
        // the children.
        if (text != null && (el.children.size() == 0 || text.toString().trim().length() > 0)) {
            el.setText(text.toString());
        }
        return el;
    }
}
