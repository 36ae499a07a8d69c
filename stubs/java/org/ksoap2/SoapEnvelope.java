/*
 * Stand-in for the ksoap2-android class org.ksoap2.SoapEnvelope, written for this project
 * (ksoap2-android is not available from the registries used by this build). Only the members
 * this project needs are provided. SOAP 1.1 only.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the outgoing body ({@link #bodyOut}) and the parsed incoming body ({@link #bodyIn}),
 * writes the SOAP 1.1 Envelope/Body around the outgoing body and reads the Envelope/Body of a
 * reply. What goes inside the Body is left to subclasses.
 */
public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The parsed content of the reply Body (a SoapFault when the reply was a fault). */
    public Object bodyIn;
    /** The object written into the request Body. */
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole request envelope. */
    public void write(XmlSerializer writer) throws IOException {
        // Always uses the SOAP 1.1 envelope namespace, whatever version holds, while ksoap2 writes
        // the SOAP 1.2 namespace for VER12.
        writer.setPrefix("soap", ENV);
        writer.setPrefix("xsi", XSI);
        writer.setPrefix("xsd", XSD);
        writer.setPrefix("soapenc", ENC);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** Writes the content of the Body; the base class writes nothing. */
    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    /**
     * Reads a reply envelope. The parser must be namespace aware and positioned before the root
     * element. A Fault in the Body is stored in bodyIn.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("empty SOAP reply");
            }
            event = parser.next();
        }
        if (!"Envelope".equals(parser.getName())) {
            throw new XmlPullParserException("expected SOAP Envelope, found <" + parser.getName() + ">");
        }
        while (nextChildStart(parser)) {
            if ("Body".equals(parser.getName())) {
                parseBody(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Called on the Body start tag; must leave the parser on the Body end tag. The first child
     * element is the result; a Fault child is stored as a SoapFault.
     */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean first = true;
        while (nextChildStart(parser)) {
            if (!first) {
                skipElement(parser);
                continue;
            }
            first = false;
            // A Fault is recognised by its local name alone and always read as a SOAP 1.1 fault
            // here, while ksoap2 also requires the envelope namespace and reads a SoapFault12 for
            // VER12.
            if ("Fault".equals(parser.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                bodyIn = readBodyElement(parser);
            }
        }
    }

    /**
     * Reads one Body child element (parser on its start tag, left on its end tag). The base class
     * skips it and returns null.
     */
    protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The base class here skips the element and gives null, while ksoap2's base envelope reads
        // it into a kdom Node.
        skipElement(parser);
        return null;
    }

    /**
     * Advances to the next child start tag of the current element, ignoring text. Returns false
     * (parser on the element's end tag) when there are no more children.
     */
    public static boolean nextChildStart(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_TAG) {
                return false;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of SOAP reply");
            }
        }
    }

    /** Skips the element whose start tag the parser is on, leaving it on the matching end tag. */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of SOAP reply");
            }
        }
    }

    /**
     * Returns the text of a simple element (parser on its start tag, left on its end tag); text
     * inside nested elements is included.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of SOAP reply");
            }
        }
        return text.toString();
    }
}
