/*
 * Stand-in for the ksoap2-android class org.ksoap2.SoapFault, written for this project
 * (ksoap2-android is not available from the registries used by this build). Only the members
 * this project needs are provided.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A SOAP 1.1 Fault read from a reply Body; the envelope stores it in bodyIn. */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;
    public String faultactor;

    public SoapFault() {
        super();
    }

    /** Reads the Fault element the parser is on; leaves the parser on its end tag. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (SoapEnvelope.nextChildStart(parser)) {
            String name = parser.getName();
            if ("faultcode".equals(name)) {
                faultcode = SoapEnvelope.readText(parser).trim();
            } else if ("faultstring".equals(name)) {
                faultstring = SoapEnvelope.readText(parser);
            } else if ("faultactor".equals(name)) {
                faultactor = SoapEnvelope.readText(parser);
            } else {
                // A detail element is skipped here, while ksoap2 keeps it in the fault's detail
                // field.
                SoapEnvelope.skipElement(parser);
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
