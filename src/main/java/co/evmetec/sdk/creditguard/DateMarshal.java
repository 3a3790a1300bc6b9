/*
 * Reads and writes java.util.Date values as xsd dateTime text for the ksoap2 envelope, leaving
 * parsing and formatting to SoapUtils.
 */
package co.evmetec.sdk.creditguard;

import java.io.IOException;
import java.util.Date;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class DateMarshal implements Marshal {

    /**
     * nextText consumes the element's text and leaves the parser on its end tag; the text is then
     * converted with SoapUtils.parseDate.
     */
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo propertyInfo) throws IOException, XmlPullParserException {
        String dateStr = parser.nextText();
        Date date = SoapUtils.parseDate(dateStr);
        return date;
    }

    @Override
    public void register(SoapSerializationEnvelope cm) {
        // Mapped under the schema type name dateTime, so only that exact type name uses this
        // marshal.
        cm.addMapping(cm.xsd, "dateTime", Date.class, this);
    }

    @Override
    public void writeInstance(XmlSerializer xmlSerializer, Object o) throws IOException {
        // The value must be a Date, or the cast fails. The text pattern is whatever
        // SoapUtils.dateFormat returns.
        xmlSerializer.text(SoapUtils.dateFormat().format((Date) o));
    }
}
