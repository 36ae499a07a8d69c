/*
 * Stand-in for the ksoap2-android class org.ksoap2.transport.Transport, written for this project
 * (ksoap2-android is not available from the registries used by this build). Only the members
 * this project needs are provided.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Base of the SOAP transports: turns an envelope into request bytes and reply bytes into bodyIn. */
public abstract class Transport {

    /** When true, the last request and reply texts are kept in requestDump / responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    protected String url;
    /** Connect and read timeout in milliseconds (0 = no limit). */
    protected int timeout;

    protected Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends envelope.bodyOut with the given SOAPAction and stores the reply Body content in
     * envelope.bodyIn. A reply Fault is left in bodyIn as a SoapFault.
     */
    public abstract void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException;

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer writer = new KXmlSerializer();
        writer.setOutput(out, "UTF-8");
        // startDocument puts an XML declaration ahead of every request; ksoap2 itself writes only
        // its xmlVersionTag, empty by default, before the envelope.
        writer.startDocument("UTF-8", null);
        envelope.write(writer);
        writer.endDocument();
        writer.flush();
        return out.toByteArray();
    }

    /** Parses reply bytes; charset may be null (taken from the XML declaration, default UTF-8). */
    protected void parseResponse(SoapEnvelope envelope, byte[] data, String charset)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(data), charset);
        envelope.parse(parser);
    }
}
