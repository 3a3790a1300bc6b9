/*
 * Extends the ksoap2 serialization envelope for SOAP 1.1 and registers UUID, date and float
 * marshals when it is built. On output it writes any attributes an AttributeContainer carries
 * before its body. A null property is marked xsi:nil, and an object found in refIds is written as
 * a Ref attribute instead of its value. Other properties either go back to the superclass path, or
 * get an explicit xsi:type from typeClasses or the Java simple name and are then written by the
 * superclass's private element writer through reflection.
 */
package co.evmetec.sdk.creditguard;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

/**
 * Specialized SoapSerializationEnvelope.
 */
public class CreditGuardEnvelope extends SoapSerializationEnvelope {



    /**
     * Maps objects to reference ids. Keys are matched by equals and hashCode, and a property whose
     * value is a key is written only as a Ref attribute with that id.
     */
    final HashMap<Object, String> refIds = new HashMap<>();

    /**
     * implicitTypes on lets writeProperty skip xsi:type when a value's class matches its declared
     * type. The marshal registrations let each envelope built here read and write UUID, Date and
     * float values.
     */
    public CreditGuardEnvelope() {
        super(SoapEnvelope.VER11);
        HashMap<String, String> headers = new HashMap<>();
        implicitTypes = true;
        dotNet = false;

        new UuidMarshal().register(this);
        new DateMarshal().register(this);
        new MarshalFloat().register(this);
    }

    /**
     * Static and shared by every envelope: maps an XML type key of the form namespace^^typeName to
     * a Java class, and is searched by value to pick an object's xsi:type.
     */
    static final HashMap<String, Class> typeClasses = new HashMap<>();

    /**
     * Attributes must be written before the superclass emits child content, because an XML
     * serializer accepts attributes only while the start tag is still open. A null attribute value
     * is written as an empty string.
     */
    @Override
    public void writeObjectBody(XmlSerializer xw, KvmSerializable obj)
            throws IOException {

        if (obj instanceof AttributeContainer) {
            AttributeContainer attributedObject = (AttributeContainer) obj;
            int attributeCount = attributedObject.getAttributeCount();
            for (int attributeIndex = 0; attributeIndex < attributeCount;
                 attributeIndex++) {
                AttributeInfo attribute = new AttributeInfo();
                attributedObject.getAttributeInfo(attributeIndex, attribute);
                xw.attribute(
                        attribute.getNamespace(),
                        attribute.getName(),
                        attribute.getValue() != null ? attribute.getValue().toString() : ""
                );
            }
        }

        super.writeObjectBody(xw, obj);
    }





    @Override
    protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null) {
            writer.attribute(xsi, "nil", "true");
            return;
        }

        // A matched object gets only the reference attribute and no content.
        if(refIds.containsKey(obj)) {
            // refs idd declared in: http://schemas.microsoft.com/2003/10/Serialization/
            writer.attribute("http://schemas.microsoft.com/2003/10/Serialization/", "Ref", refIds.get(obj));

            return;
        }

        Object[] qName = getInfo(null, obj);


        // Multi-ref properties, and those whose getInfo result has a non-null third entry, use the
        // superclass logic unchanged.
        if (type.multiRef || qName[2] != null) {
            super.writeProperty(writer, obj, type);



        } else {

            // Example: an Integer under a property declared as Object gets a type attribute, while
            // a String under a String property, or any Vector, does not.
            if (!implicitTypes || (obj.getClass() != type.type
                    && !(obj instanceof Vector)
                    && type.type != String.class)) {
                String xmlTypeName = SoapUtils.findKey(typeClasses, obj.getClass());
                if(xmlTypeName != null) {
                    // Example: a key urn:a^^Item binds urn:a to a prefix, declaring one if needed,
                    // and writes the attribute value prefix:Item.
                    String[] xmlTypeCompProps = xmlTypeName.split("\\^\\^");
                    String prefix = writer.getPrefix(xmlTypeCompProps[0], true);
                    writer.attribute(xsi, "type", prefix + ":" + xmlTypeCompProps[1]);

                } else {
                    // With no mapping, the property's own namespace is paired with the value's
                    // Java simple class name.
                    String prefix = writer.getPrefix(type.namespace, true);
                    writer.attribute(xsi, "type", prefix + ":" + obj.getClass().getSimpleName());

                }
            }
            // writeElement is private in the superclass, so it is called reflectively.
            try {
                // getInfo's fourth entry is passed as the last argument. Lookup or call failures
                // are only printed, so no exception reaches the caller and serialization goes on.
                Method m = this.getClass().getSuperclass().getDeclaredMethod("writeElement", XmlSerializer.class, Object.class, PropertyInfo.class, Object.class );
                m.setAccessible(true);
                m.invoke(this, writer, obj, type, qName[3] );
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }
}
