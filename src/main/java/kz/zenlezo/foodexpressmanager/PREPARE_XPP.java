/*
 * Turns an XML string into a fresh pull parser positioned at the start of the input, so callers
 * can iterate events themselves.
 */
package kz.zenlezo.foodexpressmanager;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PREPARE_XPP {

    public static XmlPullParser prepareXpp(String xml) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        return xpp;
    }
}
