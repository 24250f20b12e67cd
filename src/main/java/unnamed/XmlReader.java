package unnamed;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** The kXML2 pull parser, with a one-argument setFeature that turns the feature on. */
public class XmlReader extends KXmlParser {

    public void setFeature(String feature) throws XmlPullParserException {
        setFeature(feature, true);
    }
}
