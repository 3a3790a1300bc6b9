/*
 * Converts java.util.UUID to and from xsd guid element text for the ksoap2 envelope, using the
 * UUID's standard string form.
 */
package co.evmetec.sdk.creditguard;

import java.io.IOException;
import java.util.UUID;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class UuidMarshal implements Marshal {
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo propertyInfo) throws IOException, XmlPullParserException {
        // UUID.fromString throws IllegalArgumentException on text that is not in the hyphenated
        // five-group form, which aborts reading the response.
        UUID uuid = UUID.fromString(parser.nextText());
        return uuid;
    }

    @Override
    public void register(SoapSerializationEnvelope cm) {
        cm.addMapping(cm.xsd, "guid", UUID.class, this);
    }

    @Override
    public void writeInstance(XmlSerializer xmlSerializer, Object o) throws IOException {
        // toString gives the 36-character hyphenated form that readInstance accepts back.
        xmlSerializer.text(o.toString());
    }
}
