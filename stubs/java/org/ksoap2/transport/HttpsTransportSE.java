/*
 * Stand-in for the ksoap2-android class org.ksoap2.transport.HttpsTransportSE, written for this
 * project (ksoap2-android is not available from the registries used by this build). Only the
 * members this project needs are provided.
 */
package org.ksoap2.transport;

/** HttpTransportSE for https://host:port/file (uses the platform's default TLS settings). */
public class HttpsTransportSE extends HttpTransportSE {

    /**
     * @param host    server host name
     * @param port    server port
     * @param file    path on the server, e.g. "/soap/ireportweb"
     * @param timeout connect and read timeout in milliseconds (0 or less = no limit)
     */
    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super(buildUrl(host, port, file), timeout);
    }

    private static String buildUrl(String host, int port, String file) {
        // ksoap2 joins host, port and file as given; the added slash and IPv6 brackets are this
        // stub's.
        String path = file == null ? "" : file;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String h = host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return "https://" + h + ":" + port + path;
    }
}
