/*
 * Stand-in for the ksoap2-android class org.ksoap2.serialization.SoapSerializationEnvelope,
 * written for this project (ksoap2-android is not available from the registries used by this
 * build). Only the members this project needs are provided.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject as the request Body and reads the reply Body into a SoapObject tree.
 *
 * <p>Request: with dotNet the method element is {@code <Method xmlns="ns">} and its properties
 * are plain child elements in that namespace; without dotNet it is
 * {@code <n0:Method xmlns:n0="ns" soap:encodingStyle="...encoding/">} and every property is an
 * unqualified child element carrying xsi:type (xsd:string, xsd:int, xsd:long, xsd:boolean,
 * xsd:float, xsd:double). Null values are written as {@code xsi:nil="true"}; nested SoapObjects
 * recursively.
 *
 * <p>Reply: the first Body child becomes bodyIn, a SoapObject named after the element. Each child
 * element becomes one property named after its local name. A child with child elements becomes a
 * nested SoapObject; a simple child becomes a String / Boolean / Integer / Long / Float / Double
 * according to its xsi:type (string; boolean; int, short, byte, unsignedShort, unsignedByte;
 * long, unsignedInt; float; double), otherwise a SoapPrimitive holding its text. xsi:nil="true"
 * gives null.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Write the request in .NET document/literal style (see class comment). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject obj = (SoapObject) bodyOut;
        String ns = obj.getNamespace() == null ? "" : obj.getNamespace();
        if (dotNet) {
            writer.setPrefix("", ns);
            writer.startTag(ns, obj.getName());
            writeProperties(writer, obj, ns);
            writer.endTag(ns, obj.getName());
        } else {
            if (ns.length() > 0) {
                writer.setPrefix("n0", ns);
            }
            writer.startTag(ns, obj.getName());
            writer.attribute(ENV, "encodingStyle", ENC);
            writeProperties(writer, obj, "");
            writer.endTag(ns, obj.getName());
        }
    }

    private void writeProperties(XmlSerializer writer, SoapObject obj, String childNs) throws IOException {
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo info = obj.getPropertyInfo(i);
            Object value = info.getValue();
            writer.startTag(childNs, info.getName());
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value, childNs);
            } else {
                String type = dotNet ? null : xsdType(value);
                if (type != null) {
                    writer.attribute(XSI, "type", "xsd:" + type);
                }
                writer.text(value.toString());
            }
            writer.endTag(childNs, info.getName());
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Float) {
            return "float";
        } else if (value instanceof Double) {
            return "double";
        }
        return null;
    }

    @Override
    protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
        while (nextChildStart(parser)) {
            result.addPropertyInfo(readProperty(parser));
        }
        return result;
    }

    /** Reads the element the parser is on (left on its end tag) into a PropertyInfo. */
    private PropertyInfo readProperty(XmlPullParser parser) throws IOException, XmlPullParserException {
        PropertyInfo info = new PropertyInfo();
        info.name = parser.getName();
        info.namespace = parser.getNamespace();
        String xsiType = parser.getAttributeValue(XSI, "type");
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"))
                || "1".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        SoapObject nested = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (nested == null) {
                    nested = new SoapObject(info.namespace, info.name);
                }
                nested.addPropertyInfo(readProperty(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of SOAP reply");
            }
        }
        if (nested != null) {
            info.value = nested;
        } else if (nil) {
            info.value = null;
        } else {
            info.value = convert(parser, xsiType, text.toString());
        }
        info.type = info.value == null ? Object.class : info.value.getClass();
        return info;
    }

    private static Object convert(XmlPullParser parser, String xsiType, String text) {
        String typeNs = null;
        String type = null;
        if (xsiType != null) {
            int colon = xsiType.indexOf(':');
            type = colon >= 0 ? xsiType.substring(colon + 1) : xsiType;
            typeNs = parser.getNamespace(colon >= 0 ? xsiType.substring(0, colon) : "");
            String t = text.trim();
            try {
                if ("string".equals(type)) {
                    return text;
                } else if ("boolean".equals(type)) {
                    if ("true".equals(t) || "1".equals(t)) {
                        return Boolean.TRUE;
                    } else if ("false".equals(t) || "0".equals(t)) {
                        return Boolean.FALSE;
                    }
                } else if ("int".equals(type) || "short".equals(type) || "byte".equals(type)
                        || "unsignedShort".equals(type) || "unsignedByte".equals(type)) {
                    return Integer.valueOf(t);
                } else if ("long".equals(type) || "unsignedInt".equals(type)) {
                    return Long.valueOf(t);
                } else if ("float".equals(type)) {
                    return Float.valueOf(t);
                } else if ("double".equals(type)) {
                    return Double.valueOf(t);
                }
            } catch (NumberFormatException e) {
                // falls through to a SoapPrimitive holding the text
            }
        }
        return new SoapPrimitive(typeNs, type, text);
    }
}
