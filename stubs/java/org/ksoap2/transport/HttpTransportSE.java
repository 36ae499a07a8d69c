/*
 * Stand-in for the ksoap2-android class org.ksoap2.transport.HttpTransportSE, written for this
 * project (ksoap2-android is not available from the registries used by this build). Only the
 * members this project needs are provided.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 over HTTP(S) with java.net.HttpURLConnection. POSTs the envelope with
 * {@code Content-Type: text/xml; charset=utf-8} and {@code SOAPAction: "<action>"}. A 2xx reply
 * is parsed into envelope.bodyIn (a Fault in it becomes a SoapFault there). A non-2xx reply whose
 * body is a SOAP Fault leaves that SoapFault in bodyIn; any other non-2xx reply is an IOException
 * carrying the status.
 */
public class HttpTransportSE extends Transport {

    /**
     * @param url     endpoint URL
     * @param timeout connect and read timeout in milliseconds (0 or less = no limit)
     */
    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] request = createRequestData(envelope);
        if (debug) {
            requestDump = new String(request, "UTF-8");
            responseDump = null;
        }
        String action = soapAction == null ? "" : soapAction;
        // Any action not already in double quotes gets them here, and null becomes an empty quoted
        // action; ksoap2 itself sends a non-null action unchanged and puts a quoted empty string
        // only in place of null.
        if (!(action.length() >= 2 && action.startsWith("\"") && action.endsWith("\""))) {
            action = "\"" + action + "\"";
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int limit = Math.max(timeout, 0);
            conn.setConnectTimeout(limit);
            conn.setReadTimeout(limit);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // Content-Type is always text/xml and SOAPAction is always sent, whatever the
            // envelope's version; ksoap2 switches to application/soap+xml and leaves SOAPAction
            // out for a SOAP 1.2 envelope.
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", action);
            conn.setRequestProperty("Accept", "text/xml");
            conn.setRequestProperty("User-Agent", "ksoap2-android (project stand-in)");
            conn.setRequestProperty("Connection", "close");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = conn.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            byte[] reply = readAll(in, "gzip".equalsIgnoreCase(conn.getContentEncoding()));
            if (debug) {
                responseDump = new String(reply, "UTF-8");
            }
            String charset = charsetOf(conn.getContentType());

            if (!ok) {
                if (looksLikeXml(reply)) {
                    try {
                        parseResponse(envelope, reply, charset);
                    } catch (Exception notSoap) {
                        // not a SOAP reply: reported by status below
                    }
                    if (envelope.bodyIn instanceof SoapFault) {
                        return;
                    }
                }
                envelope.bodyIn = null;
                // A failed status is a plain IOException in this stub; ksoap2 throws its
                // HttpResponseException, which also carries the status code.
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            if (reply.length == 0) {
                throw new IOException("empty SOAP reply, HTTP status: " + status);
            }
            parseResponse(envelope, reply, charset);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, boolean gzip) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        InputStream src = gzip ? new GZIPInputStream(in) : in;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = src.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            src.close();
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("charset=")) {
                String cs = p.substring(8).trim();
                if (cs.length() >= 2 && cs.startsWith("\"") && cs.endsWith("\"")) {
                    cs = cs.substring(1, cs.length() - 1);
                }
                return cs.length() > 0 ? cs : null;
            }
        }
        return null;
    }

    private static boolean looksLikeXml(byte[] data) {
        for (byte b : data) {
            if (b == '<') {
                return true;
            }
            if (b != ' ' && b != '\t' && b != '\r' && b != '\n' && (b & 0xFF) != 0xEF
                    && (b & 0xFF) != 0xBB && (b & 0xFF) != 0xBF) {
                return false;
            }
        }
        return false;
    }
}
