/*
 * Local stand-in for the app's server, for tests and the start command (not the real server).
 * LocalServer.java: the HTTP side, on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 only.
 *
 *   REST  POST <base>/reportnow.asmx/<Method>   JSON body, reply {"d": ...}; errors HTTP 500 with
 *                                               header "jsonerror: true" and {"Message", "StackTrace"}
 *   SOAP  POST /soap/IReportWeb                 SOAP 1.1, method = Body's first element (or the
 *                                               SOAPAction suffix); reply <MethodResponse><MethodResult
 *                                               xsi:type=...>; errors soap:Fault with HTTP 500
 *   GET   <base>/RForm_File.ashx                Action=loadlogo (generated PNG), loadimage, loadaudio,
 *                                               loadvideo, loadbinary (files stored in form records)
 *   GET/POST <base>/RForm.ashx                  Action=SEARCH lookups: {"Error","Data":[data set],"Success"}
 *   GET/POST <base>/ReportDefinition.ashx       {"Error","Data":{definition},"Success"}
 *   POST  <base>/RForm_OCR.ashx                 multipart SessionID + OCRImage: {"Data": "<regions JSON>"}
 *   GET   <base>/geoinfo.ashx                   reverse geocoding from the places in server.json
 *
 * Paths are matched without regard to case. The REST base is getBaseUrl() (any prefix before
 * /reportnow.asmx works); the SOAP URL is getSoapUrl(). Start: LocalServer.start(0) for a free
 * port, or run main with a port number.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Session;
import stubs.server.ServerState.StoredFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's HTTP calls from the in-memory ServerState. start loads the data folder, wraps
 * it in a WebMethods that also holds this server, and binds one root context on the loopback
 * address, whose daemon thread pool runs handle for every request. handle lowercases the raw path,
 * trims trailing slashes and dispatches on the path's ending or its /reportnow.asmx/ segment; it
 * turns any escaped Throwable into a plain-text 500 and always closes the exchange. REST and SOAP
 * both fill a WebMethods.Params (query values then JSON fields, or the first Body element's
 * children with xsi:nil as null) and pass it to methods.call; the result is sent as JSON under "d"
 * or as typed XML elements, and a Fault becomes each protocol's error form. The .ashx handlers
 * share params for query, form, multipart and JSON bodies and resolve a session through
 * ashxSession before doing their work. Each routed call is named in callLog (SOAP only once its
 * method is known), and getCallLog copies that list under its lock.
 */
public final class LocalServer {

    /** Path of the REST base (the app's server URL setting is getBaseUrl()). */
    public static final String BASE_PATH = "/rnow";

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String JSON = "application/json; charset=utf-8";

    private final ServerState state;
    private final WebMethods methods;
    private final List<String> callLog = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean soapWebClientPath = true;
    private HttpServer http;
    private ExecutorService pool;

    private LocalServer(ServerState state) {
        this.state = state;
        this.methods = new WebMethods(state, this);
    }

    // ================================================================ public API

    /** Starts on 127.0.0.1 and the port (0 = a free port), with the data in stubs/server/data. */
    public static LocalServer start(int port) {
        return start(port, ServerState.defaultDataDir());
    }

    /** Starts on 127.0.0.1 and the port (0 = a free port), with the data files of the folder. */
    public static LocalServer start(int port, Path dataDir) {
        LocalServer s = new LocalServer(ServerState.load(dataDir));
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind 127.0.0.1:" + port + ": " + e.getMessage(), e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", ex -> s.handle(ex));
        s.http.start();
        return s;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The REST base, e.g. http://127.0.0.1:PORT/rnow (calls go to <base>/reportnow.asmx/<Method>). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /** The SOAP endpoint, http://127.0.0.1:PORT/soap/IReportWeb. */
    public String getSoapUrl() {
        return "http://127.0.0.1:" + getPort() + "/soap/IReportWeb";
    }

    /** The in-memory state (devices, sessions, records, favourites, schedules, messages, ...). */
    public ServerState getState() {
        return state;
    }

    /**
     * Whether SOAP GetWebClientPath answers with getBaseUrl() (the client then switches to REST;
     * the default, as a server with its web client) or with "" (the client stays on SOAP).
     */
    public void setSoapWebClientPath(boolean answerWithBaseUrl) {
        soapWebClientPath = answerWithBaseUrl;
    }

    public boolean isSoapWebClientPath() {
        return soapWebClientPath;
    }

    // shortcuts into the state, for tests

    public List<ServerState.Device> getDevices() {
        return state.getDevices();
    }

    public Map<String, ServerState.Session> getSessions() {
        return state.getSessions();
    }

    /** Records of an entry form (field key -> value), including those posted by the app. */
    public List<LinkedHashMap<String, String>> getFormRecords(String reportCode) {
        return state.getFormRecords(reportCode);
    }

    public List<ServerState.Favorite> getFavorites() {
        return state.getFavorites();
    }

    public List<ServerState.Schedule> getSchedules() {
        return state.getSchedules();
    }

    public List<ServerState.Message> getMessages() {
        return state.getMessages();
    }

    public List<ServerState.Article> getArticles() {
        return state.getArticles();
    }

    public List<ServerState.PostedAction> getPostedActions() {
        return state.getPostedActions();
    }

    public List<ServerState.StoredFile> getStoredFiles() {
        return state.getStoredFiles();
    }

    /** Ends every session, as a server restart would; the next call with an old id is refused. */
    public void expireSessions() {
        synchronized (state) {
            state.sessions.clear();
        }
    }

    /** Calls served so far, e.g. "REST GetSysGen", "SOAP CreateDeviceSession2", "GET RForm_File.ashx". */
    public List<String> getCallLog() {
        synchronized (callLog) {
            return new ArrayList<>(callLog);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LocalServer s = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Local server stand-in running");
        System.out.println("  REST base (server URL setting): " + s.getBaseUrl());
        System.out.println("  SOAP URL:                       " + s.getSoapUrl());
        Thread.currentThread().join();
    }

    // ================================================================ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String lower = path.toLowerCase(Locale.ROOT);
            while (lower.length() > 1 && lower.endsWith("/")) {
                lower = lower.substring(0, lower.length() - 1);
            }
            int rest = lower.indexOf("/reportnow.asmx/");
            if (lower.endsWith("/soap/ireportweb")) {
                soap(ex);
            } else if (rest >= 0) {
                rest(ex, Formats.urlDecode(path.substring(rest + "/reportnow.asmx/".length()).replace("/", "")));
            } else if (lower.endsWith("/rform_file.ashx")) {
                fileHandler(ex);
            } else if (lower.endsWith("/rform.ashx")) {
                rformHandler(ex);
            } else if (lower.endsWith("/reportdefinition.ashx")) {
                definitionHandler(ex);
            } else if (lower.endsWith("/rform_ocr.ashx")) {
                ocrHandler(ex);
            } else if (lower.endsWith("/geoinfo.ashx")) {
                geoHandler(ex);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the response was already started
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "private, no-cache");
        // the JDK server closes a "Connection: close" exchange without saying so; say it, or the
        // client keeps the connection and its next POST meets the closed socket (Connection reset)
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode node) throws IOException {
        send(ex, status, JSON, node.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================ REST

    private void rest(HttpExchange ex, String method) throws IOException {
        callLog.add("REST " + method);
        WebMethods.Params p = new WebMethods.Params(false);
        try {
            Map<String, String> query = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), query);
            p.values.putAll(query);
            String body = new String(readBody(ex), StandardCharsets.UTF_8).trim();
            if (!body.isEmpty()) {
                JsonNode json;
                try {
                    json = Formats.MAPPER.readTree(body);
                } catch (Exception e) {
                    throw new Fault("Invalid JSON primitive: " + body.substring(0, Math.min(40, body.length())));
                }
                if (json != null && json.isObject()) {
                    for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> f = it.next();
                        JsonNode v = f.getValue();
                        p.values.put(f.getKey(), v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString());
                    }
                }
            }
            Object result = methods.call(method, p);
            ObjectNode reply = Formats.MAPPER.createObjectNode();
            reply.set("d", toJson(result));
            sendJson(ex, 200, reply);
        } catch (Fault f) {
            restError(ex, f.getMessage(), "", "System.InvalidOperationException");
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            restError(ex, String.valueOf(e.getMessage() != null ? e.getMessage() : e), trace.toString(), e.getClass().getName());
        }
    }

    private static void restError(HttpExchange ex, String message, String trace, String type) throws IOException {
        ObjectNode err = Formats.MAPPER.createObjectNode();
        err.put("Message", message);
        err.put("StackTrace", trace);
        err.put("ExceptionType", type);
        ex.getResponseHeaders().set("jsonerror", "true");
        sendJson(ex, 500, err);
    }

    private static JsonNode toJson(Object v) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (v == null) {
            return f.nullNode();
        } else if (v instanceof JsonNode) {
            return (JsonNode) v;
        } else if (v instanceof String) {
            return f.textNode((String) v);
        } else if (v instanceof Boolean) {
            return f.booleanNode((Boolean) v);
        } else if (v instanceof Integer) {
            return f.numberNode((Integer) v);
        } else if (v instanceof Long) {
            return f.numberNode((Long) v);
        } else if (v instanceof byte[]) {
            ArrayNode a = f.arrayNode();
            for (byte b : (byte[]) v) {
                a.add(b & 0xFF);
            }
            return a;
        } else if (v instanceof Map) {
            ObjectNode o = f.objectNode();
            ((Map<?, ?>) v).forEach((k, x) -> o.set(String.valueOf(k), toJson(x)));
            return o;
        }
        return f.textNode(String.valueOf(v));
    }

    // ================================================================ SOAP

    private void soap(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            callLog.add("SOAP " + ex.getRequestMethod());
            send(ex, 405, "text/plain; charset=utf-8", "SOAP requests must be POSTed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readBody(ex);
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        if (action != null) {
            action = action.replace("\"", "").trim();
            action = action.substring(action.lastIndexOf('#') + 1);
            action = action.substring(action.lastIndexOf('/') + 1);
        }
        String method = action;
        String ns = null;
        WebMethods.Params p = new WebMethods.Params(true);
        try {
            Document doc;
            try {
                doc = Formats.parseXml(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new SoapClientFault("The request is not well-formed XML: " + e.getMessage());
            }
            Element bodyEl = null;
            for (Element e : Formats.childElements(doc.getDocumentElement())) {
                if (Formats.localName(e).equals("Body")) {
                    bodyEl = e;
                }
            }
            List<Element> calls = bodyEl == null ? Collections.emptyList() : Formats.childElements(bodyEl);
            if (!calls.isEmpty()) {
                Element call = calls.get(0);
                method = Formats.localName(call);
                ns = call.getNamespaceURI();
                for (Element param : Formats.childElements(call)) {
                    boolean nil = false;
                    for (int i = 0; i < param.getAttributes().getLength(); i++) {
                        Node a = param.getAttributes().item(i);
                        nil |= Formats.localName(a).equals("nil") && "true".equalsIgnoreCase(a.getNodeValue());
                    }
                    p.values.put(Formats.localName(param), nil ? null : param.getTextContent());
                }
            }
            if (Formats.empty(method)) {
                throw new SoapClientFault("No method element in the SOAP body");
            }
            callLog.add("SOAP " + method);
            Object result = methods.call(method, p);
            StringBuilder sb = envelopeStart();
            sb.append('<').append(method).append("Response");
            if (!Formats.empty(ns)) {
                sb.append(" xmlns=\"").append(Formats.esc(ns)).append('"');
            }
            sb.append('>');
            if (result instanceof Map) {
                ((Map<?, ?>) result).forEach((k, v) -> soapValue(sb, String.valueOf(k), v));
            } else if (result != null) {
                soapValue(sb, method + "Result", result);
            }
            sb.append("</").append(method).append("Response>");
            sendSoap(ex, 200, sb);
        } catch (SoapClientFault f) {
            soapFault(ex, "soap:Client", f.getMessage());
        } catch (Fault f) {
            soapFault(ex, "soap:Server", f.getMessage());
        } catch (RuntimeException e) {
            soapFault(ex, "soap:Server", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
        }
    }

    private static final class SoapClientFault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        SoapClientFault(String m) {
            super(m);
        }
    }

    private static StringBuilder envelopeStart() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                .append("<soap:Body>");
    }

    private static void sendSoap(HttpExchange ex, int status, StringBuilder sb) throws IOException {
        sb.append("</soap:Body></soap:Envelope>");
        send(ex, status, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void soapFault(HttpExchange ex, String code, String message) throws IOException {
        StringBuilder sb = envelopeStart();
        sb.append("<soap:Fault><faultcode>").append(code).append("</faultcode><faultstring>")
                .append(Formats.esc(message)).append("</faultstring></soap:Fault>");
        sendSoap(ex, 500, sb);
    }

    /** One typed return element: xsd:boolean, xsd:int, xsd:long, else xsd:string (bytes as Base64). */
    private static void soapValue(StringBuilder sb, String name, Object v) {
        if (v instanceof JsonNode) {
            JsonNode n = (JsonNode) v;
            v = n.isNull() ? null : n.isTextual() ? n.asText() : n.isBoolean() ? (Object) n.asBoolean()
                    : n.isInt() ? (Object) n.asInt() : n.isLong() ? (Object) n.asLong() : n.toString();
        }
        if (v == null) {
            sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            return;
        }
        String type;
        String text;
        if (v instanceof Boolean) {
            type = "xsd:boolean";
            text = v.toString();
        } else if (v instanceof Integer) {
            type = "xsd:int";
            text = v.toString();
        } else if (v instanceof Long) {
            type = "xsd:long";
            text = v.toString();
        } else if (v instanceof byte[]) {
            type = "xsd:string";
            text = Base64.getEncoder().encodeToString((byte[]) v);
        } else {
            type = "xsd:string";
            text = String.valueOf(v);
        }
        sb.append('<').append(name).append(" xsi:type=\"").append(type).append("\">")
                .append(Formats.esc(text)).append("</").append(name).append('>');
    }

    // ================================================================ .ashx handlers

    /** Query, form, multipart and JSON parameters (names keep their case; look up with get()). */
    private static Map<String, String> params(HttpExchange ex, byte[] body, Map<String, byte[]> files,
                                              Map<String, String> fileNames) {
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        String type = Formats.nz(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (body.length > 0) {
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE)
                        .matcher(ex.getRequestHeaders().getFirst("Content-Type"));
                if (m.find()) {
                    multipart(body, m.group(1), params, files, fileNames);
                }
            } else if (type.contains("json")) {
                try {
                    JsonNode json = Formats.MAPPER.readTree(body);
                    for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> f = it.next();
                        params.put(f.getKey(), f.getValue().isValueNode() ? f.getValue().asText() : f.getValue().toString());
                    }
                } catch (Exception e) {
                    // not JSON: no body parameters
                }
            }
        }
        return params;
    }

    private static void parseQuery(String raw, Map<String, String> out) {
        if (Formats.empty(raw)) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = Formats.urlDecode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : Formats.urlDecode(pair.substring(i + 1));
            out.put(k, v);
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> params,
                                  Map<String, byte[]> files, Map<String, String> fileNames) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
                start++;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), content);
                    fileNames.put(name.group(1), file.group(1));
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The session named by the SessionID parameter, a SessionID/SessionId header or cookie. */
    private Session ashxSession(HttpExchange ex, Map<String, String> params) {
        String sid = WebMethods.get(params, "SessionID");
        Headers h = ex.getRequestHeaders();
        if (Formats.empty(sid)) {
            sid = h.getFirst("SessionID");
        }
        if (Formats.empty(sid) && h.getFirst("Cookie") != null) {
            Matcher m = Pattern.compile("(?i)sessionid=([^;\\s]+)").matcher(h.getFirst("Cookie"));
            sid = m.find() ? m.group(1) : null;
        }
        return methods.sessionFor(sid);
    }

    private static ObjectNode envelope(String error, JsonNode data) {
        ObjectNode n = Formats.MAPPER.createObjectNode();
        n.put("Error", Formats.nz(error));
        if (data != null) {
            n.set("Data", data);
        }
        n.put("Success", Formats.empty(error));
        return n;
    }

    private void fileHandler(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex, readBody(ex), new LinkedHashMap<>(), new LinkedHashMap<>());
        String action = Formats.nz(WebMethods.get(params, "Action")).toLowerCase(Locale.ROOT);
        callLog.add(ex.getRequestMethod() + " RForm_File.ashx " + action);
        try {
            ashxSession(ex, params);
        } catch (Fault f) {
            send(ex, 401, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = WebMethods.get(params, "ReportCode");
        String column = WebMethods.get(params, "Column");
        switch (action) {
            case "loadlogo": {
                if (!methods.hasImageColumn(code, column)) {
                    send(ex, 404, "text/plain; charset=utf-8", ("No image column " + column + " in " + code).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                int w = Math.min(512, Formats.toInt(WebMethods.get(params, "width"), 0));
                int h = Math.min(512, Formats.toInt(WebMethods.get(params, "height"), 0));
                if (w <= 0 || h <= 0) {
                    w = 96;
                    h = 96;
                }
                send(ex, 200, "image/png", Formats.logoPng(Formats.upper(code) + "/" + Formats.upper(column), w, h));
                return;
            }
            case "loadimage":
            case "loadaudio":
            case "loadvideo":
            case "loadbinary": {
                Map<String, String> fields = new LinkedHashMap<>();
                params.forEach((k, v) -> {
                    if (k.toUpperCase(Locale.ROOT).startsWith("FIELD_")) {
                        fields.put(Formats.upper(k.substring(6)), v);
                    }
                });
                StoredFile f = methods.file(code, fields, column);
                if (f == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "File not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + f.fileName + "\"");
                send(ex, 200, Formats.contentType(f.fileName), f.data);
                return;
            }
            default:
                send(ex, 400, "text/plain; charset=utf-8", ("Unknown action " + action).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void rformHandler(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex, readBody(ex), new LinkedHashMap<>(), new LinkedHashMap<>());
        String action = Formats.nz(WebMethods.get(params, "Action"));
        callLog.add(ex.getRequestMethod() + " RForm.ashx " + action);
        try {
            Session s = ashxSession(ex, params);
            if (!action.equalsIgnoreCase("SEARCH")) {
                throw new Fault("Unknown action " + action);
            }
            ArrayNode data = Formats.MAPPER.createArrayNode();
            data.add(methods.search(s, params));
            sendJson(ex, 200, envelope("", data));
        } catch (Fault f) {
            sendJson(ex, 200, envelope(f.getMessage(), null));
        }
    }

    private void definitionHandler(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex, readBody(ex), new LinkedHashMap<>(), new LinkedHashMap<>());
        callLog.add(ex.getRequestMethod() + " ReportDefinition.ashx " + Formats.nz(WebMethods.get(params, "ReportCode")));
        try {
            Session s = ashxSession(ex, params);
            sendJson(ex, 200, envelope("", methods.definitionFor(s, WebMethods.get(params, "ReportCode"))));
        } catch (Fault f) {
            sendJson(ex, 200, envelope(f.getMessage(), null));
        }
    }

    /** Reads the picture's size and name; the words are the name's parts and the size. */
    private void ocrHandler(HttpExchange ex) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> params = params(ex, readBody(ex), files, names);
        callLog.add(ex.getRequestMethod() + " RForm_OCR.ashx");
        ObjectNode reply = Formats.MAPPER.createObjectNode();
        try {
            ashxSession(ex, params);
        } catch (Fault f) {
            reply.put("Error", f.getMessage());
            sendJson(ex, 200, reply);
            return;
        }
        byte[] image = null;
        String name = "";
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (f.getKey().equalsIgnoreCase("OCRImage")) {
                image = f.getValue();
                name = names.get(f.getKey());
            }
        }
        int[] size = Formats.imageSize(image);
        if (image == null || image.length == 0 || size == null) {
            reply.put("Error", "No readable image was received");
            sendJson(ex, 200, reply);
            return;
        }
        ObjectNode data = Formats.MAPPER.createObjectNode();
        data.put("language", "en");
        ObjectNode region = data.putArray("regions").addObject();
        String box = "0,0," + size[0] + "," + size[1];
        region.put("boundingBox", box);
        ObjectNode line = region.putArray("lines").addObject();
        line.put("boundingBox", box);
        ArrayNode words = line.putArray("words");
        List<String> tokens = new ArrayList<>();
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        for (String t : base.split("[^A-Za-z0-9]+")) {
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        tokens.add(size[0] + "x" + size[1]);
        int x = 0;
        int step = Math.max(1, size[0] / tokens.size());
        for (String t : tokens) {
            ObjectNode w = words.addObject();
            w.put("boundingBox", x + ",0," + step + "," + size[1]);
            w.put("text", t);
            x += step;
        }
        reply.put("Data", data.toString());
        sendJson(ex, 200, reply);
    }

    private void geoHandler(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex, readBody(ex), new LinkedHashMap<>(), new LinkedHashMap<>());
        callLog.add(ex.getRequestMethod() + " geoinfo.ashx");
        sendJson(ex, 200, methods.geoInfo(WebMethods.get(params, "latitude"), WebMethods.get(params, "longitude"),
                Formats.toInt(WebMethods.get(params, "maptype"), 0), WebMethods.get(params, "language")));
    }
}
