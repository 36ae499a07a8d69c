/*
 * Local stand-in for the app's server, for tests and the start command (not the real server).
 * WebMethods.java: the web methods behind REST <base>/reportnow.asmx/<Method> and SOAP
 * /soap/IReportWeb, plus the data the .ashx handlers serve. Every answer is computed from
 * ServerState and the request. Results are plain Java values (String, Boolean, Integer, byte[],
 * JsonNode, or a Map for a SOAP reply with several return elements); LocalServer writes them in
 * the transport's format.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.server.Formats.Option;
import stubs.server.ServerState.Article;
import stubs.server.ServerState.Device;
import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Favorite;
import stubs.server.ServerState.Message;
import stubs.server.ServerState.PostedAction;
import stubs.server.ServerState.Report;
import stubs.server.ServerState.ReportOptionDef;
import stubs.server.ServerState.Schedule;
import stubs.server.ServerState.Session;
import stubs.server.ServerState.StoredFile;
import stubs.server.ServerState.User;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class WebMethods {

    /** Request parameters by name, ignoring case; SOAP names carry an "a" prefix (aSessionId). */
    static final class Params {
        final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final boolean soap;

        Params(boolean soap) {
            this.soap = soap;
        }

        /** First present value among the names, each tried as given and with the "a" prefix. */
        String get(String... names) {
            for (String n : names) {
                if (values.containsKey(n)) {
                    return values.get(n);
                }
                if (values.containsKey("a" + n)) {
                    return values.get("a" + n);
                }
            }
            return null;
        }

        int getInt(int dflt, String... names) {
            return Formats.toInt(get(names), dflt);
        }
    }

    static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "registerdevice", "registerdemodevice", "createdevicesession2", "createdevicesession", "createusersession",
            "getsessioninfo", "deactivatesession", "getrtagcode", "getminimumclientversion", "getservertime",
            "getwebserviceversion", "getsessionuserid", "setsessionlanguage", "getwebclientpath", "getsysgen",
            "getuserinfo", "getsystemversion", "getdefaultmainform", "getdisableofflinedatadownload",
            "getrtagpairingprofiles", "getreportsbyuserid", "getreportextension", "getreportdefinition",
            "getruntimereport", "getreportoptions", "runreport", "runreportdataset", "getreportoptionlookup",
            "getformoptionlookup", "getformoptionlookupoffline", "getreportprimarylookup", "getlookupofflinesynclist",
            "insertformrecord", "updateformrecord", "deleteformrecord", "getformrecord", "getformnextrecord",
            "getformprevrecord", "validateformcolumndata", "validateformrecord", "getformrecordbinarycontentsize",
            "updateformrecordimagebybase64", "updateformrecordaudiobybase64", "updateformrecordvideobybase64",
            "updateformrecordbinarycontentbybase64", "clearformrecordimage", "clearformrecordaudio",
            "clearformrecordvideo", "clearformrecordbinarycontent", "getfavoritesbyuserid", "savefavorite",
            "updatefavorite", "deletefavorite", "getschedulesbyuserid", "schedulereport", "updateschedule",
            "deleteschedule", "submitreport", "getmessagesbyuserid", "getmessagescountbyuserid", "getmessagebody",
            "getmessagearticles", "updatemessagestatus", "deletemessage", "deleteusermessagesbydays",
            "getarticlesbyuserid", "getarticlescountbyuserid", "getarticle", "getarticledataset",
            "getarticlebyarticlecode", "updatearticlefilestatus", "deletearticle", "getactionnote",
            "getactionoptions", "postaction"));

    private static final Set<Integer> NON_DATA_TYPES = new HashSet<>(Arrays.asList(
            10, 11, 12, 31, 45, 48, 50, 51, 52, 53, 54, 90, 110, 111, 120, 121, 122, 130, 140));

    private final ServerState st;
    private final LocalServer server;

    WebMethods(ServerState st, LocalServer server) {
        this.st = st;
        this.server = server;
    }

    private static ObjectNode obj() {
        return Formats.MAPPER.createObjectNode();
    }

    private static ArrayNode arr() {
        return Formats.MAPPER.createArrayNode();
    }

    // ================================================================ dispatch

    Object call(String method, Params p) {
        String m = method.toLowerCase(Locale.ROOT);
        if (!METHODS.contains(m)) {
            throw new Fault("Unknown web method " + method + ".");
        }
        synchronized (st) {
            return dispatch(m, p);
        }
    }

    private Object dispatch(String m, Params p) {
        switch (m) {
            case "registerdevice":
                return register(p, false);
            case "registerdemodevice":
                return register(p, true);
            case "createdevicesession2":
            case "createdevicesession":
                return createDeviceSession(p);
            case "createusersession":
                return createUserSession(p);
            case "getsessioninfo":
                return sessionInfo(p);
            case "deactivatesession":
                return st.sessions.remove(Formats.nz(p.get("sessionId"))) != null;
            case "getrtagcode": {
                Device d = st.getDevice(p.get("deviceId"));
                return d == null ? 0 : d.rTagCode;
            }
            case "getminimumclientversion":
                return Formats.nz(st.config.minimumClientVersion.get(Formats.upper(Formats.nz(p.get("platform")))));
            case "getservertime":
                return "/Date(" + System.currentTimeMillis() + ")/";
            case "getwebserviceversion":
                return Formats.nz(st.config.webServiceVersion);
            default:
                break;
        }
        Session s = session(p.get("sessionId"));
        User u = st.user(s.userId);
        switch (m) {
            case "getsessionuserid":
                return s.userId;
            case "setsessionlanguage":
                s.language = p.getInt(0, "languageCode", "language");
                return null;
            case "getwebclientpath":
                return server.isSoapWebClientPath() ? server.getBaseUrl() : "";
            case "getsysgen":
                return sysGen(p.soap);
            case "getuserinfo": {
                ObjectNode n = obj();
                n.put("UserID", u.userId);
                n.put("UserName", Formats.nz(u.userName));
                n.put("Email", Formats.nz(u.email));
                n.put("DeviceID", Formats.nz(s.deviceId));
                return n;
            }
            case "getsystemversion":
                return Formats.nz(st.config.systemVersion);
            case "getdefaultmainform":
                return Formats.nz(u.defaultMainForm);
            case "getdisableofflinedatadownload":
                return st.config.disableOfflineDataDownload;
            case "getrtagpairingprofiles":
                return rTagProfiles(s);
            case "getreportsbyuserid":
                return reportList(u, p.soap);
            case "getreportextension":
                return report(u, p.get("reportCode")).extension;
            case "getreportdefinition":
                return definition(report(u, p.get("reportCode")));
            case "getruntimereport":
                return Formats.nz(report(u, p.get("reportCode")).runTimeScript);
            case "getreportoptions":
                return reportOptions(report(u, p.get("reportCode")), p.soap);
            case "runreport":
                return bytes(runReport(report(u, p.get("reportCode")), p.get("reportOption", "reportOptions")));
            case "runreportdataset":
                return asArray(runReport(report(u, p.get("reportCode")), p.get("reportOption", "reportOptions")));
            case "getreportoptionlookup":
                return asArray(optionLookup(report(u, p.get("reportCode")), p.getInt(0, "optionId"),
                        p.getInt(0, "recordCount"), p.get("filter"), null));
            case "getformoptionlookup":
                return asArray(optionLookup(report(u, p.get("reportCode")), p.getInt(0, "optionId"),
                        p.getInt(0, "recordCount"), p.get("filter"), Formats.parseFields(p.get("formData"))));
            case "getformoptionlookupoffline":
                return asArray(optionLookup(report(u, p.get("reportCode")), p.getInt(0, "optionId"), 0, "", null));
            case "getreportprimarylookup":
                return asArray(primaryLookup(report(u, p.get("reportCode")), p.getInt(0, "recordCount"), p.get("filter")));
            case "getlookupofflinesynclist":
                return offlineSyncList(u, p.get("targetReportCodes"));
            case "insertformrecord":
                return saveRecord(u, report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), true);
            case "updateformrecord":
                saveRecord(u, report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), false);
                return null;
            case "deleteformrecord": {
                Report r = report(u, p.get("reportCode"));
                deleteRecord(r, recordFields(r, p.get("reportOptions", "reportOption")));
                return null;
            }
            case "getformrecord":
                return recordJson(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), 0);
            case "getformnextrecord":
                return recordJson(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), 1);
            case "getformprevrecord":
                return recordJson(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), -1);
            case "validateformcolumndata": {
                Report r = report(u, p.get("reportCode"));
                return validate(r, mergedFields(r, p.get("reportOptions", "reportOption")), p.get("columnName"));
            }
            case "validateformrecord": {
                Report r = report(u, p.get("reportCode"));
                String status = Formats.nz(p.get("recordStatus")).trim();
                if (status.equals("3") || status.toLowerCase(Locale.ROOT).startsWith("d")) {
                    return arr();
                }
                return validate(r, mergedFields(r, p.get("reportOptions", "reportOption")), null);
            }
            case "getformrecordbinarycontentsize":
                return fileSize(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), p.get("columnName"));
            case "updateformrecordimagebybase64":
                storeFile(report(u, p.get("reportCode")), p, "image");
                return null;
            case "updateformrecordaudiobybase64":
                storeFile(report(u, p.get("reportCode")), p, "audio");
                return null;
            case "updateformrecordvideobybase64":
                storeFile(report(u, p.get("reportCode")), p, "video");
                return null;
            case "updateformrecordbinarycontentbybase64":
                storeFile(report(u, p.get("reportCode")), p, "binary");
                return null;
            case "clearformrecordimage":
            case "clearformrecordaudio":
            case "clearformrecordvideo":
            case "clearformrecordbinarycontent":
                clearFile(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"), p.get("columnName"));
                return null;
            case "getfavoritesbyuserid":
                return favoriteList(u, p.soap);
            case "savefavorite":
                return saveFavorite(u, p);
            case "updatefavorite":
                return updateFavorite(u, p);
            case "deletefavorite":
                return st.favorites.removeIf(f -> f.userId.equalsIgnoreCase(u.userId)
                        && f.favoriteCode.equalsIgnoreCase(Formats.nz(p.get("favoriteCode"))));
            case "getschedulesbyuserid":
                return scheduleList(u, p.soap);
            case "schedulereport":
                return scheduleReport(u, p);
            case "updateschedule":
                return updateSchedule(u, p);
            case "deleteschedule":
                return st.schedules.removeIf(x -> x.userId.equalsIgnoreCase(u.userId)
                        && x.scheduleCode.equalsIgnoreCase(Formats.nz(p.get("scheduleCode"))));
            case "submitreport":
                return submitReport(u, p);
            case "getmessagesbyuserid":
                return messageList(u, p.soap);
            case "getmessagescountbyuserid": {
                String status = Formats.nz(p.get("status", "fileStatus"));
                return (int) st.messages.stream().filter(x -> x.userId.equalsIgnoreCase(u.userId)
                        && Formats.nz(x.status).equalsIgnoreCase(status)).count();
            }
            case "getmessagebody":
                return Formats.nz(message(u, p.get("messageId")).body);
            case "getmessagearticles":
                return messageArticles(message(u, p.get("messageId")));
            case "updatemessagestatus": {
                Message msg = findMessage(u, p.get("messageId"));
                if (msg == null) {
                    return false;
                }
                msg.status = Formats.nz(p.get("status"));
                return true;
            }
            case "deletemessage":
                return st.messages.removeIf(x -> x.userId.equalsIgnoreCase(u.userId)
                        && x.messageId.equalsIgnoreCase(Formats.nz(p.get("messageId"))));
            case "deleteusermessagesbydays":
                return deleteMessagesByDays(u, p.getInt(0, "days"));
            case "getarticlesbyuserid":
                return articleList(u, p.soap);
            case "getarticlescountbyuserid": {
                String status = Formats.nz(p.get("fileStatus", "status"));
                return (int) st.articles.stream().filter(x -> x.userId.equalsIgnoreCase(u.userId)
                        && Formats.nz(x.fileStatus).equalsIgnoreCase(status)).count();
            }
            case "getarticle":
                return bytes(articleContent(article(u, p.get("articleCode"))));
            case "getarticledataset":
                return asArray(articleContent(article(u, p.get("articleCode"))));
            case "getarticlebyarticlecode": {
                Article a = article(u, p.get("articleCode"));
                List<LinkedHashMap<String, String>> one = new ArrayList<>();
                one.add(articleXmlItem(a));
                return Formats.listXml("RNARTICLE", one);
            }
            case "updatearticlefilestatus": {
                Article a = findArticle(u, p.get("articleCode"));
                if (a == null) {
                    return false;
                }
                a.fileStatus = Formats.nz(p.get("fileStatus", "status"));
                return true;
            }
            case "deletearticle":
                return st.articles.removeIf(x -> x.userId.equalsIgnoreCase(u.userId)
                        && x.articleCode.equalsIgnoreCase(Formats.nz(p.get("articleCode"))));
            case "getactionnote":
                return actionNote(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"));
            case "getactionoptions":
                return actionOptions(report(u, p.get("reportCode")), p.get("reportOptions", "reportOption"));
            case "postaction":
                return postAction(u, report(u, p.get("reportCode")), p);
            default:
                throw new Fault("Unknown web method " + m + ".");
        }
    }

    // ================================================================ devices and sessions

    private Boolean register(Params p, boolean demo) {
        String id = Formats.nz(p.get("deviceId")).trim();
        if (id.isEmpty()) {
            throw new Fault("Device ID is required");
        }
        if (st.getDevice(id) != null) {
            throw new Fault("Device already registered");
        }
        Device d = new Device();
        d.deviceId = id;
        d.deviceName = Formats.nz(p.get("deviceName"));
        d.userId = demo && !Formats.empty(st.config.demoUserId) ? st.config.demoUserId : st.config.defaultUserId;
        d.demo = demo;
        d.rTagCode = 1000 + Math.floorMod(id.toUpperCase(Locale.ROOT).hashCode(), 9000);
        d.registeredAt = ServerState.now();
        st.devices.add(d);
        return Boolean.TRUE;
    }

    private String createDeviceSession(Params p) {
        String id = Formats.nz(p.get("deviceId")).trim();
        Device d = st.getDevice(id);
        if (d == null) {
            throw new Fault("Invalid device: " + id + " is not registered");
        }
        if (st.user(d.userId) == null) {
            throw new Fault("Invalid device: no user is assigned to device " + id);
        }
        d.applicationVersion = p.get("applicationVersion");
        d.deviceToken = p.get("deviceToken");
        d.deviceType = p.get("deviceType");
        return newSession(d.userId, d.deviceId).sessionId;
    }

    private String createUserSession(Params p) {
        User u = st.user(p.get("userId"));
        if (u == null || u.password == null || !u.password.equals(Formats.nz(p.get("password")))) {
            throw new Fault("Invalid user ID or password");
        }
        return newSession(u.userId, null).sessionId;
    }

    private Session newSession(String userId, String deviceId) {
        Session s = new Session();
        s.sessionId = ServerState.newSessionId();
        s.userId = st.user(userId).userId;
        s.deviceId = deviceId;
        s.createdAt = ServerState.now();
        st.sessions.put(s.sessionId, s);
        return s;
    }

    private Object sessionInfo(Params p) {
        Session s = st.sessions.get(Formats.nz(p.get("sessionId")).trim());
        if (!p.soap) {
            return s != null;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("return", s != null);
        reply.put("UserId", s == null ? "" : s.userId);
        reply.put("DeviceId", s == null || s.deviceId == null ? "" : s.deviceId);
        return reply;
    }

    /** The session for an id, or a "Session expired" fault. */
    Session session(String sessionId) {
        Session s = sessionId == null ? null : st.sessions.get(sessionId.trim());
        if (s == null) {
            throw new Fault("Session expired or invalid, please log in again");
        }
        return s;
    }

    private Object sysGen(boolean soap) {
        Map<String, String> g = st.config.sysGen;
        String[][] names = {
                {"companyId", "COMPANY_ID", "CompanyId"}, {"companyName", "COMPANY_NAME", "CompanyName"},
                {"address", "ADDRESS", "Address"}, {"telephoneNo", "TELEPHONE_NO", "TelephoneNo"},
                {"faxNo", "FAX_NO", "FaxNo"}, {"isPasscodeRequested", "IS_PASSCODE_REQUESTED", "IsPasscodeRequested"},
                {"applicationInternetLink", "APPLICATION_INTERNET_LINK", "ApplicationInternetLink"},
                {"validApplicationVersion", "VALID_APPLICATION_VERSION", "ValidApplicationVersion"},
                {"latestApplicationVersion", "LATEST_APPLICATION_VERSION", "LatestApplicationVersion"},
                {"createBy", "CREATE_BY", "CreateBy"}, {"createDate", "CREATE_DATE", "CreateDate"},
                {"lastUpdateBy", "LAST_UPDATE_BY", "LastUpdateBy"}, {"lastUpdateDate", "LAST_UPDATE_DATE", "LastUpdateDate"}};
        if (soap) {
            LinkedHashMap<String, String> rec = new LinkedHashMap<>();
            for (String[] n : names) {
                String v = Formats.nz(g.get(n[0]));
                rec.put(n[1], n[0].endsWith("Date") ? v.replace(' ', 'T') : v);
            }
            List<LinkedHashMap<String, String>> one = new ArrayList<>();
            one.add(rec);
            return Formats.strictXml("SYSGEN", one);
        }
        ObjectNode n = obj();
        for (String[] name : names) {
            if (name[0].equals("isPasscodeRequested")) {
                n.put(name[2], Boolean.parseBoolean(g.get(name[0])));
            } else {
                n.put(name[2], Formats.nz(g.get(name[0])));
            }
        }
        return n;
    }

    private ArrayNode rTagProfiles(Session s) {
        ArrayNode out = arr();
        if (st.config.rTagProfiles != null) {
            for (JsonNode n : st.config.rTagProfiles) {
                ObjectNode copy = n.deepCopy();
                if ("auto".equalsIgnoreCase(Formats.jtext(copy, "serverUrl"))) {
                    copy.put("serverUrl", server.getBaseUrl());
                }
                out.add(copy);
            }
        }
        return out;
    }

    // ================================================================ reports

    private boolean visible(User u, Report r) {
        return u.reports == null || u.reports.isEmpty() || u.reports.stream().anyMatch(c -> c.equalsIgnoreCase(r.code));
    }

    /** The report for a code, or a fault when it does not exist or the user may not use it. */
    Report report(User u, String code) {
        Report r = st.report(code);
        if (u != null && !visible(u, r)) {
            throw new Fault("Access denied: report " + r.code + " is not available to user " + u.userId);
        }
        return r;
    }

    private static String isoT(String stamp) {
        return Formats.nz(stamp).replace(' ', 'T');
    }

    private Object reportList(User u, boolean soap) {
        ArrayNode json = arr();
        List<LinkedHashMap<String, String>> xml = new ArrayList<>();
        for (Report r : st.reports.values()) {
            if (!visible(u, r)) {
                continue;
            }
            if (soap) {
                LinkedHashMap<String, String> x = new LinkedHashMap<>();
                x.put("REPORT_CODE", r.code);
                x.put("DESCRIPTION", r.description);
                x.put("CATEGORY", r.category);
                x.put("FILE_EXTENSION", r.extension);
                x.put("INVISIBLE", r.invisible ? "1" : "0");
                x.put("USER_ID", u.userId);
                x.put("CREATE_BY", r.lastUpdateBy);
                x.put("CREATE_DATE", isoT(r.lastUpdateDate));
                x.put("LAST_UPDATE_BY", r.lastUpdateBy);
                x.put("LAST_UPDATE_DATE", r.lastUpdateDate);
                xml.add(x);
            } else {
                ObjectNode n = json.addObject();
                n.put("ReportCode", r.code);
                n.put("Description", r.description);
                n.put("Category", r.category);
                n.put("FileExtension", r.extension);
                n.put("Invisible", r.invisible);
                n.put("UserId", u.userId);
                n.put("CreateBy", r.lastUpdateBy);
                n.put("CreateDate", r.lastUpdateDate);
                n.put("LastUpdateBy", r.lastUpdateBy);
                n.put("LastUpdateDate", r.lastUpdateDate);
            }
        }
        return soap ? Formats.listXml("RNREPORT", xml) : json;
    }

    /** The definition as Report.fromJson reads it; GRD/CHT reports get one built from their columns. */
    ObjectNode definition(Report r) {
        ObjectNode d;
        if (r.definition != null) {
            d = r.definition.deepCopy();
        } else {
            d = obj();
            boolean chart = "CHT".equalsIgnoreCase(r.extension);
            d.put("SchemaVersion", 2);
            d.put("Type", chart ? 3 : "FRM".equalsIgnoreCase(r.extension) ? 1 : 2);
            d.put("Title", r.description);
            d.put("DatabaseName", "DEMO");
            d.put(chart ? "IsChart" : "IsEnquiry", true);
            d.put("AllowBrowse", true);
            ObjectNode band = d.putObject("Bands").putObject("MAIN");
            band.put("Index", 0);
            band.put("Name", "MAIN");
            ArrayNode cols = band.putArray("Columns");
            int i = 0;
            for (JsonNode c : dataColumns(r)) {
                ObjectNode col = cols.addObject();
                col.put("Index", i);
                col.put("Key", Formats.upper(Formats.jtext(c, "ColumnName")));
                col.put("Label", Formats.nz(Formats.jtext(c, "Caption")));
                col.put("Type", 20);
                col.put("Left", 0);
                col.put("Top", i * 24);
                col.put("Width", 120);
                col.put("Height", 24);
                i++;
            }
        }
        d.put("ReportCode", r.code);
        if (!d.has("ReportOptions")) {
            ArrayNode opts = d.putArray("ReportOptions");
            for (ReportOptionDef o : r.options) {
                ObjectNode n = opts.addObject();
                n.put("OptionId", o.id);
                n.put("OptionKey", o.name);
                n.put("OptionName", o.name);
                n.put("DefaultOperator", Formats.empty(o.operator) ? "ALL" : o.operator);
            }
        }
        return d;
    }

    private List<Option> optionList(Report r) {
        List<Option> list = new ArrayList<>();
        for (ReportOptionDef d : r.options) {
            Option o = new Option();
            o.id = d.id;
            o.name = d.name;
            o.dataType = d.dataType;
            o.length = d.length;
            o.operator = d.operator;
            o.value1 = d.value1;
            o.value2 = d.value2;
            list.add(o);
        }
        return list;
    }

    private Object reportOptions(Report r, boolean soap) {
        List<Option> list = optionList(r);
        if (soap) {
            return Formats.optionsXml(list);
        }
        ArrayNode out = arr();
        for (Option o : list) {
            out.add(Formats.optionJson(o));
        }
        return out;
    }

    /** Option objects of an option XML, for the REST "ReportOptions": {"$values": [...]}. */
    private static ObjectNode optionValues(String optionXml) {
        ArrayNode items = arr();
        for (Option o : Formats.parseOptions(optionXml)) {
            items.add(Formats.optionJson(o));
        }
        return Formats.dollarValues(items);
    }

    // ---------------------------------------------------------------- data sets

    private Report dataSource(Report r) {
        return Formats.empty(r.dataFrom) ? r : st.report(r.dataFrom);
    }

    private ArrayNode dataColumns(Report r) {
        Report src = dataSource(r);
        if ("FRM".equalsIgnoreCase(src.extension) && src.columns == null) {
            return formColumns(src);
        }
        return src.columns == null ? arr() : src.columns;
    }

    private List<JsonNode> dataRows(Report r) {
        Report src = dataSource(r);
        List<JsonNode> rows = new ArrayList<>();
        if ("FRM".equalsIgnoreCase(src.extension) && src.rows == null) {
            ArrayNode cols = formColumns(src);
            for (Map<String, String> rec : st.records.getOrDefault(src.code, new ArrayList<>())) {
                ArrayNode row = arr();
                for (JsonNode c : cols) {
                    row.add(Formats.nz(rec.get(Formats.jtext(c, "ColumnName"))));
                }
                rows.add(row);
            }
        } else if (src.rows != null) {
            src.rows.forEach(rows::add);
        }
        return rows;
    }

    static int colIndex(JsonNode columns, String name) {
        int i = 0;
        for (JsonNode c : columns) {
            if (Formats.nz(Formats.jtext(c, "ColumnName")).equalsIgnoreCase(Formats.nz(name).trim())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    static String cell(JsonNode row, int idx) {
        JsonNode v = idx < 0 ? null : row.get(idx);
        return v == null || v.isNull() ? "" : v.asText();
    }

    private static ObjectNode dataset(ArrayNode columns, List<JsonNode> rows) {
        ObjectNode ds = obj();
        ds.set("Columns", columns.deepCopy());
        ArrayNode out = ds.putArray("Rows");
        rows.forEach(row -> out.add(row.deepCopy()));
        return ds;
    }

    /** Keeps the rows that pass every active option of the option XML. */
    private List<JsonNode> filterByOptions(Report r, ArrayNode columns, List<JsonNode> rows, String optionXml) {
        List<JsonNode> out = new ArrayList<>(rows);
        for (Option o : Formats.parseOptions(optionXml)) {
            if (!o.active()) {
                continue;
            }
            String column = o.name;
            for (ReportOptionDef d : r.options) {
                if ((o.id > 0 && d.id == o.id) || (d.name != null && d.name.equalsIgnoreCase(Formats.nz(o.name)))) {
                    column = Formats.empty(d.column) ? d.name : d.column;
                    break;
                }
            }
            int idx = colIndex(columns, column);
            if (idx >= 0) {
                out.removeIf(row -> !Formats.matches(cell(row, idx), o));
            }
        }
        return out;
    }

    /** Keeps rows with a cell containing the filter text (ignoring case); then applies the row limit. */
    private static List<JsonNode> filterText(List<JsonNode> rows, String filter, int limit) {
        List<JsonNode> out = new ArrayList<>();
        String f = Formats.nz(filter).trim().toLowerCase(Locale.ROOT);
        for (JsonNode row : rows) {
            boolean hit = f.isEmpty();
            for (int i = 0; !hit && i < row.size(); i++) {
                hit = cell(row, i).toLowerCase(Locale.ROOT).contains(f);
            }
            if (hit) {
                out.add(row);
            }
            if (limit > 0 && out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    /** Runs a report: GRD/FRM give a data set, CHT the [settings, data] pair. */
    JsonNode runReport(Report r, String optionXml) {
        ArrayNode columns = dataColumns(r);
        List<JsonNode> rows = filterByOptions(r, columns, dataRows(r), optionXml);
        if ("CHT".equalsIgnoreCase(r.extension)) {
            return chart(r, columns, rows);
        }
        return dataset(columns, rows);
    }

    private ArrayNode chart(Report r, ArrayNode columns, List<JsonNode> rows) {
        ObjectNode spec = r.chart == null ? obj() : r.chart;
        String label = Formats.jtext(spec, "label");
        int labelIdx = Math.max(0, colIndex(columns, label));
        List<Integer> series = new ArrayList<>();
        if (spec.has("series")) {
            for (JsonNode s : spec.get("series")) {
                int idx = colIndex(columns, s.asText());
                if (idx >= 0) {
                    series.add(idx);
                }
            }
        }
        if (series.isEmpty() && columns.size() > 1) {
            series.add(1);
        }
        LinkedHashMap<String, BigDecimal[]> groups = new LinkedHashMap<>();
        for (JsonNode row : rows) {
            BigDecimal[] sums = groups.computeIfAbsent(cell(row, labelIdx), k -> {
                BigDecimal[] z = new BigDecimal[series.size()];
                Arrays.fill(z, BigDecimal.ZERO);
                return z;
            });
            for (int i = 0; i < series.size(); i++) {
                try {
                    sums[i] = sums[i].add(new BigDecimal(cell(row, series.get(i)).trim()));
                } catch (Exception e) {
                    // non-numeric cell adds nothing
                }
            }
        }
        ArrayNode out = arr();
        ObjectNode settings = out.addObject();
        ArrayNode sc = settings.putArray("Columns");
        sc.addObject().put("ColumnName", "NAME");
        sc.addObject().put("ColumnName", "VALUE");
        ArrayNode sr = settings.putArray("Rows");
        sr.addArray().add("CHART_TYPE").add(Formats.nz(Formats.jtext(spec, "type")).isEmpty() ? "BAR" : Formats.jtext(spec, "type"));
        sr.addArray().add("TITLE").add(Formats.empty(Formats.jtext(spec, "title")) ? r.description : Formats.jtext(spec, "title"));
        sr.addArray().add("LEGEND_ALIGN").add(Formats.empty(Formats.jtext(spec, "legend")) ? "right" : Formats.jtext(spec, "legend"));
        sr.addArray().add("LABEL_SERIES").add(caption(columns.get(labelIdx)));
        StringBuilder names = new StringBuilder();
        for (int idx : series) {
            names.append(names.length() > 0 ? "," : "").append(caption(columns.get(idx)));
        }
        sr.addArray().add("DATA_SERIES").add(names.toString());
        ObjectNode data = out.addObject();
        ArrayNode dc = data.putArray("Columns");
        dc.add(columns.get(labelIdx).deepCopy());
        series.forEach(idx -> dc.add(columns.get(idx).deepCopy()));
        ArrayNode dr = data.putArray("Rows");
        groups.forEach((k, sums) -> {
            ArrayNode row = dr.addArray().add(k);
            for (BigDecimal v : sums) {
                row.add(v);
            }
        });
        return out;
    }

    private static String caption(JsonNode column) {
        String c = Formats.jtext(column, "Caption");
        return Formats.empty(c) ? Formats.jtext(column, "ColumnName") : c;
    }

    static byte[] bytes(JsonNode node) {
        return node.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static ArrayNode asArray(JsonNode node) {
        if (node.isArray()) {
            return (ArrayNode) node;
        }
        ArrayNode a = arr();
        a.add(node);
        return a;
    }

    // ---------------------------------------------------------------- lookups

    /** Primary lookup: the form's records (or the grid's rows), filtered by text, limited. */
    ObjectNode primaryLookup(Report r, int recordCount, String filter) {
        ArrayNode columns = dataColumns(r);
        return dataset(columns, filterText(dataRows(r), filter, recordCount));
    }

    /**
     * Option lookup: the report's lookup data for the option (or the distinct values of the
     * option's column), narrowed by the lookup's conditional filters against the record fields,
     * by the filter text and by the row limit (recordCount <= 0 = all).
     */
    ObjectNode optionLookup(Report r, int optionId, int recordCount, String filter, Map<String, String> formFields) {
        ArrayNode columns;
        List<JsonNode> rows = new ArrayList<>();
        JsonNode source = lookupData(r, optionId);
        if (source != null && source.has("fromReport")) {
            Report other = st.report(source.get("fromReport").asText());
            columns = dataColumns(other);
            rows = dataRows(other);
        } else if (source != null) {
            columns = (ArrayNode) source.get("Columns");
            source.get("Rows").forEach(rows::add);
        } else {
            ReportOptionDef def = null;
            for (ReportOptionDef d : r.options) {
                if (d.id == optionId) {
                    def = d;
                }
            }
            if (def == null) {
                throw new Fault("Report " + r.code + " has no lookup for option " + optionId);
            }
            String colName = Formats.empty(def.column) ? def.name : def.column;
            ArrayNode all = dataColumns(r);
            int idx = colIndex(all, colName);
            columns = arr();
            ObjectNode c = columns.addObject();
            c.put("ColumnName", Formats.upper(colName));
            c.put("Caption", def.name);
            c.put("DataType", idx >= 0 ? Formats.nz(Formats.jtext(all.get(idx), "DataType")) : "String");
            Set<String> seen = new HashSet<>();
            List<String> values = new ArrayList<>();
            for (JsonNode row : dataRows(r)) {
                String v = cell(row, idx);
                if (!v.isEmpty() && seen.add(v.toLowerCase(Locale.ROOT))) {
                    values.add(v);
                }
            }
            values.sort((a, b) -> Formats.compare(a, b));
            for (String v : values) {
                rows.add(arr().add(v));
            }
        }
        if (formFields != null && !formFields.isEmpty()) {
            for (JsonNode cond : conditionalFilters(r, optionId)) {
                int idx = colIndex(columns, Formats.jtext(cond, "FilterColumnName"));
                String value = formFields.get(Formats.upper(Formats.jtext(cond, "ValueColumnName")));
                if (idx >= 0 && value != null) {
                    Option o = new Option();
                    o.operator = Formats.empty(Formats.jtext(cond, "Operator")) ? "=" : Formats.jtext(cond, "Operator");
                    o.value1 = value;
                    rows.removeIf(row -> !Formats.matches(cell(row, idx), o));
                }
            }
        }
        return dataset(columns, filterText(rows, filter, recordCount));
    }

    /**
     * The report's lookup data for an option id; a sub-detail lookup may keep its data with the
     * parent or the child form, so those related forms are searched next.
     */
    private JsonNode lookupData(Report r, int optionId) {
        String key = String.valueOf(optionId);
        if (r.lookups != null && r.lookups.has(key)) {
            return r.lookups.get(key);
        }
        for (Report other : st.reports.values()) {
            if (other == r || other.lookups == null || !other.lookups.has(key)) {
                continue;
            }
            if (refersTo(r, other.code) || refersTo(other, r.code)) {
                return other.lookups.get(key);
            }
        }
        return null;
    }

    private static boolean refersTo(Report r, String code) {
        if (r.definition == null) {
            return false;
        }
        for (JsonNode band : r.definition.path("Bands")) {
            if (code.equalsIgnoreCase(Formats.nz(Formats.jtext(band, "SubDetailReportCode")))) {
                return true;
            }
        }
        return false;
    }

    /** Every column of the definition's bands (band name, column node), ordered by band and index. */
    private List<Map.Entry<JsonNode, JsonNode>> allColumns(Report r) {
        List<Map.Entry<JsonNode, JsonNode>> out = new ArrayList<>();
        if (r.definition == null || !r.definition.has("Bands")) {
            return out;
        }
        List<JsonNode> bands = new ArrayList<>();
        r.definition.get("Bands").forEach(bands::add);
        bands.sort(Comparator.comparingInt(b -> b.path("Index").asInt(0)));
        for (JsonNode band : bands) {
            List<JsonNode> cols = new ArrayList<>();
            band.path("Columns").forEach(cols::add);
            cols.sort(Comparator.comparingInt(c -> c.path("Index").asInt(0)));
            for (JsonNode c : cols) {
                out.add(Map.entry(band, c));
            }
        }
        return out;
    }

    /** The conditional filters of the lookups with this option id, in the form and its related forms. */
    private List<JsonNode> conditionalFilters(Report r, int optionId) {
        List<JsonNode> out = new ArrayList<>();
        List<Map.Entry<JsonNode, JsonNode>> columns = allColumns(r);
        for (Report other : st.reports.values()) {
            if (other != r && (refersTo(r, other.code) || refersTo(other, r.code))) {
                columns.addAll(allColumns(other));
            }
        }
        for (Map.Entry<JsonNode, JsonNode> e : columns) {
            List<JsonNode> lookups = new ArrayList<>();
            JsonNode lookup = e.getValue().get("Lookup");
            if (lookup != null) {
                lookups.add(lookup);
                lookup.path("SubDetailLookups").forEach(lookups::add);
            }
            for (JsonNode l : lookups) {
                if (l.path("OptionID").asInt(0) == optionId) {
                    l.path("ConditionalFilters").forEach(out::add);
                }
            }
        }
        return out;
    }

    /** reportCode -> parent option id -> child report code -> child option ids. */
    private ObjectNode offlineSyncList(User u, String codes) {
        ObjectNode result = obj();
        for (String code : Formats.nz(codes).split("\\|")) {
            Report r = st.reports.get(Formats.upper(code));
            if (Formats.empty(code) || r == null || !visible(u, r)) {
                continue;
            }
            ObjectNode perOption = result.putObject(r.code);
            for (Map.Entry<JsonNode, JsonNode> e : allColumns(r)) {
                JsonNode lookup = e.getValue().get("Lookup");
                if (lookup == null || lookup.path("OptionID").asInt(0) <= 0) {
                    continue;
                }
                for (JsonNode sub : lookup.path("SubDetailLookups")) {
                    int childOption = sub.path("OptionID").asInt(0);
                    if (childOption <= 0) {
                        continue;
                    }
                    String childCode = r.code;
                    for (JsonNode ref : sub.path("LookupReferences")) {
                        JsonNode band = bandNamed(r, Formats.jtext(ref, "TargetBandName"));
                        if (band != null && !Formats.empty(Formats.jtext(band, "SubDetailReportCode"))) {
                            childCode = Formats.upper(Formats.jtext(band, "SubDetailReportCode"));
                        }
                    }
                    String parentKey = String.valueOf(lookup.path("OptionID").asInt());
                    ObjectNode children = perOption.has(parentKey) ? (ObjectNode) perOption.get(parentKey) : perOption.putObject(parentKey);
                    ArrayNode ids = children.has(childCode) ? (ArrayNode) children.get(childCode) : children.putArray(childCode);
                    ids.add(childOption);
                }
            }
        }
        return result;
    }

    private JsonNode bandNamed(Report r, String name) {
        if (r.definition == null || name == null) {
            return null;
        }
        for (JsonNode band : r.definition.path("Bands")) {
            if (name.equalsIgnoreCase(Formats.jtext(band, "Name"))) {
                return band;
            }
        }
        return null;
    }

    // ================================================================ form records

    /** Data columns of the entry form's record (non sub-detail bands, no labels or buttons). */
    private List<JsonNode> recordColumns(Report r) {
        List<JsonNode> out = new ArrayList<>();
        for (Map.Entry<JsonNode, JsonNode> e : allColumns(r)) {
            JsonNode band = e.getKey();
            JsonNode c = e.getValue();
            if (band.path("IsSubDetailBand").asBoolean(false) || NON_DATA_TYPES.contains(c.path("Type").asInt(0))
                    || Formats.empty(Formats.jtext(c, "Key"))) {
                continue;
            }
            out.add(c);
        }
        return out;
    }

    private JsonNode column(Report r, String key) {
        for (Map.Entry<JsonNode, JsonNode> e : allColumns(r)) {
            if (Formats.nz(Formats.jtext(e.getValue(), "Key")).equalsIgnoreCase(Formats.nz(key).trim())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Data-set columns for an entry form's records. */
    private ArrayNode formColumns(Report r) {
        ArrayNode cols = arr();
        for (JsonNode c : recordColumns(r)) {
            ObjectNode n = cols.addObject();
            int type = c.path("Type").asInt(0);
            n.put("ColumnName", Formats.upper(Formats.jtext(c, "Key")));
            String label = Formats.nz(Formats.jtext(c, "Label"));
            n.put("Caption", label.startsWith("@") ? translate(r, label.substring(1)) : label);
            n.put("DataType", type == 22 || type == 36 ? "Decimal" : type == 35 ? "Int32"
                    : type == 26 || type == 32 || type == 33 ? "DateTime" : type == 28 ? "Boolean" : "String");
            n.put("DisplayType", type);
        }
        return cols;
    }

    private String translate(Report r, String key) {
        if (r.definition == null) {
            return key;
        }
        for (JsonNode lang : r.definition.path("Languages")) {
            if ("0".equals(Formats.jtext(lang, "LanguageCode")) && lang.path("Data").has(key)) {
                return lang.path("Data").get(key).asText();
            }
        }
        return key;
    }

    private List<String> primaryKeys(Report r) {
        List<String> keys = new ArrayList<>();
        if (r.definition != null) {
            r.definition.path("PrimaryKeys").forEach(k -> keys.add(Formats.upper(k.asText())));
        }
        if (keys.isEmpty()) {
            List<JsonNode> cols = recordColumns(r);
            if (!cols.isEmpty()) {
                keys.add(Formats.upper(Formats.jtext(cols.get(0), "Key")));
            }
        }
        return keys;
    }

    /** The payload's values for the form's columns ("FIELD_" prefixes removed), keys upper-case. */
    private LinkedHashMap<String, String> recordFields(Report r, String payload) {
        return recordFields(r, Formats.parseFields(payload));
    }

    private LinkedHashMap<String, String> recordFields(Report r, Map<String, String> parsed) {
        Set<String> known = new HashSet<>();
        recordColumns(r).forEach(c -> known.add(Formats.upper(Formats.jtext(c, "Key"))));
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        parsed.forEach((k, v) -> {
            String key = k.startsWith("FIELD_") && !known.contains(k) ? k.substring(6) : k;
            if (known.isEmpty() || known.contains(key)) {
                out.put(key, v == null ? "" : v);
            }
        });
        return out;
    }

    private LinkedHashMap<String, String> keysOf(Report r, Map<String, String> fields) {
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        for (String k : primaryKeys(r)) {
            String v = fields.get(k);
            if (Formats.empty(v)) {
                throw new Fault("Primary key " + k + " of report " + r.code + " is missing");
            }
            keys.put(k, v.trim());
        }
        return keys;
    }

    private List<LinkedHashMap<String, String>> recordsOf(Report r) {
        return st.records.computeIfAbsent(r.code, k -> new ArrayList<>());
    }

    private static boolean sameKeys(Map<String, String> rec, Map<String, String> keys) {
        for (Map.Entry<String, String> k : keys.entrySet()) {
            if (Formats.compare(Formats.nz(rec.get(k.getKey())), k.getValue()) != 0) {
                return false;
            }
        }
        return true;
    }

    private LinkedHashMap<String, String> find(Report r, Map<String, String> keys) {
        for (LinkedHashMap<String, String> rec : recordsOf(r)) {
            if (sameKeys(rec, keys)) {
                return rec;
            }
        }
        return null;
    }

    private static String recordKey(Report r, Map<String, String> keys) {
        StringBuilder sb = new StringBuilder(r.code).append('|');
        keys.forEach((k, v) -> sb.append(k).append('=').append(v).append(';'));
        return sb.toString();
    }

    /**
     * Inserts or updates the payload's record, then applies each of its sub-detail records by its
     * ACTION to the band's sub-detail report, the band's keys filled from the stored record.
     */
    private ObjectNode saveRecord(User u, Report r, String payload, boolean insert) {
        LinkedHashMap<String, String> fields = recordFields(r, payload);
        ObjectNode out = null;
        List<Formats.Detail> details = Formats.details(payload);
        // as one transaction: a refused Insert/Update row stores nothing, the record included
        for (Formats.Detail d : details) {
            for (JsonNode band : r.definition.path("Bands")) {
                Report child = detailReport(r, band, d);
                if (child != null && (d.action.equals("Insert") || d.action.equals("Update"))) {
                    enforce(child, recordFields(child, d.fields));
                }
            }
        }
        if (insert) {
            out = insertRecord(u, r, fields);
        } else {
            updateRecord(u, r, fields);
        }
        LinkedHashMap<String, String> parent = find(r, keysOf(r, fields));
        for (Formats.Detail d : details) {
            for (JsonNode band : r.definition.path("Bands")) {
                Report child = detailReport(r, band, d);
                if (child == null) {
                    continue;
                }
                LinkedHashMap<String, String> row = recordFields(child, d.fields);
                band.path("SubDetailKeys").forEach(k -> row.put(Formats.upper(k.asText()), parent.get(Formats.upper(k.asText()))));
                if (d.action.equals("Insert")) {
                    insertRecord(u, child, row);
                } else if (d.action.equals("Update")) {
                    updateRecord(u, child, row);
                } else if (d.action.equals("Delete")) {
                    deleteRecord(child, row);
                }
            }
        }
        return out;
    }

    /** The band's sub-detail report when the detail row belongs to that band, else null. */
    private Report detailReport(Report r, JsonNode band, Formats.Detail d) {
        Report child = st.reports.get(Formats.upper(Formats.jtext(band, "SubDetailReportCode")));
        return child == null || child == r || !d.band.equalsIgnoreCase(Formats.jtext(band, "Name")) ? null : child;
    }

    private ObjectNode insertRecord(User u, Report r, LinkedHashMap<String, String> fields) {
        requireForm(r);
        List<String> pks = primaryKeys(r);
        for (String pk : pks) {
            JsonNode col = column(r, pk);
            String system = col == null ? "" : Formats.nz(Formats.jtext(col, "DefaultValueSystemField"));
            boolean auto = system.equalsIgnoreCase(":AUTONO") || system.equalsIgnoreCase(":AUTORESETNO");
            String v = Formats.nz(fields.get(pk)).trim();
            if (v.isEmpty() || (auto && (v.equals("0") || v.startsWith(":")))) {
                int max = 0;
                for (Map<String, String> rec : recordsOf(r)) {
                    boolean sameParent = true;
                    if (system.equalsIgnoreCase(":AUTORESETNO")) {
                        for (String other : pks) {
                            if (!other.equals(pk) && Formats.compare(Formats.nz(rec.get(other)), Formats.nz(fields.get(other))) != 0) {
                                sameParent = false;
                            }
                        }
                    }
                    if (sameParent) {
                        max = Math.max(max, Formats.toInt(rec.get(pk), 0));
                    }
                }
                fields.put(pk, String.valueOf(max + 1));
            }
        }
        LinkedHashMap<String, String> keys = keysOf(r, fields);
        if (find(r, keys) != null) {
            throw new Fault("Record already exists: " + keys);
        }
        enforce(r, fields);
        LinkedHashMap<String, String> rec = new LinkedHashMap<>();
        for (JsonNode c : recordColumns(r)) {
            String key = Formats.upper(Formats.jtext(c, "Key"));
            String v = fields.containsKey(key) ? fields.get(key) : Formats.nz(Formats.jtext(c, "DefaultValue"));
            String system = Formats.nz(Formats.jtext(c, "DefaultValueSystemField"));
            if (Formats.empty(v) && system.equalsIgnoreCase("%SYSUSERID%")) {
                v = u.userId;
            } else if (Formats.empty(v) && system.toUpperCase(Locale.ROOT).contains("DATETIME%")) {
                v = ServerState.now();
            }
            rec.put(key, v);
        }
        fields.forEach(rec::putIfAbsent);
        recordsOf(r).add(rec);
        ObjectNode out = obj();
        keys.forEach(out::put);
        return out;
    }

    private void updateRecord(User u, Report r, LinkedHashMap<String, String> fields) {
        requireForm(r);
        LinkedHashMap<String, String> rec = find(r, keysOf(r, fields));
        if (rec == null) {
            throw new Fault("Record not found: " + keysOf(r, fields));
        }
        LinkedHashMap<String, String> merged = new LinkedHashMap<>(rec);
        merged.putAll(fields);
        enforce(r, merged);
        for (JsonNode c : recordColumns(r)) {
            String key = Formats.upper(Formats.jtext(c, "Key"));
            if (Formats.nz(Formats.jtext(c, "DefaultValueSystemField")).equalsIgnoreCase("%SYSLASTDATETIME%")) {
                merged.put(key, ServerState.now());
            }
        }
        rec.putAll(merged);
    }

    private void deleteRecord(Report r, LinkedHashMap<String, String> fields) {
        requireForm(r);
        LinkedHashMap<String, String> keys = keysOf(r, fields);
        LinkedHashMap<String, String> rec = find(r, keys);
        if (rec == null) {
            throw new Fault("Record not found: " + keys);
        }
        recordsOf(r).remove(rec);
        String prefix = recordKey(r, keys);
        st.files.keySet().removeIf(k -> k.startsWith(prefix));
        // the sub-detail records of this record go with it
        for (JsonNode band : r.definition.path("Bands")) {
            Report child = st.reports.get(Formats.upper(Formats.jtext(band, "SubDetailReportCode")));
            if (child == null || child == r || !band.has("SubDetailKeys")) {
                continue;
            }
            recordsOf(child).removeIf(c -> {
                for (JsonNode k : band.get("SubDetailKeys")) {
                    String key = Formats.upper(k.asText());
                    if (Formats.compare(Formats.nz(c.get(key)), Formats.nz(rec.get(key))) != 0) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /** direction 0 = the record with these keys, 1 = the next one, -1 = the previous one (by key order). */
    private ObjectNode recordJson(Report r, String payload, int direction) {
        requireForm(r);
        LinkedHashMap<String, String> fields = recordFields(r, payload);
        List<String> pks = primaryKeys(r);
        boolean hasKeys = pks.stream().allMatch(k -> !Formats.empty(fields.get(k)));
        LinkedHashMap<String, String> hit = null;
        if (direction == 0) {
            hit = hasKeys ? find(r, keysOf(r, fields)) : null;
        } else {
            List<LinkedHashMap<String, String>> sorted = new ArrayList<>(recordsOf(r));
            Comparator<Map<String, String>> byKeys = (a, b) -> {
                for (String k : pks) {
                    int c = Formats.compare(Formats.nz(a.get(k)), Formats.nz(b.get(k)));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            };
            sorted.sort(byKeys);
            if (direction < 0) {
                java.util.Collections.reverse(sorted);
            }
            for (LinkedHashMap<String, String> rec : sorted) {
                int c = hasKeys ? byKeys.compare(rec, fields) : 0;
                if (!hasKeys || (direction > 0 ? c > 0 : c < 0)) {
                    hit = rec;
                    break;
                }
            }
        }
        if (hit == null) {
            return null;
        }
        ObjectNode out = obj();
        hit.forEach(out::put);
        // the sub-detail records of this record go with it: an array under each sub-detail band's name
        for (JsonNode band : r.definition.path("Bands")) {
            Report child = st.reports.get(Formats.upper(Formats.jtext(band, "SubDetailReportCode")));
            if (child == null || child == r || !band.has("SubDetailKeys")) {
                continue;
            }
            ArrayNode rows = out.putArray(Formats.jtext(band, "Name"));
            for (LinkedHashMap<String, String> c : recordsOf(child)) {
                boolean match = true;
                for (JsonNode k : band.get("SubDetailKeys")) {
                    String key = Formats.upper(k.asText());
                    match &= Formats.compare(Formats.nz(c.get(key)), Formats.nz(hit.get(key))) == 0;
                }
                if (match) {
                    c.forEach(rows.addObject()::put);
                }
            }
        }
        return out;
    }

    private static void requireForm(Report r) {
        if (!"FRM".equalsIgnoreCase(r.extension)) {
            throw new Fault("Report " + r.code + " is not an entry form");
        }
    }

    /** The payload's fields laid over the stored record with the same keys (if any). */
    private LinkedHashMap<String, String> mergedFields(Report r, String payload) {
        LinkedHashMap<String, String> fields = recordFields(r, payload);
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        try {
            LinkedHashMap<String, String> rec = find(r, keysOf(r, fields));
            if (rec != null) {
                merged.putAll(rec);
            }
        } catch (Fault noKeys) {
            // a new record: only the payload counts
        }
        merged.putAll(fields);
        return merged;
    }

    /** Applies the report's field rules; returns [{ErrorCode, ErrorText}] (empty when all pass). */
    private ArrayNode validate(Report r, Map<String, String> fields, String onlyColumn) {
        ArrayNode errors = arr();
        if (r.validations == null) {
            return errors;
        }
        for (JsonNode rule : r.validations) {
            String col = Formats.upper(Formats.jtext(rule, "column"));
            if (onlyColumn != null && !col.equalsIgnoreCase(onlyColumn.trim())) {
                continue;
            }
            String v = Formats.nz(fields.get(col)).trim();
            boolean bad = false;
            if (rule.path("required").asBoolean(false) && v.isEmpty()) {
                bad = true;
            }
            if (!v.isEmpty() && rule.has("min") && Formats.compare(v, rule.get("min").asText()) < 0) {
                bad = true;
            }
            if (!v.isEmpty() && rule.has("max") && Formats.compare(v, rule.get("max").asText()) > 0) {
                bad = true;
            }
            if (rule.has("maxLength") && v.length() > rule.get("maxLength").asInt()) {
                bad = true;
            }
            if (!v.isEmpty() && rule.has("lookupOption")) {
                ObjectNode ds = optionLookup(r, rule.get("lookupOption").asInt(), 0, "", null);
                boolean found = false;
                for (JsonNode row : ds.get("Rows")) {
                    found |= cell(row, 0).equalsIgnoreCase(v);
                }
                bad |= !found;
            }
            if (bad) {
                ObjectNode e = errors.addObject();
                e.put("ErrorCode", rule.path("errorCode").asInt(-1));
                e.put("ErrorText", Formats.nz(Formats.jtext(rule, "errorText")).isEmpty()
                        ? col + " is not valid" : Formats.jtext(rule, "errorText"));
            }
        }
        return errors;
    }

    /** Inserts and updates are refused when a rule with a negative code fails. */
    private void enforce(Report r, Map<String, String> fields) {
        for (JsonNode e : validate(r, fields, null)) {
            if (e.get("ErrorCode").asInt() < 0) {
                throw new Fault(e.get("ErrorText").asText());
            }
        }
    }

    // ---------------------------------------------------------------- files in records

    private String fileKey(Report r, String payload, String column) {
        JsonNode col = column(r, column);
        if (col == null) {
            throw new Fault("Column " + column + " does not exist in report " + r.code);
        }
        return recordKey(r, keysOf(r, recordFields(r, payload))) + Formats.upper(column);
    }

    private void storeFile(Report r, Params p, String kind) {
        requireForm(r);
        String payload = p.get("reportOptions", "reportOption");
        LinkedHashMap<String, String> keys = keysOf(r, recordFields(r, payload));
        LinkedHashMap<String, String> rec = find(r, keys);
        if (rec == null) {
            throw new Fault("Record not found: " + keys);
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(Formats.nz(p.get("fileBase64")));
        } catch (IllegalArgumentException e) {
            throw new Fault("The file content is not valid Base64");
        }
        String column = Formats.upper(p.get("columnName"));
        StoredFile f = new StoredFile();
        f.reportCode = r.code;
        f.recordKey = recordKey(r, keys);
        f.column = column;
        f.kind = kind;
        f.data = data;
        int[] size = Formats.imageSize(data);
        String ext = kind.equals("audio") ? ".m4a" : kind.equals("video") ? ".mp4"
                : size != null && (data[0] & 0xFF) == 0x89 ? ".png" : size != null ? ".jpg" : ".bin";
        f.fileName = !Formats.empty(p.get("fileName")) ? p.get("fileName").trim() : column.toLowerCase(Locale.ROOT) + ext;
        st.files.put(fileKey(r, payload, column), f);
        JsonNode col = column(r, column);
        String nameColumn = Formats.jtext(col, "FileNameColumn");
        if (kind.equals("binary") && !Formats.empty(nameColumn)) {
            rec.put(Formats.upper(nameColumn), f.fileName);
        }
    }

    private int fileSize(Report r, String payload, String column) {
        try {
            StoredFile f = st.files.get(fileKey(r, payload, column));
            return f == null ? 0 : f.data.length;
        } catch (Fault noKeys) {
            return 0;
        }
    }

    private void clearFile(Report r, String payload, String column) {
        st.files.remove(fileKey(r, payload, column));
    }

    /** The stored file for RForm_File.ashx (FIELD_<key>=value pairs), or null. */
    StoredFile file(String reportCode, Map<String, String> fieldParams, String column) {
        synchronized (st) {
            Report r = st.reports.get(Formats.upper(reportCode));
            if (r == null) {
                return null;
            }
            LinkedHashMap<String, String> keys = new LinkedHashMap<>();
            for (String k : primaryKeys(r)) {
                String v = fieldParams.get(k);
                if (v == null) {
                    return null;
                }
                keys.put(k, v.trim());
            }
            return st.files.get(recordKey(r, keys) + Formats.upper(column));
        }
    }

    /** True when the column is a logo (type 48) or an image button of the report's form. */
    boolean hasImageColumn(String reportCode, String column) {
        synchronized (st) {
            Report r = st.reports.get(Formats.upper(reportCode));
            JsonNode c = r == null ? null : column(r, column);
            if (c == null) {
                return false;
            }
            int type = c.path("Type").asInt(0);
            return type == 48 || (type == 140 && c.path("IsImageButton").asBoolean(false)) || type == 47;
        }
    }

    // ================================================================ favourites, schedules

    private Report optionalReport(User u, String code) {
        return Formats.empty(code) ? null : report(u, code);
    }

    private Object favoriteList(User u, boolean soap) {
        ArrayNode json = arr();
        List<LinkedHashMap<String, String>> xml = new ArrayList<>();
        for (Favorite f : st.favorites) {
            if (!f.userId.equalsIgnoreCase(u.userId)) {
                continue;
            }
            Report r = st.reports.get(Formats.upper(f.reportCode));
            if (soap) {
                LinkedHashMap<String, String> x = new LinkedHashMap<>();
                x.put("FAVORITE_CODE", f.favoriteCode);
                x.put("DESCRIPTION", f.description);
                x.put("REPORT_CODE", f.reportCode);
                x.put("REPORT_DESCRIPTION", r == null ? "" : r.description);
                x.put("REPORT_OPTIONS", f.reportOptions);
                x.put("FILE_EXTENSION", r == null ? "" : r.extension);
                x.put("INVISIBLE", r != null && r.invisible ? "1" : "0");
                common(x, f.userId, f.createDate, f.lastUpdateDate);
                xml.add(x);
            } else {
                ObjectNode n = json.addObject();
                n.put("FavoriteCode", f.favoriteCode);
                n.put("Description", f.description);
                n.put("ReportCode", f.reportCode);
                n.put("ReportDescription", r == null ? "" : r.description);
                n.put("Category", r == null ? "" : r.category);
                n.put("FileExtension", r == null ? "" : r.extension);
                n.put("Invisible", r != null && r.invisible);
                commonJson(n, f.userId, f.createDate, f.lastUpdateDate);
                n.set("ReportOptions", optionValues(f.reportOptions));
            }
        }
        return soap ? Formats.listXml("RNFAVORITE", xml) : json;
    }

    private static void common(Map<String, String> x, String userId, String created, String updated) {
        x.put("USER_ID", userId);
        x.put("CREATE_BY", userId);
        x.put("CREATE_DATE", isoT(created));
        x.put("LAST_UPDATE_BY", userId);
        x.put("LAST_UPDATE_DATE", Formats.empty(updated) ? created : updated);
    }

    private static void commonJson(ObjectNode n, String userId, String created, String updated) {
        n.put("UserId", userId);
        n.put("CreateBy", userId);
        n.put("CreateDate", created);
        n.put("LastUpdateBy", userId);
        n.put("LastUpdateDate", Formats.empty(updated) ? created : updated);
    }

    private Boolean saveFavorite(User u, Params p) {
        Report r = report(u, p.get("reportCode"));
        Favorite f = new Favorite();
        List<String> codes = new ArrayList<>();
        st.favorites.forEach(x -> codes.add(x.favoriteCode));
        f.favoriteCode = st.nextCode("FAV", codes);
        f.userId = u.userId;
        f.description = Formats.empty(p.get("description")) ? r.description : p.get("description");
        f.reportCode = r.code;
        f.reportOptions = Formats.nz(p.get("reportOption", "reportOptions"));
        f.createDate = ServerState.now();
        f.lastUpdateDate = f.createDate;
        st.favorites.add(f);
        return true;
    }

    private Boolean updateFavorite(User u, Params p) {
        String code = Formats.nz(p.get("favoriteCode"));
        for (Favorite f : st.favorites) {
            if (f.userId.equalsIgnoreCase(u.userId) && f.favoriteCode.equalsIgnoreCase(code)) {
                Report r = optionalReport(u, p.get("reportCode"));
                if (p.get("description") != null) {
                    f.description = p.get("description");
                }
                if (r != null) {
                    f.reportCode = r.code;
                }
                if (p.get("reportOption", "reportOptions") != null) {
                    f.reportOptions = p.get("reportOption", "reportOptions");
                }
                f.lastUpdateDate = ServerState.now();
                return true;
            }
        }
        return false;
    }

    private Object scheduleList(User u, boolean soap) {
        ArrayNode json = arr();
        List<LinkedHashMap<String, String>> xml = new ArrayList<>();
        for (Schedule s : st.schedules) {
            if (!s.userId.equalsIgnoreCase(u.userId)) {
                continue;
            }
            Report r = st.reports.get(Formats.upper(s.reportCode));
            if (soap) {
                LinkedHashMap<String, String> x = new LinkedHashMap<>();
                x.put("SCHEDULE_CODE", s.scheduleCode);
                x.put("DESCRIPTION", s.description);
                x.put("OPTIONS", s.options);
                x.put("REPORT_DESCRIPTION", r == null ? "" : r.description);
                x.put("REPORT_CODE", s.reportCode);
                x.put("STATUS", s.status);
                x.put("REPORT_OPTIONS", s.reportOptions);
                x.put("FILE_EXTENSION", r == null ? "" : r.extension);
                common(x, s.userId, s.createDate, s.lastUpdateDate);
                xml.add(x);
            } else {
                ObjectNode n = json.addObject();
                n.put("ScheduleCode", s.scheduleCode);
                n.put("Description", s.description);
                n.put("Status", s.status);
                n.put("ReportCode", s.reportCode);
                n.put("ReportDescription", r == null ? "" : r.description);
                n.put("Category", r == null ? "" : r.category);
                n.put("FileExtension", r == null ? "" : r.extension);
                commonJson(n, s.userId, s.createDate, s.lastUpdateDate);
                n.set("Options", Formats.dollarValues(scheduleOptionValues(s.options)));
                n.set("ReportOptions", optionValues(s.reportOptions));
            }
        }
        return soap ? Formats.listXml("RNSCHEDULE", xml) : json;
    }

    /** [{OptionName, OptionValue}] from the schedule XML (SCHEDULEOPTION elements). */
    private static ArrayNode scheduleOptionValues(String scheduleXml) {
        ArrayNode out = arr();
        if (Formats.empty(scheduleXml)) {
            return out;
        }
        try {
            for (org.w3c.dom.Element e : Formats.elementsNamed(Formats.parseXml(scheduleXml), "SCHEDULEOPTION")) {
                ObjectNode n = out.addObject();
                n.put("OptionName", Formats.nz(Formats.childText(e, "OPTION_NAME")).trim());
                n.put("OptionValue", Formats.nz(Formats.childText(e, "OPTION_VALUE")).trim());
            }
        } catch (Exception e) {
            // unreadable schedule XML: no options
        }
        return out;
    }

    private Boolean scheduleReport(User u, Params p) {
        Report r = report(u, p.get("reportCode"));
        Schedule s = new Schedule();
        List<String> codes = new ArrayList<>();
        st.schedules.forEach(x -> codes.add(x.scheduleCode));
        s.scheduleCode = st.nextCode("SCH", codes);
        s.userId = u.userId;
        s.description = Formats.empty(p.get("description")) ? r.description : p.get("description");
        s.options = Formats.nz(p.get("scheduleOption", "options"));
        s.status = Formats.empty(p.get("scheduleStatus", "status")) ? "R" : p.get("scheduleStatus", "status");
        s.reportCode = r.code;
        s.reportOptions = Formats.nz(p.get("reportOption", "reportOptions"));
        s.createDate = ServerState.now();
        s.lastUpdateDate = s.createDate;
        st.schedules.add(s);
        return true;
    }

    private Boolean updateSchedule(User u, Params p) {
        String code = Formats.nz(p.get("scheduleCode"));
        for (Schedule s : st.schedules) {
            if (s.userId.equalsIgnoreCase(u.userId) && s.scheduleCode.equalsIgnoreCase(code)) {
                Report r = optionalReport(u, p.get("reportCode"));
                String description = p.get("description", "scheduleDescription");
                if (description != null) {
                    s.description = description;
                }
                if (p.get("scheduleOption", "scheduleOptions", "options") != null) {
                    s.options = p.get("scheduleOption", "scheduleOptions", "options");
                }
                if (!Formats.empty(p.get("scheduleStatus", "status"))) {
                    s.status = p.get("scheduleStatus", "status");
                }
                if (r != null) {
                    s.reportCode = r.code;
                }
                if (p.get("reportOption", "reportOptions") != null) {
                    s.reportOptions = p.get("reportOption", "reportOptions");
                }
                s.lastUpdateDate = ServerState.now();
                return true;
            }
        }
        return false;
    }

    /** Runs the report now: the output becomes a new article, announced by a new message. */
    private Boolean submitReport(User u, Params p) {
        Report r = report(u, p.get("reportCode"));
        String options = Formats.nz(p.get("reportOption", "reportOptions"));
        String description = Formats.empty(p.get("scheduleDescription", "description")) ? r.description
                : p.get("scheduleDescription", "description");
        JsonNode output = runReport(r, options);
        Article a = new Article();
        List<String> codes = new ArrayList<>();
        st.articles.forEach(x -> codes.add(x.articleCode));
        a.articleCode = st.nextCode("ART", codes);
        a.userId = u.userId;
        a.description = description;
        a.reportCode = r.code;
        a.reportOptions = options;
        a.fileStatus = "N";
        a.createDate = ServerState.now();
        a.fileName = r.code + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".json";
        st.articles.add(a);
        Message m = new Message();
        List<String> ids = new ArrayList<>();
        st.messages.forEach(x -> ids.add(x.messageId));
        m.messageId = st.nextCode("", ids);
        m.userId = u.userId;
        m.subject = "Report ready: " + description;
        int rows = output.isArray() ? output.get(1).get("Rows").size() : output.get("Rows").size();
        m.body = "The report " + r.description + " (" + r.code + ") was run on " + a.createDate + " with "
                + rows + " row(s)" + (Formats.empty(options) ? "." : " for the chosen options.");
        m.sender = "ReportNOW";
        m.recipients = u.userId;
        m.status = "N";
        m.reportCode = r.code;
        m.reportOptions = options;
        m.articleCodes.add(a.articleCode);
        m.createDate = a.createDate;
        st.messages.add(m);
        return true;
    }

    // ================================================================ messages, articles, actions

    private Message findMessage(User u, String id) {
        for (Message m : st.messages) {
            if (m.userId.equalsIgnoreCase(u.userId) && m.messageId.equalsIgnoreCase(Formats.nz(id).trim())) {
                return m;
            }
        }
        return null;
    }

    private Message message(User u, String id) {
        Message m = findMessage(u, id);
        if (m == null) {
            throw new Fault("Message " + id + " does not exist");
        }
        return m;
    }

    private Object messageList(User u, boolean soap) {
        ArrayNode json = arr();
        List<LinkedHashMap<String, String>> xml = new ArrayList<>();
        for (Message m : st.messages) {
            if (!m.userId.equalsIgnoreCase(u.userId)) {
                continue;
            }
            Report r = st.reports.get(Formats.upper(m.reportCode));
            Schedule s = null;
            for (Schedule x : st.schedules) {
                if (x.scheduleCode.equalsIgnoreCase(m.scheduleCode)) {
                    s = x;
                }
            }
            String article = m.articleCodes.isEmpty() ? "" : m.articleCodes.get(0);
            if (soap) {
                LinkedHashMap<String, String> x = new LinkedHashMap<>();
                x.put("MESSAGE_ID", m.messageId);
                x.put("SUBJECT", m.subject);
                x.put("SCHEDULE_CODE", m.scheduleCode);
                x.put("REPORT_DESCRIPTION", r == null ? "" : r.description);
                x.put("REPORT_CODE", m.reportCode);
                x.put("SCHEDULE_DESCRIPTION", s == null ? "" : s.description);
                x.put("RECIPIENTS", m.recipients);
                x.put("SENDER", m.sender);
                x.put("STATUS", m.status);
                x.put("ARTICLE_CODE", article);
                x.put("REPORT_OPTIONS", m.reportOptions);
                common(x, m.userId, m.createDate, m.createDate);
                xml.add(x);
            } else {
                ObjectNode n = json.addObject();
                n.put("MessageId", m.messageId);
                n.put("Subject", m.subject);
                n.put("FileStatus", m.status);
                n.put("Recipients", m.recipients);
                n.put("Sender", m.sender);
                n.put("ScheduleCode", m.scheduleCode);
                n.put("ScheduleDescription", s == null ? "" : s.description);
                n.put("ArticleCode", article);
                n.put("ReportCode", m.reportCode);
                n.put("FileExtension", r == null ? "" : r.extension);
                commonJson(n, m.userId, m.createDate, m.createDate);
                n.set("ReportOptions", optionValues(m.reportOptions));
            }
        }
        return soap ? Formats.listXml("RNMESSAGE", xml) : json;
    }

    private String messageArticles(Message m) {
        List<LinkedHashMap<String, String>> items = new ArrayList<>();
        for (String code : m.articleCodes) {
            for (Article a : st.articles) {
                if (a.articleCode.equalsIgnoreCase(code)) {
                    LinkedHashMap<String, String> x = new LinkedHashMap<>();
                    x.put("MESSAGE_ID", m.messageId);
                    x.put("ARTICLE_CODE", a.articleCode);
                    x.put("DESCRIPTION", a.description);
                    x.put("CREATE_BY", a.userId);
                    x.put("CREATE_DATE", isoT(a.createDate));
                    x.put("LAST_UPDATE_DATE", isoT(a.createDate));
                    items.add(x);
                }
            }
        }
        return Formats.strictXml("RNMESSAGE2ARTICLE", items);
    }

    private Boolean deleteMessagesByDays(User u, int days) {
        LocalDateTime limit = LocalDateTime.now().minusDays(Math.max(0, days));
        st.messages.removeIf(m -> {
            if (!m.userId.equalsIgnoreCase(u.userId)) {
                return false;
            }
            if (days <= 0) {
                return true;
            }
            try {
                return LocalDateTime.parse(isoT(m.createDate)).isBefore(limit);
            } catch (Exception e) {
                return false;
            }
        });
        return true;
    }

    private Article findArticle(User u, String code) {
        for (Article a : st.articles) {
            if (a.userId.equalsIgnoreCase(u.userId) && a.articleCode.equalsIgnoreCase(Formats.nz(code).trim())) {
                return a;
            }
        }
        return null;
    }

    private Article article(User u, String code) {
        Article a = findArticle(u, code);
        if (a == null) {
            throw new Fault("Article " + code + " does not exist");
        }
        return a;
    }

    /** An article is the output of its report for its options. */
    private JsonNode articleContent(Article a) {
        return runReport(st.report(a.reportCode), a.reportOptions);
    }

    private LinkedHashMap<String, String> articleXmlItem(Article a) {
        Report r = st.reports.get(Formats.upper(a.reportCode));
        LinkedHashMap<String, String> x = new LinkedHashMap<>();
        x.put("ARTICLE_CODE", a.articleCode);
        x.put("DESCRIPTION", a.description);
        x.put("REPORT_CODE", a.reportCode);
        x.put("REPORT_DESCRIPTION", r == null ? "" : r.description);
        x.put("FILE_STATUS", a.fileStatus);
        x.put("FILE_NAME", a.fileName);
        x.put("FILE_SIZE", String.valueOf(bytes(articleContent(a)).length));
        x.put("FILE_EXTENSION", r == null ? "" : r.extension);
        common(x, a.userId, a.createDate, a.createDate);
        return x;
    }

    private Object articleList(User u, boolean soap) {
        ArrayNode json = arr();
        List<LinkedHashMap<String, String>> xml = new ArrayList<>();
        for (Article a : st.articles) {
            if (!a.userId.equalsIgnoreCase(u.userId)) {
                continue;
            }
            if (soap) {
                xml.add(articleXmlItem(a));
            } else {
                Report r = st.reports.get(Formats.upper(a.reportCode));
                ObjectNode n = json.addObject();
                n.put("ArticleCode", a.articleCode);
                n.put("Description", a.description);
                n.put("FileStatus", a.fileStatus);
                n.put("FileName", a.fileName);
                n.put("FileSize", bytes(articleContent(a)).length);
                n.put("ReportCode", a.reportCode);
                n.put("ReportDescription", r == null ? "" : r.description);
                n.put("Category", r == null ? "" : r.category);
                n.put("FileExtension", r == null ? "" : r.extension);
                commonJson(n, a.userId, a.createDate, a.createDate);
            }
        }
        return soap ? Formats.listXml("RNARTICLE", xml) : json;
    }

    private boolean posted(Report r, String options, String actionCode) {
        String key = Formats.optionKey(options);
        for (PostedAction a : st.postedActions) {
            if (a.reportCode.equalsIgnoreCase(r.code) && Formats.optionKey(a.reportOptions).equals(key)
                    && (actionCode == null || a.actionCode.equalsIgnoreCase(actionCode))) {
                return true;
            }
        }
        return false;
    }

    private String actionOptions(Report r, String options) {
        List<LinkedHashMap<String, String>> items = new ArrayList<>();
        if (r.actions != null) {
            for (JsonNode a : r.actions) {
                LinkedHashMap<String, String> x = new LinkedHashMap<>();
                String code = Formats.jtext(a, "actionCode");
                x.put("ACTION_CODE", code);
                x.put("DESCRIPTION", Formats.jtext(a, "description"));
                x.put("ENABLED", posted(r, options, code) ? "0" : "1");
                items.add(x);
            }
        }
        return Formats.strictXml("ACTIONOPTION", items);
    }

    /** A summary of the report's output for the options, then the actions already posted. */
    private String actionNote(Report r, String options) {
        JsonNode out = runReport(r, options);
        JsonNode ds = out.isArray() ? out.get(1) : out;
        StringBuilder sb = new StringBuilder();
        sb.append(r.description).append(": ").append(ds.get("Rows").size()).append(" row(s)");
        JsonNode cols = ds.get("Columns");
        for (int i = 0; i < cols.size(); i++) {
            String type = Formats.nz(Formats.jtext(cols.get(i), "DataType")).toLowerCase(Locale.ROOT);
            if (type.startsWith("int") || type.equals("decimal") || type.equals("double") || type.equals("float")) {
                BigDecimal sum = BigDecimal.ZERO;
                for (JsonNode row : ds.get("Rows")) {
                    try {
                        sum = sum.add(new BigDecimal(cell(row, i).trim()));
                    } catch (Exception e) {
                        // skip non-numeric
                    }
                }
                sb.append(", ").append(caption(cols.get(i))).append(" total ").append(sum.toPlainString());
            }
        }
        String key = Formats.optionKey(options);
        for (PostedAction a : st.postedActions) {
            if (a.reportCode.equalsIgnoreCase(r.code) && Formats.optionKey(a.reportOptions).equals(key)) {
                sb.append("\r\n").append(a.actionCode).append(" by ").append(a.userId).append(" on ").append(a.date);
                if (!Formats.empty(a.actionParameter)) {
                    sb.append(": ").append(a.actionParameter);
                }
            }
        }
        return sb.toString();
    }

    private Boolean postAction(User u, Report r, Params p) {
        String code = Formats.nz(p.get("actionCode")).trim();
        boolean offered = false;
        if (r.actions != null) {
            for (JsonNode a : r.actions) {
                offered |= code.equalsIgnoreCase(Formats.jtext(a, "actionCode"));
            }
        }
        if (!offered) {
            throw new Fault("Action " + code + " is not available for report " + r.code);
        }
        String options = Formats.nz(p.get("reportOptions", "reportOption"));
        if (posted(r, options, code)) {
            return false;
        }
        PostedAction a = new PostedAction();
        a.userId = u.userId;
        a.reportCode = r.code;
        a.reportOptions = options;
        a.actionCode = code.toUpperCase(Locale.ROOT);
        a.actionParameter = Formats.nz(p.get("actionParameter"));
        a.date = ServerState.now();
        st.postedActions.add(a);
        return true;
    }

    // ================================================================ .ashx support

    /** RForm.ashx Action=SEARCH: the lookup the parameters select (same rules as the web methods). */
    ObjectNode search(Session s, Map<String, String> params) {
        synchronized (st) {
            User u = st.user(s.userId);
            Report r = report(u, get(params, "ReportCode"));
            int optionId = Formats.toInt(get(params, "OptionID"), 0);
            int recordCount = Formats.toInt(get(params, "RecordCount"), 0);
            String filter = get(params, "Filter");
            String record = get(params, "FormRecord");
            if (optionId <= 0) {
                return primaryLookup(r, recordCount, filter);
            }
            Map<String, String> fields = Formats.empty(record) ? null : Formats.parseFields(record);
            return optionLookup(r, optionId, recordCount < 0 ? 0 : recordCount, recordCount < 0 ? "" : filter, fields);
        }
    }

    ObjectNode definitionFor(Session s, String reportCode) {
        synchronized (st) {
            return definition(report(st.user(s.userId), reportCode));
        }
    }

    Session sessionFor(String sessionId) {
        synchronized (st) {
            return session(sessionId);
        }
    }

    /** Reverse geocoding for geoinfo.ashx: the nearest known place within 200 km. */
    ObjectNode geoInfo(String lat, String lng, int mapType, String language) {
        double la;
        double lo;
        ObjectNode out = obj();
        try {
            la = Double.parseDouble(Formats.nz(lat).trim());
            lo = Double.parseDouble(Formats.nz(lng).trim());
        } catch (NumberFormatException e) {
            out.put("error", "Invalid latitude or longitude");
            return out;
        }
        JsonNode best = null;
        double bestKm = Double.MAX_VALUE;
        if (st.config.places != null) {
            for (JsonNode pl : st.config.places) {
                double km = distanceKm(la, lo, pl.path("latitude").asDouble(), pl.path("longitude").asDouble());
                if (km < bestKm) {
                    bestKm = km;
                    best = pl;
                }
            }
        }
        if (best == null || bestKm > 200) {
            out.put("error", String.format(Locale.US, "No address found near %.6f,%.6f", la, lo));
            return out;
        }
        String lang = Formats.nz(language).toLowerCase(Locale.ROOT);
        String address = best.has("address_" + lang) ? best.get("address_" + lang).asText() : best.path("address").asText();
        String country = best.path("country").asText();
        if (mapType == 1) {
            out.put("status", 0);
            ObjectNode result = out.putObject("result");
            result.put("formatted_address", address);
            result.putObject("addressComponent").put("country_code_iso2", country);
        } else {
            out.put("status", "OK");
            ObjectNode result = out.putArray("results").addObject();
            result.put("formatted_address", address);
            ObjectNode comp = result.putArray("address_components").addObject();
            comp.put("long_name", best.path("countryName").asText(country));
            comp.put("short_name", country);
            comp.putArray("types").add("country").add("political");
        }
        return out;
    }

    private static double distanceKm(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1);
        double dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String get(Map<String, String> params, String name) {
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
