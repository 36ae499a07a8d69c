/*
 * Local stand-in for the app's server, for tests and the start command (not the real server).
 * Formats.java: the text formats the stand-in reads and writes - XML inside SOAP strings, report
 * option XML, record payloads, option filters, the generated PNG logo and small helpers.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class Formats {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private Formats() {
    }

    // ---------------------------------------------------------------- small helpers

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String upper(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String urlDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(nz(s), "UTF-8");
        } catch (Exception e) {
            return nz(s);
        }
    }

    static int toInt(String s, int dflt) {
        if (empty(s)) {
            return dflt;
        }
        try {
            return new BigDecimal(s.trim()).intValue();
        } catch (Exception e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- XML reading

    /** Parses XML; a fragment with several top-level elements is wrapped in one root first. */
    static Document parseXml(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        try {
            return b.parse(new InputSource(new StringReader(text)));
        } catch (Exception first) {
            String body = text.trim();
            if (body.startsWith("<?")) {
                int end = body.indexOf("?>");
                body = end > 0 ? body.substring(end + 2) : body;
            }
            return b.parse(new InputSource(new StringReader("<_fragment_>" + body + "</_fragment_>")));
        }
    }

    static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int i = name.indexOf(':');
            if (i >= 0) {
                name = name.substring(i + 1);
            }
        }
        return name;
    }

    static List<Element> childElements(Node parent) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

    static List<Element> elementsNamed(Document doc, String local) {
        List<Element> list = new ArrayList<>();
        NodeList nl = doc.getElementsByTagNameNS("*", local);
        for (int i = 0; i < nl.getLength(); i++) {
            list.add((Element) nl.item(i));
        }
        return list;
    }

    static String childText(Element parent, String local) {
        for (Element e : childElements(parent)) {
            if (localName(e).equalsIgnoreCase(local)) {
                return e.getTextContent();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- report options

    /** One option as the client sends it (OPTION_ID, OPTION_NAME, ..., VALUE1, VALUE2). */
    static final class Option {
        int id;
        String name;
        String dataType;
        int length;
        String operator;
        String value1;
        String value2;

        boolean active() {
            return operator != null && !operator.equalsIgnoreCase("ALL") && !operator.isEmpty();
        }

        @Override
        public String toString() {
            return name + " " + operator + " " + nz(value1) + (empty(value2) ? "" : ".." + value2);
        }
    }

    /**
     * Reads the option XML the client sends (one group per option holding OPTION_NAME, OPERATOR,
     * VALUE1, VALUE2; values URL-encoded). A JSON array of option objects is read as well.
     */
    static List<Option> parseOptions(String text) {
        List<Option> list = new ArrayList<>();
        if (empty(text)) {
            return list;
        }
        String t = text.trim();
        try {
            if (t.startsWith("[") || t.startsWith("{")) {
                JsonNode node = MAPPER.readTree(t);
                if (node.isObject() && node.has("$values")) {
                    node = node.get("$values");
                }
                if (node.isObject()) {
                    ArrayNode one = MAPPER.createArrayNode();
                    one.add(node);
                    node = one;
                }
                for (JsonNode n : node) {
                    Option o = new Option();
                    o.id = jint(n, 0, "OptionId", "OptionID", "Id", "OPTION_ID");
                    o.name = jtext(n, "OptionName", "Name", "OptionKey", "OPTION_NAME");
                    o.dataType = jtext(n, "DataType", "Type", "DATA_TYPE");
                    o.length = jint(n, 0, "DataLength", "Length", "DATA_LENGTH");
                    o.operator = jtext(n, "Operator", "OPERATOR", "DefaultOperator");
                    o.value1 = jtext(n, "Value1", "VALUE1");
                    o.value2 = jtext(n, "Value2", "VALUE2");
                    if (!empty(o.name) || o.id > 0) {
                        list.add(o);
                    }
                }
                return list;
            }
            Document doc = parseXml(t);
            List<Element> groups = new ArrayList<>();
            for (Element e : elementsNamed(doc, "OPTION_NAME")) {
                if (e.getParentNode() instanceof Element && !groups.contains(e.getParentNode())) {
                    groups.add((Element) e.getParentNode());
                }
            }
            if (groups.isEmpty()) {
                for (Element e : elementsNamed(doc, "OPTION_ID")) {
                    if (e.getParentNode() instanceof Element && !groups.contains(e.getParentNode())) {
                        groups.add((Element) e.getParentNode());
                    }
                }
            }
            for (Element g : groups) {
                Option o = new Option();
                o.id = toInt(childText(g, "OPTION_ID"), 0);
                o.name = trimOrNull(childText(g, "OPTION_NAME"));
                o.dataType = trimOrNull(childText(g, "DATA_TYPE"));
                o.length = toInt(childText(g, "DATA_LENGTH"), 0);
                o.operator = trimOrNull(childText(g, "OPERATOR"));
                o.value1 = urlDecode(childText(g, "VALUE1"));
                o.value2 = urlDecode(childText(g, "VALUE2"));
                list.add(o);
            }
        } catch (Exception e) {
            // unreadable options filter nothing
        }
        return list;
    }

    private static String trimOrNull(String s) {
        return s == null ? null : s.trim();
    }

    static String jtext(JsonNode n, String... names) {
        for (String name : names) {
            JsonNode v = n.get(name);
            if (v != null && !v.isNull() && !v.isContainerNode()) {
                return v.asText();
            }
        }
        return null;
    }

    static int jint(JsonNode n, int dflt, String... names) {
        String s = jtext(n, names);
        return toInt(s, dflt);
    }

    /** Canonical text of an option list, used to compare the options of two requests. */
    static String optionKey(String optionText) {
        StringBuilder sb = new StringBuilder();
        for (Option o : parseOptions(optionText)) {
            if (o.active()) {
                sb.append(upper(o.name)).append('|').append(upper(o.operator)).append('|')
                        .append(nz(o.value1).trim()).append('|').append(nz(o.value2).trim()).append(';');
            }
        }
        return sb.toString();
    }

    /** The option XML ParseManager.parseReportOptions reads; VALUE2 closes each option. */
    static String optionsXml(List<Option> options) {
        StringBuilder sb = new StringBuilder("<ReportNOWDataSet>");
        for (Option o : options) {
            sb.append("<REPORTOPTION>")
                    .append("<OPTION_ID>").append(o.id).append("</OPTION_ID>")
                    .append("<OPTION_NAME>").append(esc(o.name)).append("</OPTION_NAME>")
                    .append("<DATA_TYPE>").append(esc(empty(o.dataType) ? "STRING" : o.dataType)).append("</DATA_TYPE>")
                    .append("<DATA_LENGTH>").append(o.length).append("</DATA_LENGTH>")
                    .append("<OPERATOR>").append(esc(empty(o.operator) ? "ALL" : o.operator)).append("</OPERATOR>")
                    .append("<VALUE1>").append(esc(urlEncode(o.value1))).append("</VALUE1>")
                    .append("<VALUE2>").append(esc(urlEncode(o.value2))).append("</VALUE2>")
                    .append("</REPORTOPTION>");
        }
        return sb.append("</ReportNOWDataSet>").toString();
    }

    /**
     * Option objects for REST replies (names as ReportOptionsBean.fromJson is expected to read).
     * Values are URL-encoded as in the option XML: the client writes them into option XML as they
     * come, and ParseManager.parseReportOptions decodes them.
     */
    static ObjectNode optionJson(Option o) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("OptionId", o.id);
        n.put("OptionKey", o.name);
        n.put("OptionName", o.name);
        n.put("DataType", empty(o.dataType) ? "STRING" : o.dataType);
        n.put("DataLength", o.length);
        n.put("Operator", empty(o.operator) ? "ALL" : o.operator);
        n.put("DefaultOperator", empty(o.operator) ? "ALL" : o.operator);
        n.put("Value1", urlEncode(o.value1));
        n.put("Value2", urlEncode(o.value2));
        return n;
    }

    static ObjectNode dollarValues(ArrayNode items) {
        ObjectNode n = MAPPER.createObjectNode();
        n.set("$values", items);
        return n;
    }

    // ---------------------------------------------------------------- option filters

    /** True when a cell value passes one option (ALL, IN = between, NOT = not between, INC, EXC). */
    static boolean matches(String cell, Option o) {
        String op = upper(nz(o.operator));
        String v1 = nz(o.value1).trim();
        String v2 = nz(o.value2).trim();
        String value = nz(cell).trim();
        switch (op) {
            case "":
            case "ALL":
                return true;
            case "IN":
            case "BETWEEN":
                return between(value, v1, v2);
            case "NOT":
            case "NOTBETWEEN":
                return !between(value, v1, v2);
            case "INC":
            case "INCLUDE":
                return inList(value, v1);
            case "EXC":
            case "EXCLUDE":
                return !inList(value, v1);
            case "=":
            case "EQ":
            case "EQUALS":
                return compare(value, v1) == 0;
            case "<>":
            case "!=":
            case "NE":
                return compare(value, v1) != 0;
            case ">":
            case "GT":
                return compare(value, v1) > 0;
            case ">=":
            case "GE":
                return compare(value, v1) >= 0;
            case "<":
            case "LT":
                return compare(value, v1) < 0;
            case "<=":
            case "LE":
                return compare(value, v1) <= 0;
            case "CONTAINS":
            case "LIKE":
                return wildcard(value, v1.contains("*") || v1.contains("%") ? v1 : "*" + v1 + "*");
            default:
                return true;
        }
    }

    private static boolean between(String value, String from, String to) {
        if (!from.isEmpty() && compare(value, from) < 0) {
            return false;
        }
        return to.isEmpty() || compare(value, to) <= 0;
    }

    private static boolean inList(String value, String list) {
        for (String token : splitTokens(list)) {
            if (token.contains("*") || token.contains("%") ? wildcard(value, token) : compare(value, token) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Splits a comma list; tokens may be wrapped in double quotes to hold commas. */
    static List<String> splitTokens(String list) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < list.length() && list.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        out.removeIf(String::isEmpty);
        return out;
    }

    static boolean wildcard(String value, String pattern) {
        StringBuilder re = new StringBuilder("(?is)");
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '%') {
                re.append(".*");
            } else if (c == '?' || c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return value.matches(re.toString());
    }

    private static final DateTimeFormatter[] DATE_FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd"), DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("d/M/yyyy"), DateTimeFormatter.ofPattern("yyyyMMdd")};

    private static LocalDate date(String s) {
        String t = s.length() > 10 && (s.charAt(10) == 'T' || s.charAt(10) == ' ') ? s.substring(0, 10) : s;
        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                return LocalDate.parse(t, f);
            } catch (Exception e) {
                // next format
            }
        }
        return null;
    }

    /** Compares numbers as numbers, dates as dates, everything else as text ignoring case. */
    static int compare(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (Exception e) {
            // not numbers
        }
        LocalDate da = date(a.trim());
        LocalDate db = date(b.trim());
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        return a.trim().compareToIgnoreCase(b.trim());
    }

    // ---------------------------------------------------------------- record payloads

    /**
     * Reads the field values of a record or key payload: option XML (OPTION_NAME/VALUE1), XML whose
     * elements carry a name attribute, XML leaf elements (name = element name), JSON objects, or
     * "KEY=value" pairs. Keys come back upper-case.
     */
    static LinkedHashMap<String, String> parseFields(String text) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (empty(text)) {
            return out;
        }
        String t = text.trim();
        try {
            if (t.startsWith("{") || t.startsWith("[")) {
                flattenJson(MAPPER.readTree(t), out);
            } else if (t.startsWith("<")) {
                Document doc = parseXml(t);
                List<Element> names = elementsNamed(doc, "OPTION_NAME");
                if (!names.isEmpty()) {
                    for (Option o : parseOptions(t)) {
                        if (!empty(o.name)) {
                            out.put(upper(o.name), nz(o.value1));
                        }
                    }
                } else {
                    walkXml(doc.getDocumentElement(), out, true);
                }
            } else {
                for (String pair : t.split("[&;\\r\\n]+")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        out.put(upper(urlDecode(pair.substring(0, i))), urlDecode(pair.substring(i + 1)));
                    }
                }
            }
        } catch (Exception e) {
            // unreadable payload: no fields
        }
        return out;
    }

    private static final String[] NAME_ATTRS = {"name", "key", "fieldname", "columnname", "field", "column", "id"};

    private static void walkXml(Element e, Map<String, String> out, boolean root) {
        String nameAttr = null;
        String valueAttr = null;
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String an = localName(a).toLowerCase(Locale.ROOT);
            if (nameAttr == null) {
                for (String n : NAME_ATTRS) {
                    if (n.equals(an)) {
                        nameAttr = a.getNodeValue();
                    }
                }
            }
            if (an.equals("value")) {
                valueAttr = a.getNodeValue();
            }
        }
        List<Element> kids = childElements(e);
        if (nameAttr != null && !nameAttr.isEmpty() && (valueAttr != null || kids.isEmpty())) {
            out.put(upper(nameAttr), valueAttr != null ? valueAttr : e.getTextContent());
            return;
        }
        if (kids.isEmpty()) {
            if (!root) {
                String v = e.getTextContent();
                if (valueAttr != null && (v == null || v.isEmpty())) {
                    v = valueAttr;
                }
                out.put(upper(localName(e)), v);
            }
            return;
        }
        for (Element k : kids) {
            // a record's sub-detail records are its own: details() reads them
            if (!localName(k).equalsIgnoreCase("DETAILS")) {
                walkXml(k, out, false);
            }
        }
    }

    /** One sub-detail record of a record XML: its DETAILS band, its ACTION and its own fields. */
    static final class Detail {
        String band;
        String action;
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    }

    /** The FORMRECORD elements in the DETAILS BAND="..." blocks of a record XML's top record. */
    static List<Detail> details(String text) {
        List<Detail> out = new ArrayList<>();
        if (empty(text) || !text.trim().startsWith("<")) {
            return out;
        }
        try {
            List<Element> records = elementsNamed(parseXml(text.trim()), "FORMRECORD");
            for (Element band : records.isEmpty() ? records : childElements(records.get(0))) {
                if (!localName(band).equalsIgnoreCase("DETAILS")) {
                    continue;
                }
                for (Element rec : childElements(band)) {
                    Detail d = new Detail();
                    d.band = band.getAttribute("BAND");
                    d.action = rec.getAttribute("ACTION");
                    walkXml(rec, d.fields, true);
                    out.add(d);
                }
            }
        } catch (Exception e) {
            // unreadable payload: no details
        }
        return out;
    }

    private static void flattenJson(JsonNode n, Map<String, String> out) {
        if (n == null) {
            return;
        }
        if (n.isArray()) {
            for (JsonNode item : n) {
                flattenJson(item, out);
            }
            return;
        }
        if (!n.isObject()) {
            return;
        }
        String name = jtext(n, "Key", "Name", "FieldName", "ColumnName", "key", "name");
        JsonNode value = n.has("Value") ? n.get("Value") : n.get("value");
        if (name != null && value != null && !value.isContainerNode()) {
            out.put(upper(name), value.isNull() ? "" : value.asText());
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> it = n.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            JsonNode v = f.getValue();
            if (f.getKey().startsWith("@")) {
                continue;
            }
            if (v.isValueNode()) {
                out.putIfAbsent(upper(f.getKey()), v.isNull() ? "" : v.asText());
            } else if (v.isObject() && (v.has("Value") || v.has("value")) && !v.has("Key") && !v.has("Name")) {
                JsonNode inner = v.has("Value") ? v.get("Value") : v.get("value");
                out.put(upper(f.getKey()), inner.isNull() ? "" : inner.asText());
            } else {
                flattenJson(v, out);
            }
        }
    }

    // ---------------------------------------------------------------- XML written into SOAP strings

    /** A list document for ParseManager.parseElements: one record element per item, text children. */
    static String listXml(String recordTag, List<LinkedHashMap<String, String>> records) {
        StringBuilder sb = new StringBuilder("<ReportNOWDataSet>\n");
        for (Map<String, String> r : records) {
            sb.append('<').append(recordTag).append(">\n");
            for (Map.Entry<String, String> f : r.entrySet()) {
                if (!empty(f.getValue())) {
                    sb.append('<').append(f.getKey()).append('>').append(esc(f.getValue()))
                            .append("</").append(f.getKey()).append(">\n");
                }
            }
            sb.append("</").append(recordTag).append(">\n");
        }
        return sb.append("</ReportNOWDataSet>").toString();
    }

    /**
     * Records for the strict ParseManager readers (parseSysGen, parseArticles, parseActionOptions):
     * no wrapping root, every child non-empty, one element per line, the closing field last.
     */
    static String strictXml(String recordTag, List<LinkedHashMap<String, String>> records) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : records) {
            sb.append('<').append(recordTag).append(">\n");
            for (Map.Entry<String, String> f : r.entrySet()) {
                String v = empty(f.getValue()) ? "-" : f.getValue();
                sb.append('<').append(f.getKey()).append('>').append(esc(v))
                        .append("</").append(f.getKey()).append(">\n");
            }
            sb.append("</").append(recordTag).append(">\n");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- images

    /** Encodes RGB pixels (0xRRGGBB, row by row) as a PNG file. */
    static byte[] png(int width, int height, int[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(height * (width * 3 + 1));
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int p = rgb[y * width + x];
                raw.write((p >> 16) & 0xFF);
                raw.write((p >> 8) & 0xFF);
                raw.write(p & 0xFF);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8;   // bit depth
        ihdr[9] = 2;   // truecolour
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    /**
     * A logo drawn from a seed text: a coloured frame around a 5x5 mirrored pattern taken from the
     * seed's hash, so each report/column pair gets its own picture.
     */
    static byte[] logoPng(String seed, int width, int height) {
        int h = seed.hashCode();
        int colour = 0x204080 ^ (h & 0x7F7F7F);
        int[] px = new int[width * height];
        int border = Math.max(1, Math.min(width, height) / 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p;
                if (x < border || y < border || x >= width - border || y >= height - border) {
                    p = colour;
                } else {
                    int cx = (x - border) * 5 / Math.max(1, width - 2 * border);
                    int cy = (y - border) * 5 / Math.max(1, height - 2 * border);
                    int col = cx < 3 ? cx : 4 - cx;
                    boolean on = ((h >>> (cy * 3 + col)) & 1) == 1;
                    p = on ? colour : 0xFFFFFF;
                }
                px[y * width + x] = p;
            }
        }
        return png(width, height, px);
    }

    /** Width and height of a PNG or JPEG, or null when neither header is found. */
    static int[] imageSize(byte[] b) {
        if (b == null || b.length < 24) {
            return null;
        }
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return new int[]{readInt(b, 16), readInt(b, 20)};
        }
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xFF) != 0xFF) {
                    i++;
                    continue;
                }
                int marker = b[i + 1] & 0xFF;
                int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    int hgt = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
                    int wid = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
                    return new int[]{wid, hgt};
                }
                i += 2 + len;
            }
        }
        return null;
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static String contentType(String fileName) {
        String n = nz(fileName).toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
