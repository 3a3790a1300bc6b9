// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject as the Body's operation element, one child element per property, and reads
 * the reply's Body into a SoapObject (text-only children become SoapPrimitive, typed ones go
 * through their Marshal) or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** When false, every value gets an xsi:type attribute. */
    public boolean implicitTypes;
    /** .NET style: children without a namespace take their parent's one. */
    public boolean dotNet;

    /** Class to {namespace, type name, null, marshal}, for writing. */
    private final HashMap<Class, Object[]> classInfo = new HashMap<>();
    /** "namespace:type name" to marshal, for reading. */
    private final HashMap<String, Marshal> typeMarshals = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
        classInfo.put(String.class, new Object[]{xsd, "string", null, null});
        classInfo.put(Integer.class, new Object[]{xsd, "int", null, null});
        classInfo.put(Long.class, new Object[]{xsd, "long", null, null});
        classInfo.put(Boolean.class, new Object[]{xsd, "boolean", null, null});
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        classInfo.put(clazz, new Object[]{namespace, name, null, marshal});
        typeMarshals.put(namespace + ":" + name, marshal);
    }

    /**
     * The reply's first value; a fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getPropertyInfo(0).getValue();
    }

    /**
     * {namespace, type name, the object itself when it is written as child elements (else null),
     * its marshal (or null)} for the given class, or for the instance's own class.
     */
    public Object[] getInfo(Object type, Object instance) {
        if (instance instanceof SoapObject) {
            SoapObject object = (SoapObject) instance;
            return new Object[]{object.getNamespace(), object.getName(), object, null};
        }
        Class clazz = type instanceof Class ? (Class) type : instance.getClass();
        Object[] info = classInfo.get(clazz);
        return info != null ? info : new Object[]{null, clazz.getSimpleName(), null, null};
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", body.getNamespace());
        }
        writer.startTag(body.getNamespace(), body.getName());
        writeObjectBody(writer, body);
        writer.endTag(body.getNamespace(), body.getName());
    }

    /** Writes each property as an element inside the one that is open. */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo property = obj.getPropertyInfo(i);
            String namespace = property.namespace != null ? property.namespace
                    : dotNet ? writer.getNamespace() : "";
            writer.startTag(namespace, property.name);
            writeProperty(writer, property.getValue(), property);
            writer.endTag(namespace, property.name);
        }
    }

    /** Writes a value's attributes and content inside its open element. */
    protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null) {
            writer.attribute(xsi, "nil", "true");
            return;
        }
        Object[] info = getInfo(null, obj);
        if (!implicitTypes && info[0] != null) {
            writer.attribute(xsi, "type", writer.getPrefix((String) info[0], true) + ":" + info[1]);
        }
        writeElement(writer, obj, type, info[3]);
    }

    private void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal)
            throws IOException {
        if (marshal != null) {
            ((Marshal) marshal).writeInstance(writer, element);
        } else if (element instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) element);
        } else {
            writer.text(element.toString());
        }
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean fault = env.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
        Object value = readValue(parser, new PropertyInfo());
        if (value instanceof SoapObject) {
            body = (SoapObject) value;
        }
        if (fault) {
            Object code = body.getProperty("faultcode");
            Object string = body.getProperty("faultstring");
            bodyIn = new SoapFault(code == null ? null : code.toString(),
                    string == null ? null : string.toString());
        } else {
            bodyIn = body;
        }
    }

    /** A typed value through its marshal, a text-only element as a SoapPrimitive, else a SoapObject. */
    private Object readValue(XmlPullParser parser, PropertyInfo property)
            throws IOException, XmlPullParserException {
        if ("true".equals(parser.getAttributeValue(xsi, "nil"))) {
            parser.nextTag();
            return null;
        }
        String type = parser.getAttributeValue(xsi, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            String namespace = colon < 0 ? "" : parser.getNamespace(type.substring(0, colon));
            Marshal marshal = typeMarshals.get(namespace + ":" + type.substring(colon + 1));
            if (marshal != null) {
                return marshal.readInstance(parser, property.namespace, type.substring(colon + 1), property);
            }
        }
        String namespace = parser.getNamespace();
        String name = parser.getName();
        StringBuilder text = new StringBuilder();
        SoapObject object = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.namespace = parser.getNamespace();
                child.name = parser.getName();
                child.setValue(readValue(parser, child));
                object.addProperty(child);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of reply");
            }
        }
        return object != null ? object : new SoapPrimitive(text.toString());
    }
}
