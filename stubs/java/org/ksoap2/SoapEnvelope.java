// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from the
// callers in co.evmetec.sdk.creditguard and com.zenvovel.calypso.SamWebService: only what they use.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: writes the Envelope and Body frame around the request (bodyOut) and reads
 * the reply's Body into bodyIn. What goes inside the Body is the subclass's part.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;

    public final String env = "http://schemas.xmlsoap.org/soap/envelope/";
    public final String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public final String xsd = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;

    /** Only SOAP 1.1 is spoken, so the version is not kept. */
    public SoapEnvelope(int version) {
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /** Reads a whole reply; a Header, if any, is skipped. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            parseBody(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, env, "Body");
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of reply");
            }
        }
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Called on the start tag of the Body's child; leaves the parser on its end tag. */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
