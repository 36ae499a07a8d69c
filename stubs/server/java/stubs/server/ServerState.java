/*
 * Local stand-in for the app's server, for tests and the start command (not the real server).
 * ServerState.java: the in-memory state (users, device registry, sessions, reports with their
 * definitions and rows, favourites, schedules, messages, articles, posted form records, uploaded
 * files, posted message actions), loaded at start from the JSON files in stubs/server/data/.
 * Tests read it through the public accessors; every change goes through the web methods.
 */
package stubs.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ServerState {

    /** An error the client sees as the exception text (REST jsonerror Message / SOAP faultstring). */
    public static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Fault(String message) {
            super(message);
        }
    }

    public static final class User {
        public String userId;
        public String password;
        public String userName;
        public String email;
        public String defaultMainForm = "";
        /** Report codes this user may see; null or empty = all. */
        public List<String> reports;
    }

    public static final class Device {
        public String deviceId;
        public String deviceName;
        public String userId;
        public String deviceType;
        public String deviceToken;
        public String applicationVersion;
        public boolean demo;
        public int rTagCode;
        public String registeredAt;
    }

    public static final class Session {
        public String sessionId;
        public String userId;
        public String deviceId;
        public int language;
        public String createdAt;
    }

    /** A report option (filter) the report offers; column = data column it filters. */
    public static final class ReportOptionDef {
        public int id;
        public String name;
        public String column;
        public String dataType = "STRING";
        public int length = 50;
        public String operator = "ALL";
        public String value1 = "";
        public String value2 = "";
    }

    public static final class Report {
        public String code;
        public String description;
        public String category = "";
        /** FRM entry form, GRD grid, CHT chart. */
        public String extension;
        public boolean invisible;
        public String lastUpdateBy = "ADMIN";
        public String lastUpdateDate = "2024-01-01 00:00:00";
        /** Report definition (Report.fromJson layout); generated for GRD/CHT when absent. */
        public ObjectNode definition;
        /** GRD/CHT data: dataset columns ({ColumnName, Caption, DataType}) and positional rows. */
        public ArrayNode columns;
        public ArrayNode rows;
        /** Takes columns and rows from another report (a chart over a grid's data). */
        public String dataFrom;
        /** CHT settings: type, title, legend, label (column), series (columns). */
        public ObjectNode chart;
        public List<ReportOptionDef> options = new ArrayList<>();
        /** FRM lookups by option id: {"3": {"Columns": [...], "Rows": [...]}}. */
        public ObjectNode lookups;
        /** FRM field rules: column, required, min, max, maxLength, lookupOption, errorCode, errorText. */
        public ArrayNode validations;
        /** Message actions offered for this report's messages: actionCode, description. */
        public ArrayNode actions;
        public String runTimeScript = "";
        /** Initial FRM records (field -> value). */
        public List<LinkedHashMap<String, String>> records = new ArrayList<>();
    }

    public static final class Favorite {
        public String favoriteCode;
        public String userId;
        public String description;
        public String reportCode;
        public String reportOptions = "";
        public String createDate;
        public String lastUpdateDate;
    }

    public static final class Schedule {
        public String scheduleCode;
        public String userId;
        public String description;
        /** The schedule XML the client sends (ScheduleParser layout). */
        public String options = "";
        public String status = "R";
        public String reportCode;
        public String reportOptions = "";
        public String createDate;
        public String lastUpdateDate;
    }

    public static final class Message {
        public String messageId;
        public String userId;
        public String subject;
        public String body = "";
        public String sender = "";
        public String recipients = "";
        public String status = "N";
        public String scheduleCode = "";
        public String reportCode = "";
        public String reportOptions = "";
        public List<String> articleCodes = new ArrayList<>();
        public String createDate;
    }

    public static final class Article {
        public String articleCode;
        public String userId;
        public String description;
        public String reportCode;
        public String reportOptions = "";
        public String fileStatus = "N";
        public String fileName;
        public String createDate;
    }

    /** A file uploaded into a form record column (image, audio, video, binary). */
    public static final class StoredFile {
        public String reportCode;
        public String recordKey;
        public String column;
        public String kind;
        public String fileName;
        public byte[] data;
    }

    /** A message action posted by a user (PostAction). */
    public static final class PostedAction {
        public String userId;
        public String reportCode;
        public String reportOptions;
        public String actionCode;
        public String actionParameter;
        public String date;
    }

    /** server.json */
    public static final class Config {
        public Map<String, String> sysGen = new LinkedHashMap<>();
        public String webServiceVersion = "2.8.0";
        public String systemVersion = "2.1.20240101";
        public Map<String, String> minimumClientVersion = new LinkedHashMap<>();
        public String defaultUserId;
        public String demoUserId;
        public boolean disableOfflineDataDownload;
        public ArrayNode rTagProfiles;
        public ArrayNode places;
        public List<User> users = new ArrayList<>();
        public List<Device> devices = new ArrayList<>();
    }

    static final class ReportsFile {
        public List<Report> reports = new ArrayList<>();
    }

    static final class ItemsFile {
        public List<Favorite> favorites = new ArrayList<>();
        public List<Schedule> schedules = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
        public List<Article> articles = new ArrayList<>();
    }

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Config config;
    final Map<String, Report> reports = new LinkedHashMap<>();
    final List<Device> devices;
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Favorite> favorites;
    final List<Schedule> schedules;
    final List<Message> messages;
    final List<Article> articles;
    final Map<String, List<LinkedHashMap<String, String>>> records = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<PostedAction> postedActions = new ArrayList<>();
    private final Map<String, Integer> counters = new LinkedHashMap<>();

    private ServerState(Config config, ReportsFile reportsFile, ItemsFile items) {
        this.config = config;
        this.devices = new ArrayList<>(config.devices);
        for (Report r : reportsFile.reports) {
            r.code = Formats.upper(r.code);
            reports.put(r.code, r);
            List<LinkedHashMap<String, String>> list = new ArrayList<>();
            for (LinkedHashMap<String, String> rec : r.records) {
                LinkedHashMap<String, String> copy = new LinkedHashMap<>();
                rec.forEach((k, v) -> copy.put(Formats.upper(k), v));
                list.add(copy);
            }
            records.put(r.code, list);
        }
        this.favorites = new ArrayList<>(items.favorites);
        this.schedules = new ArrayList<>(items.schedules);
        this.messages = new ArrayList<>(items.messages);
        this.articles = new ArrayList<>(items.articles);
    }

    // ---------------------------------------------------------------- loading

    /** Loads server.json, reports.json and items.json from the folder. */
    public static ServerState load(Path dataDir) {
        ObjectMapper m = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            Config config = m.readValue(dataDir.resolve("server.json").toFile(), Config.class);
            ReportsFile reports = m.readValue(dataDir.resolve("reports.json").toFile(), ReportsFile.class);
            ItemsFile items = m.readValue(dataDir.resolve("items.json").toFile(), ItemsFile.class);
            return new ServerState(config, reports, items);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load server data from " + dataDir + ": " + e.getMessage(), e);
        }
    }

    /**
     * The data folder: system property "stubs.server.data", else stubs/server/data found from the
     * working directory or one of its parents.
     */
    public static Path defaultDataDir() {
        String prop = System.getProperty("stubs.server.data");
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop);
        }
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            for (String rel : new String[]{"stubs/server/data", "main/stubs/server/data"}) {
                Path p = dir.toPath().resolve(rel);
                if (Files.isRegularFile(p.resolve("server.json"))) {
                    return p;
                }
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/data not found from " + new File("").getAbsolutePath());
    }

    // ---------------------------------------------------------------- read access for tests

    public Config getConfig() {
        return config;
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(config.users);
    }

    public synchronized List<Device> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized Device getDevice(String deviceId) {
        for (Device d : devices) {
            if (d.deviceId.equalsIgnoreCase(Formats.nz(deviceId).trim())) {
                return d;
            }
        }
        return null;
    }

    public synchronized Map<String, Session> getSessions() {
        return new LinkedHashMap<>(sessions);
    }

    public synchronized Map<String, Report> getReports() {
        return new LinkedHashMap<>(reports);
    }

    public synchronized Report getReport(String code) {
        return code == null ? null : reports.get(Formats.upper(code));
    }

    /** Posted (and initial) records of one entry form, oldest first. */
    public synchronized List<LinkedHashMap<String, String>> getFormRecords(String reportCode) {
        List<LinkedHashMap<String, String>> list = records.get(Formats.upper(reportCode));
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public synchronized Map<String, List<LinkedHashMap<String, String>>> getAllFormRecords() {
        return new LinkedHashMap<>(records);
    }

    public synchronized List<Favorite> getFavorites() {
        return new ArrayList<>(favorites);
    }

    public synchronized List<Schedule> getSchedules() {
        return new ArrayList<>(schedules);
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<Article> getArticles() {
        return new ArrayList<>(articles);
    }

    public synchronized List<PostedAction> getPostedActions() {
        return new ArrayList<>(postedActions);
    }

    public synchronized List<StoredFile> getStoredFiles() {
        return new ArrayList<>(files.values());
    }

    // ---------------------------------------------------------------- helpers used by the methods

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    User user(String userId) {
        for (User u : config.users) {
            if (u.userId.equalsIgnoreCase(Formats.nz(userId).trim())) {
                return u;
            }
        }
        return null;
    }

    Report report(String code) {
        Report r = code == null ? null : reports.get(Formats.upper(code));
        if (r == null) {
            throw new Fault("Report " + code + " does not exist");
        }
        return r;
    }

    /**
     * Next code: prefix + a number above every existing code with that prefix and above every
     * code handed out before (so a deleted item's code is not reused).
     */
    String nextCode(String prefix, List<String> existing) {
        int max = counters.getOrDefault(prefix, 0);
        for (String c : existing) {
            if (c != null && c.toUpperCase(Locale.ROOT).startsWith(prefix)) {
                max = Math.max(max, Formats.toInt(c.substring(prefix.length()), 0));
            }
        }
        counters.put(prefix, max + 1);
        return prefix + (max + 1);
    }
}
