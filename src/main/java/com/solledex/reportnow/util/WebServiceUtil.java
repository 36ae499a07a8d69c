/*
 * Singleton client for a report server that offers the same operations over two transports: JSON
 * posts to a web client URL through OkHttp, and SOAP calls to a service URL through ksoap2. Almost
 * every public method builds a parameter ObjectNode and picks a transport. It uses REST with plain
 * parameter names when webClientUrl is non-empty, and SOAP with a-prefixed names otherwise.
 * callRest or callSoap then runs the request on a shared executor and blocks the caller until a
 * JsonNode comes back. The session id, both URLs, the probed web client version, the gzip flag and
 * the last session check time live in this one instance and are mirrored into AppConfig.
 * setServiceUrl, createDeviceSession, getWebClientPath, initWebClient and migrateToWebClientUrl
 * call one another, so they must be changed together; lookups, report definitions and SysGen are
 * also written to Realm in the background and read back when RFormUtil.isOnlineAvailable() is
 * false.
 */
package com.solledex.reportnow.util;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.ReportType;
import com.solledex.rForm.realm.LookupEntity;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.SysGen;
import com.solledex.reportnow.beans.TGridFormat;

import app.files.DensityUtil;
import app.files.FirebaseReporter;
import app.files.JsonHelper;
import app.files.ParseManager;
import app.files.RequestInterceptor;
import app.files.ValueHolder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.Transport;

/**
 * The fields below are plain, unsynchronized members shared by every caller of the singleton. The
 * sessionBusy flag is the only coordination between concurrent session calls.
 */
public class WebServiceUtil {

    /**
     * Content type attached to every REST body that buildJsonRequest creates.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built eagerly and returned by getInstance. Static fields initialise in text order, so
     * USER_AGENT below is still null while this constructor runs, and the constructor must not
     * read it.
     */
    private static final WebServiceUtil INSTANCE = new WebServiceUtil();

    /**
     * The demo server's service URL, the default in AppConfig.
     */
    public static final String DEMO_SERVICE_URL = "http://demo.sample-host.example:21024/soap/IReportWeb";

    /**
     * Sent as the User-Agent header on each REST request and formatted once at class load from
     * AppConfig's application version; for example, version 2.1 gives a string ending in v2.1.
     */
    public static final String USER_AGENT = String.format("ReportNOW Android Client v%1$s", AppConfig.getInstance().getApplicationVersion());
    /**
     * Runs every REST and SOAP call. Each caller blocks on the returned Future, so the pool moves
     * network work off the calling thread but does not make calls asynchronous for the caller.
     */
    private ExecutorService executor;
    /**
     * SOAP or REST endpoint, stored lowercased with one trailing slash removed by setServiceUrl.
     * callSoapWithTimeout reloads it from AppConfig when it is empty.
     */
    private String serviceUrl;
    /**
     * REST base URL without a trailing slash. When it is empty or null, nearly every public method
     * takes its SOAP branch, and callRestWithTimeout tries to discover the URL before giving up.
     */
    private String webClientUrl;
    /**
     * Current server session token, sent as sessionId or aSessionId. Null or empty means no
     * session; isSessionValid, deactivateSession and the create methods reset it.
     */
    private String sessionId;
    /**
     * Cached reply of GetWebServiceVersion. getWebServiceVersion calls the server only while this
     * is empty, and setWebClientUrl nulls it so that a new URL is probed again.
     */
    private String webClientVersion = "";
    /**
     * Cached reply of GetSystemVersion. It is reset together with webClientVersion whenever the
     * web client URL changes.
     */
    private String systemVersion = "";
    /**
     * When false, buildJsonRequest asks the server for an uncompressed reply. initWebClient sets
     * it true before probing and false again when the probe fails.
     */
    private boolean gzipEnabled;
    /**
     * Set true only by initWebClient after a non-empty version probe. It gates getSystemVersion
     * and the SOAP-to-REST migration.
     */
    private boolean webClientAvailable;
    /**
     * Set and cleared together with webClientAvailable. Within this class it is read only by
     * isWebClientActive.
     */
    private boolean webClientActive;
    /**
     * Re-entry guard for migrateToWebClientUrl. It is true while an attempt runs, so a nested
     * createDeviceSession on the SOAP path does not start a second migration.
     */
    private boolean migrationFailed = false;
    /**
     * Time of the last server-confirmed session. isSessionValid skips the server check within 60
     * seconds of it; a changed service URL, deactivation or a failed check resets it to null.
     */
    private Date sessionCheckedAt;
    /**
     * Base OkHttp client with a 10 s connect timeout and 60 s read and write timeouts.
     * getClientWithTimeout derives variants from it, and destroyClient nulls it until getClient or
     * getClientWithTimeout rebuilds it.
     */
    private OkHttpClient client;
    /**
     * Shared Jackson mapper from JsonHelper. It builds parameter nodes, serializes request bodies
     * and re-parses JSON that arrives as text.
     */
    private ObjectMapper mapper;
    /**
     * True while createDeviceSession or createUserSession runs. A second caller off the main
     * thread waits once for 200 ms and then proceeds whether or not the flag has cleared.
     */
    private boolean sessionBusy = false;

    /**
     * Returns the eagerly built instance. The public constructor can still create separate
     * instances, each with its own client, executor and session state.
     */
    public static WebServiceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Starts with empty URLs and no session, so the first REST call finds no web client URL and
     * falls into the discovery step of callRestWithTimeout.
     */
    public WebServiceUtil() {
        serviceUrl = "";
        webClientUrl = "";
        sessionId = "";
        // newWorkStealingPool needs API 24, so older devices get a cached pool that adds a thread
        // for each concurrent call; the work-stealing pool targets a parallelism of 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            executor = Executors.newWorkStealingPool(8);
        } else {
            executor = Executors.newCachedThreadPool();
        }
        // client is still null here, so initClient only creates the default client and has nothing
        // to tear down.
        initClient();
        initMapper();
    }

    private void initMapper() {
        mapper = JsonHelper.getMapper();
    }

    /**
     * True only after initWebClient received a non-empty version from the current web client URL;
     * setWebClientUrl sets it back to false when the URL changes.
     */
    public boolean isWebClientAvailable() {
        return webClientAvailable;
    }

    /**
     * Fetches the action note for a report and option string, returning the text reply or null.
     * Null also comes back when the online check fails or the reply is missing or not text. A REST
     * reply whose text looks like a JSON object or array is parsed by callRestWithTimeout and then
     * fails the isTextual test, which also gives null. Server errors are not turned into null;
     * they propagate from callRest or callSoap.
     */
    public String getActionNote(final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOptions", reportOptions);
                JsonNode node = callRest("GetActionNote", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("GetActionNote", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    public boolean isWebClientActive() {
        return webClientActive;
    }

    /**
     * Same request shape as getActionNote against GetActionOptions, with the same null cases and
     * text rules.
     */
    public String getActionOptions(final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOptions", reportOptions);
                JsonNode node = callRest("GetActionOptions", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("GetActionOptions", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Downloads an article's content as bytes. REST returns it as a JSON array of numbers, which
     * readByteArray packs into bytes; SOAP returns Base64 text, which decodeBase64Text decodes.
     * Both send the same grid format constant. The declared IOException can only come from
     * readByteArray.
     */
    public byte[] getArticle(final String articleCode) throws IOException {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("articleCode", articleCode);
                nodes.put("gridFormat", TGridFormat.gfCDS.getValue());
                JsonNode node = callRest("GetArticle", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    return readByteArray(node);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aArticleCode", articleCode);
                nodes.put("aGridFormat", TGridFormat.gfCDS.getValue());
                JsonNode node = callSoap("GetArticle", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return decodeBase64Text(node);
                }
            }
        }
        return null;
    }

    /**
     * Posts an action code and parameter for a report. It returns true only when the server
     * answers with the boolean true. Any other reply, or a failing online check, gives false.
     * Server errors surface as exceptions from callRest or callSoap rather than as false.
     */
    public boolean postAction(final String reportCode, final String reportOptions, final String actionCode, final String actionParameter) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOptions", reportOptions);
                nodes.put("actionCode", actionCode);
                nodes.put("actionParameter", actionParameter);
                JsonNode node = callRest("PostAction", nodes, null);
                if (node != null && !node.isNull() && node.isBoolean()) {
                    return node.asBoolean(false);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                nodes.put("aActionCode", actionCode);
                nodes.put("aActionParameter", actionParameter);
                JsonNode node = callSoap("PostAction", nodes, null);
                if (node != null && !node.isNull() && node.isBoolean()) {
                    return node.asBoolean(false);
                }
            }
        }
        return false;
    }

    /**
     * Returns the text stored for an article code, or null when the online check fails or the
     * reply is not text.
     */
    public String getArticleByArticleCode(final String articleCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("articleCode", articleCode);
                final JsonNode node = callRest("GetArticleByArticleCode", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aArticleCode", articleCode);
                final JsonNode node = callSoap("GetArticleByArticleCode", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Registers this device against the demo server using the device id and name from AppConfig.
     * It checks RFormUtil.isNetworkAvailable rather than the online check used elsewhere, and
     * sends no session. On success it marks the app registered, clears the company name, saves
     * AppConfig and logs a sign_up analytics event.
     */
    public boolean registerDemoDevice() {
        boolean registered = false;
        try {
            if (RFormUtil.isNetworkAvailable()) {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("deviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("deviceName", AppConfig.getInstance().getDeviceName());
                    final JsonNode node = callRest("RegisterDemoDevice", nodes, null);
                    // Only a boolean true counts as registered; false, text or no reply leaves the
                    // flag false.
                    registered = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aDeviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("aDeviceName", AppConfig.getInstance().getDeviceName());
                    JsonNode node = callSoap("RegisterDemoDevice", nodes, null);
                    registered = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                }
            }
        } catch (Exception ex) {
            // Errors reach here wrapped in the ExecutionException from the Future, whose message
            // includes the cause's text, so a lowercase substring test is used. For example, a
            // server fault "Device already registered" matches and counts as success.
            if (ex.getMessage().toLowerCase().contains("device already registered")) {
                registered = true;
            } else {
                // The compiler sees only unchecked exceptions from the try block, so this rethrow
                // needs no throws clause, even though callRest can throw a checked
                // ExecutionException sneakily.
                throw ex;
            }
        }
        // AppConfig is saved before the analytics call, so whatever happens in analytics, the
        // registration is already persisted.
        if (registered) {
            AppConfig.getInstance().setRegistered(true);
            AppConfig.getInstance().setCompanyName(null);
            AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
            // Analytics failures are only logged, so they never turn a successful registration
            // into an exception.
            try {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseReporter.initAnalytics(ReportNowApplication.getAppContext());
                Bundle params = new Bundle();
                params.putString("method", "registerDemoDevice");
                mFirebaseAnalytics.logEvent("sign_up", params);
            } catch (Exception exx) {
                RFormUtil.logException("WebServiceUtil.registerDemoDevice", exx);
            }
        }
        return registered;
    }

    /**
     * Loads an article's data set over REST only; with an empty web client URL or a failing online
     * check it returns null. The mapper keeps the first element of the returned array when it is
     * an object, so [{...}] gives that object. An empty array gives null because get(0) returns
     * null.
     */
    public ObjectNode getFormOptionLookupOfflineArticle(final String reportCode, final String articleCode) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("articleCode", articleCode);
            nodes.put("gridFormat", TGridFormat.gfCDS.getValue());
            // The ResponseMapper runs on the executor thread inside callRestWithTimeout, after any
            // JSON-looking text has already been parsed into nodes.
            final JsonNode node = callRest("GetArticleDataSet", nodes, new ResponseMapper() {
                @Override
                public JsonNode map(final JsonNode node) {
                    if (node.isArray()) {
                        final JsonNode jdNodes = node.get(0);
                        if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                            return (ObjectNode) jdNodes;
                        }
                    }
                    return null;
                }
            });
            if (node != null && !node.isNull() && node.isObject()) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    /**
     * Same flow as registerDemoDevice against RegisterDevice, without the analytics event.
     * createDeviceSession calls one or the other depending on whether the service URL equals
     * DEMO_SERVICE_URL.
     */
    public boolean registerDevice() {
        boolean registered = false;
        try {
            if (RFormUtil.isNetworkAvailable()) {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("deviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("deviceName", AppConfig.getInstance().getDeviceName());
                    final JsonNode node = callRest("RegisterDevice", nodes, null);
                    registered = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aDeviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("aDeviceName", AppConfig.getInstance().getDeviceName());
                    JsonNode node = callSoap("RegisterDevice", nodes, null);
                    registered = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage().toLowerCase().contains("device already registered")) {
                registered = true;
            } else {
                throw ex;
            }
        }
        if (registered) {
            AppConfig.getInstance().setRegistered(true);
            AppConfig.getInstance().setCompanyName(null);
            AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
        }
        return registered;
    }

    /**
     * Lists the user's articles as RnElement items tagged 1002 on both transports. Null means the
     * online check failed, or the REST reply was not an array, or the SOAP reply was not text. An
     * empty array gives an empty list.
     */
    public ArrayList<RnElement> getArticles() {
        if (RFormUtil.isOnlineAvailable()) {
            ArrayList<RnElement> result = null;
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetArticlesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    result = new ArrayList<RnElement>();
                    for (JsonNode jnode : node) {
                        result.add(RnElement.fromJson(jnode, 1002));
                    }
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetArticlesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    // SOAP delivers the list as text, which ParseManager parses with the same tag
                    // as the REST branch.
                    result = ParseManager.getInstance().parseElements(node.asText(""), 1002);
                }
            }
            // Copies description, category, type and the invisible flag from the locally known
            // report with the same code, ignoring case. Entries with an empty code keep their own
            // values. The nested loop makes one comparison for each pair of local report and
            // article.
            if (result != null && !result.isEmpty()) {
                for (RnElement rn : RFormUtil.getReportList(true)) {
                    for (RnElement rn2 : result) {
                        if (!RFormUtil.isEmpty(rn2.getReportCode()) && !RFormUtil.isEmpty(rn.getReportCode())
                                && rn.getReportCode().equalsIgnoreCase(rn2.getReportCode())) {
                            rn2.setReportDesp(rn.getReportDesp());
                            rn2.setCategory(rn.getCategory());
                            rn2.setReportType(rn.getReportType());
                            rn2.setInvisible(rn.isInvisible());
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Runs a report and returns its output bytes, with no practical time limit. A timeout of -1
     * makes both callRestWithTimeout and callSoapWithTimeout use Integer.MAX_VALUE milliseconds,
     * about 24.8 days. The REST parameter is named reportOption and the SOAP one aReportOptions,
     * and each must match its own server method.
     */
    public byte[] runReport(final String reportCode, final String reportOptions) throws IOException {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                nodes.put("gridFormat", TGridFormat.gfCDS.getValue());
                final JsonNode node = callRestWithTimeout("RunReport", nodes, null, 0 - 1);
                if (node != null && !node.isNull() && node.isArray()) {
                    return readByteArray(node);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                nodes.put("aGridFormat", TGridFormat.gfCDS.getValue());
                JsonNode node = callSoapWithTimeout("RunReport", nodes, null, 0 - 1);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return decodeBase64Text(node);
                }
            }
        }
        return null;
    }

    /**
     * Returns the article count, or 0 when the online check fails or the reply is not an int. So 0
     * does not tell an empty list from an unusable reply, while server errors still propagate.
     */
    public int getArticlesCount(final String fileStatus) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("fileStatus", fileStatus);
                final JsonNode node = callRest("GetArticlesCountByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt(0);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aFileStatus", fileStatus);
                final JsonNode node = callSoap("GetArticlesCountByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt(0);
                }
            }
        }
        return 0;
    }

    /**
     * REST-only data-set version of runReport, also without a practical time limit. It returns the
     * first object of the returned array, or null.
     */
    public ObjectNode runReportDataSet(final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOption", reportOptions);
            nodes.put("gridFormat", TGridFormat.gfCDS.getValue());
            final JsonNode node = callRestWithTimeout("RunReportDataSet", nodes, new ResponseMapper() {
                @Override
                public JsonNode map(final JsonNode node) {
                    if (node.isArray()) {
                        final JsonNode jdNodes = node.get(0);
                        if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                            return (ObjectNode) jdNodes;
                        }
                    }
                    return null;
                }
            }, 0 - 1);
            if (node != null && !node.isNull() && node.isObject()) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    /**
     * Rebuilds the default client lazily after destroyClient has dropped it.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            initClient();
        }
        return client;
    }

    /**
     * Saves a favorite and returns true only on a boolean true reply. REST names the options
     * reportOption while SOAP names them aReportOptions.
     */
    public boolean saveFavorite(final String description, final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("description", description);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                final JsonNode node = callRest("SaveFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aDescription", description);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("SaveFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Maps a timeout in seconds to a client. 60 and 0 return the base client, whose read and write
     * timeouts are already 60 s. A positive value such as 180 gets a derived client with 180 s
     * read and write timeouts. The connect timeout stays at the base 10 s. newBuilder shares the
     * base client's connection pool and dispatcher, so derived clients are built for each call and
     * not cached.
     */
    public OkHttpClient getClientWithTimeout(final int timeout) {
        if (client == null) {
            initClient();
        }
        // a negative timeout means no practical limit
        if (timeout != 60 && timeout > 0) {
            // Timeouts here are in seconds, unlike the negative case below, which uses
            // Integer.MAX_VALUE in milliseconds.
            return client.newBuilder().readTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).build();
        } else if (timeout < 0) {
            return client.newBuilder().readTimeout(Integer.MAX_VALUE, TimeUnit.MILLISECONDS).writeTimeout(Integer.MAX_VALUE, TimeUnit.MILLISECONDS).build();
        }
        return client;
    }

    /**
     * Creates a schedule for a report. REST sends scheduleOption, scheduleStatus and reportOption,
     * while SOAP sends aOptions, aStatus and aReportOptions. The reply counts only when it is a
     * boolean true.
     */
    public boolean scheduleReport(final String description, final String options, final String status, final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("description", description);
                nodes.put("scheduleOption", options);
                nodes.put("scheduleStatus", status);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                final JsonNode node = callRest("ScheduleReport", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aDescription", description);
                nodes.put("aOptions", options);
                nodes.put("aStatus", status);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("ScheduleReport", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Returns the name of the default main form as text, or null when the online check fails or
     * the reply is not text.
     */
    public String getDefaultMainForm() {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetDefaultMainForm", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetDefaultMainForm", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Normalises and stores the service endpoint. The value is lowercased and one trailing slash
     * removed, so "Host/SOAP/IReportWeb/" becomes "host/soap/ireportweb". An unchanged value does
     * nothing and keeps sessionCheckedAt. A changed value clears sessionCheckedAt, then either
     * treats the URL as the web client URL or clears webClientUrl. A REST URL therefore starts
     * initWebClient's network probe synchronously through setWebClientUrl.
     */
    public void setServiceUrl(final String serviceUrl) {
        String lc = null;
        if (serviceUrl != null) {
            lc = serviceUrl.toLowerCase();
            if (lc.endsWith("/")) {
                // lastIndexOf finds the final slash, which is the trailing one here, so exactly
                // one slash is removed: "x//" becomes "x/".
                lc = lc.substring(0, lc.lastIndexOf("/"));
            }
        }
        // A null argument always passes this test, so null stores null for serviceUrl and also
        // clears webClientUrl.
        if (this.serviceUrl == null || lc == null || !this.serviceUrl.equals(lc)) {
            this.serviceUrl = lc;
            sessionCheckedAt = null;
            // SOAP endpoints have no web client until one is looked up
            if (lc != null && !lc.endsWith("/soap/ireportweb")) {
                setWebClientUrl(lc);
            } else {
                // Assigned directly rather than through setWebClientUrl, so webClientVersion,
                // gzipEnabled and the availability flags keep their previous values.
                webClientUrl = null;
            }
        }
    }

    /**
     * Returns a Boolean so callers can tell an unknown setting (null, when the online check fails
     * or the reply is not boolean) from an explicit false.
     */
    public Boolean getDisableOfflineDataDownload() {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetDisableOfflineDataDownload", nodes, null);
                if (node != null && !node.isNull() && node.isBoolean()) {
                    return node.asBoolean();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetDisableOfflineDataDownload", nodes, null);
                if (node != null && !node.isNull() && node.isBoolean()) {
                    return node.asBoolean();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the session in memory only. AppConfig is updated by saveSettings or the session
     * methods, and sessionCheckedAt stays as it was.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Stores the current service URL and session in AppConfig. A null session is stored as empty,
     * because saveAppConfig skips null strings.
     */
    public void saveSettings() {
        // serviceUrl is stored exactly as setServiceUrl normalised it, lowercased and without a
        // trailing slash.
        AppConfig.getInstance().setServiceURL(serviceUrl);
        AppConfig.getInstance().setSessionId(sessionId != null ? sessionId : "");
        AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
    }

    /**
     * Tells the server which language this session uses, and ignores the reply. It is called after
     * each successful session creation with AppConfig's language. The int is sent as a JSON number
     * on REST and as decimal text on SOAP, because callSoapWithTimeout adds every parameter with
     * asText.
     */
    public void setSessionLanguage(final int languageCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("languageCode", languageCode);
                callRest("SetSessionLanguage", nodes, null);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aLanguage", languageCode);
                callSoap("SetSessionLanguage", nodes, null);
            }
        }
    }

    /**
     * Lists the user's favorites as RnElement items tagged 1001, enriched from the local report
     * list the same way as getArticles. Null means the online check failed or no list arrived.
     */
    public ArrayList<RnElement> getFavorites() {
        if (RFormUtil.isOnlineAvailable()) {
            ArrayList<RnElement> result = null;
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetFavoritesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    result = new ArrayList<RnElement>();
                    for (JsonNode jnode : node) {
                        result.add(RnElement.fromJson(jnode, 1001));
                    }
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetFavoritesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    result = ParseManager.getInstance().parseElements(node.asText(""), 1001);
                }
            }
            if (result != null && !result.isEmpty()) {
                for (RnElement rn : RFormUtil.getReportList(true)) {
                    for (RnElement rn2 : result) {
                        if (!RFormUtil.isEmpty(rn2.getReportCode()) && !RFormUtil.isEmpty(rn.getReportCode())
                                && rn.getReportCode().equalsIgnoreCase(rn2.getReportCode())) {
                            rn2.setReportDesp(rn.getReportDesp());
                            rn2.setCategory(rn.getCategory());
                            rn2.setReportType(rn.getReportType());
                            rn2.setInvisible(rn.isInvisible());
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Stores the REST base URL. When it differs from the current one, everything probed from the
     * old URL is forgotten and the new one is probed. The change test uses the argument before its
     * trailing slash is removed. An unchanged URL keeps the cached versions and flags and makes no
     * network call.
     */
    public void setWebClientUrl(String webClientUrl) {
        final boolean changed = !RFormUtil.stringsEqual(this.webClientUrl, webClientUrl);
        if (changed) {
            // Nulling the cached versions makes getWebServiceVersion and getSystemVersion ask the
            // server again.
            webClientVersion = null;
            systemVersion = null;
            gzipEnabled = false;
            webClientAvailable = false;
            webClientActive = false;
            // Exactly one trailing slash is removed, so buildJsonRequest can append the method
            // path without a doubled slash.
            if (!RFormUtil.isEmpty(webClientUrl) && webClientUrl.endsWith("/")) {
                webClientUrl = webClientUrl.substring(0, webClientUrl.length() - 1);
            }
        }
        this.webClientUrl = webClientUrl;
        // a new web client is probed for its version and gzip support
        if (changed && !RFormUtil.isEmpty(webClientUrl)) {
            initWebClient();
        }
    }

    /**
     * REST only. The option map is turned into XML text by RFormUtil.buildReportOptionsXml. An
     * object reply is parsed, with the same report code and options, into a FormRecord; any other
     * reply gives null. getFormPrevRecord and getFormRecord follow the same pattern with their own
     * server methods.
     */
    public FormRecord getFormNextRecord(final String reportCode, final LinkedHashMap<String, String> reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", RFormUtil.buildReportOptionsXml(reportOptions));
            final JsonNode node = callRest("GetFormNextRecord", nodes, null);
            if (node != null && !node.isNull() && node.isObject()) {
                return RFormUtil.parseFormRecord(reportCode, reportOptions, node);
            }
        }
        return null;
    }

    /**
     * Submits a report run. REST sends the description as scheduleDescription and the options as
     * reportOption; SOAP uses aScheduleDescription and aReportOptions. It returns true only on a
     * boolean true reply.
     */
    public boolean submitReport(final String description, final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("scheduleDescription", description);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                final JsonNode node = callRest("SubmitReport", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aScheduleDescription", description);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("SubmitReport", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Fetches lookup rows for a form option. The argument named filter is sent as formData and
     * options is sent as filter. Online, only the REST branch queries the server; with an empty
     * web client URL it returns null. A full, unfiltered result is cached in Realm under
     * reportCode and idFilter when offline mode is enabled. When the online check fails and
     * offline mode is on, the cached data set is read back instead.
     */
    public ObjectNode getFormOptionLookup(final String reportCode, final String filter, final int idFilter, final int maxRows, final String options) {
        // A holder lets the anonymous Runnable below read the result, because captured locals must
        // be effectively final.
        final ValueHolder<ObjectNode> holder = new ValueHolder<ObjectNode>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("formData", filter);
                nodes.put("optionId", idFilter);
                nodes.put("recordCount", maxRows);
                nodes.put("filter", options);
                final JsonNode node = callRest("GetFormOptionLookup", nodes, new ResponseMapper() {
                    @Override
                    public JsonNode map(final JsonNode node) {
                        if (node.isArray()) {
                            final JsonNode jdNodes = node.get(0);
                            if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                                return (ObjectNode) jdNodes;
                            }
                        }
                        return null;
                    }
                });
                if (node != null && !node.isNull() && node.isObject()) {
                    holder.set((ObjectNode) node);
                }
            }
            // Only an unrestricted fetch is cached: maxRows 0, empty filter and options, with both
            // Columns and Rows present. So a call with maxRows 50 or a non-empty filter never
            // replaces the stored copy.
            if (maxRows == 0 && RFormUtil.isEmpty(filter) && RFormUtil.isEmpty(options) && holder.get() != null
                    && holder.get().has("Columns")
                    && holder.get().has("Rows") && AppConfig.getInstance().isOfflineModeEnabled()) {
                // The save runs on RealmUtil's executor with its own Realm instance, opened and
                // closed on that thread, so the caller returns without waiting for it.
                RealmUtil.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = null;
                        try {
                            realm = RealmUtil.getRealmInstance();
                            RealmUtil.saveLookupDataSet(realm, reportCode, idFilter, holder.get());
                        } catch (final Exception ex) {
                            RFormUtil.logException("WebServiceUtil.getFormOptionLookup", ex);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });
            }
        } else if (AppConfig.getInstance().isOfflineModeEnabled()) {
            // The Realm is closed in finally even when parsing fails. A cached entry that is not a
            // JSON object makes the cast throw, which is logged and yields null.
            final Realm realm = RealmUtil.getRealmInstance();
            try {
                final LookupEntity entity = RealmUtil.getLookupEntity(realm, reportCode, idFilter);
                if (entity != null && !RFormUtil.isEmpty(entity.getDataSetJson())) {
                    holder.set((ObjectNode) JsonHelper.getMapper().readTree(entity.getDataSetJson()));
                }
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getFormOptionLookup", e);
            } finally {
                realm.close();
            }
        }
        return holder.get();
    }

    /**
     * Sets an article's file status and returns true only on a boolean true reply. No caching or
     * offline path is involved.
     */
    public boolean updateArticleFileStatus(final String articleCode, final String fileStatus) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("articleCode", articleCode);
                nodes.put("fileStatus", fileStatus);
                final JsonNode node = callRest("UpdateArticleFileStatus", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aArticleCode", articleCode);
                nodes.put("aFileStatus", fileStatus);
                JsonNode node = callSoap("UpdateArticleFileStatus", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Downloads a whole option lookup for offline use. No row limit or filter is sent, and any
     * result with Columns and Rows is cached when offline mode is on. It saves with the same
     * reportCode and option id arguments that getFormOptionLookup and getReportOptionLookup save
     * and read with. When the online check fails, the cached copy is returned.
     */
    public ObjectNode getFormOptionLookupOffline(final String reportCode, final int optionId) {
        final ValueHolder<ObjectNode> holder = new ValueHolder<ObjectNode>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("optionId", optionId);
                final JsonNode node = callRest("GetFormOptionLookupOffline", nodes, new ResponseMapper() {
                    @Override
                    public JsonNode map(final JsonNode node) {
                        if (node.isArray()) {
                            final JsonNode jdNodes = node.get(0);
                            if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                                return (ObjectNode) jdNodes;
                            }
                        }
                        return null;
                    }
                });
                if (node != null && !node.isNull() && node.isObject()) {
                    holder.set((ObjectNode) node);
                }
            }
            if (holder.get() != null && holder.get().has("Columns") && holder.get().has("Rows") && AppConfig.getInstance().isOfflineModeEnabled()) {
                RealmUtil.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = null;
                        try {
                            realm = RealmUtil.getRealmInstance();
                            RealmUtil.saveLookupDataSet(realm, reportCode, optionId, holder.get());
                        } catch (final Exception ex) {
                            RFormUtil.logException("WebServiceUtil.getFormOptionLookupOffline", ex);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });
            }
        } else if (AppConfig.getInstance().isOfflineModeEnabled()) {
            final Realm realm = RealmUtil.getRealmInstance();
            try {
                final LookupEntity entity = RealmUtil.getLookupEntity(realm, reportCode, optionId);
                if (entity != null && !RFormUtil.isEmpty(entity.getDataSetJson())) {
                    holder.set((ObjectNode) JsonHelper.getMapper().readTree(entity.getDataSetJson()));
                }
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getFormOptionLookupOffline", e);
            } finally {
                realm.close();
            }
        }
        return holder.get();
    }

    /**
     * Updates an existing favorite by code, with the same parameter naming as saveFavorite plus
     * the favorite code.
     */
    public boolean updateFavorite(final String favoriteCode, final String description, final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("favoriteCode", favoriteCode);
                nodes.put("description", description);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                final JsonNode node = callRest("UpdateFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aFavoriteCode", favoriteCode);
                nodes.put("aDescription", description);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("UpdateFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * REST-only counterpart of getFormNextRecord that moves to the previous record.
     */
    public FormRecord getFormPrevRecord(final String reportCode, final LinkedHashMap<String, String> reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", RFormUtil.buildReportOptionsXml(reportOptions));
            final JsonNode node = callRest("GetFormPrevRecord", nodes, null);
            if (node != null && !node.isNull() && node.isObject()) {
                return RFormUtil.parseFormRecord(reportCode, reportOptions, node);
            }
        }
        return null;
    }

    /**
     * Sends the record's option string to the server with a 180 s timeout and ignores the reply,
     * so only an exception signals failure. It does nothing when the online check fails or no web
     * client URL is set.
     */
    public void updateFormRecord(final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            callRestWithTimeout("UpdateFormRecord", nodes, null, 180);
        }
    }

    /**
     * Loads the record that the option map identifies. It returns null unless an object reply
     * arrives over REST.
     */
    public FormRecord getFormRecord(final String reportCode, final LinkedHashMap<String, String> reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", RFormUtil.buildReportOptionsXml(reportOptions));
            final JsonNode node = callRest("GetFormRecord", nodes, null);
            if (node != null && !node.isNull() && node.isObject()) {
                return RFormUtil.parseFormRecord(reportCode, reportOptions, node);
            }
        }
        return null;
    }

    /**
     * Uploads audio for a column as Base64 text inside the JSON body with a 180 s timeout, so the
     * whole file travels as one string. The image, video and binary uploads below work the same
     * way with their own server methods.
     */
    public void updateFormRecordAudio(final String reportCode, final String reportOptions, final String columnName, final String fileBase64) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            nodes.put("fileBase64", fileBase64);
            callRestWithTimeout("UpdateFormRecordAudioByBase64", nodes, null, 180);
        }
    }

    /**
     * An int reply is returned as is, so a server answer of 0 comes back as 0 and is distinct from
     * the unknown result below.
     */
    public int getFormRecordBinaryContentSize(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            final JsonNode node = callRest("GetFormRecordBinaryContentSize", nodes, null);
            if (node != null && !node.isNull() && node.isInt()) {
                return node.asInt(0);
            }
        }
        // -1: the size is unknown (offline or no usable reply); only 0 clears a stored link.
        return -1;
    }

    /**
     * Same as the other uploads, but also sends fileName with the Base64 content.
     */
    public void updateFormRecordBinary(final String reportCode, final String reportOptions, final String columnName,
                                       final String fileName, final String fileBase64) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            nodes.put("fileName", fileName);
            nodes.put("fileBase64", fileBase64);
            callRestWithTimeout("UpdateFormRecordBinaryContentByBase64", nodes, null, 180);
        }
    }

    /**
     * Image upload, shaped like updateFormRecordAudio and using the same 180 s timeout.
     */
    public void updateFormRecordImage(final String reportCode, final String reportOptions, final String columnName, final String fileBase64) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            nodes.put("fileBase64", fileBase64);
            callRestWithTimeout("UpdateFormRecordImageByBase64", nodes, null, 180);
        }
    }

    /**
     * Asks which lookup columns of the given reports need offline sync. Codes are joined with "|",
     * so [A, B] becomes "A|B" and an empty list becomes an empty string. The reply must nest
     * report code, then numeric option id, then column name mapping to an integer array:
     * {R1:{3:{COL:[1,2]}}} becomes R1 → 3 → COL → [1, 2]. LinkedHashMaps keep the server's key
     * order, and a reply that is not an object gives null.
     */
    public LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>> getLookupOfflineSyncList(final List<String> reportCodes) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final StringBuilder sb = new StringBuilder();
            for (final String rn : reportCodes) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(rn);
            }
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("targetReportCodes", sb.toString());
            final JsonNode node = callRestWithTimeout("GetLookupOfflineSyncList", nodes, null, 180);
            if (node != null && !node.isNull() && node.isObject()) {
                final LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>> result = new LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>>();
                // Each level is walked by field name. A non-object value has no field names, so it
                // yields an empty map at that level.
                final Iterator<String> iterStr1 = node.fieldNames();
                while (iterStr1.hasNext()) {
                    final String reportCode = iterStr1.next();
                    final LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>> optionMap = new LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>();
                    final JsonNode jrptOptions = node.get(reportCode);
                    final Iterator<String> iterStr2 = jrptOptions.fieldNames();
                    while (iterStr2.hasNext()) {
                        final String optionId = iterStr2.next();
                        final LinkedHashMap<String, List<Integer>> colList = new LinkedHashMap<String, List<Integer>>();
                        final JsonNode jcolumns = jrptOptions.get(optionId);
                        final Iterator<String> iterStr3 = jcolumns.fieldNames();
                        while (iterStr3.hasNext()) {
                            final String colName = iterStr3.next();
                            final List<Integer> optionIds = new ArrayList<Integer>();
                            final JsonNode jdata = jcolumns.get(colName);
                            for (final JsonNode jid : jdata) {
                                optionIds.add(jid.asInt());
                            }
                            colList.put(colName, optionIds);
                        }
                        // Integer.valueOf throws NumberFormatException for a non-numeric option
                        // key, which aborts the whole parse.
                        optionMap.put(Integer.valueOf(optionId), colList);
                    }
                    result.put(reportCode, optionMap);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Video upload, shaped like updateFormRecordAudio and using the same 180 s timeout.
     */
    public void updateFormRecordVideo(final String reportCode, final String reportOptions, final String columnName, final String fileBase64) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            nodes.put("fileBase64", fileBase64);
            callRestWithTimeout("UpdateFormRecordVideoByBase64", nodes, null, 180);
        }
    }

    /**
     * Returns the articles of a message as text, or null when the online check fails or the reply
     * is not text.
     */
    public String getMessageArticles(final String messageId) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("messageId", messageId);
                JsonNode node = callRest("GetMessageArticles", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aMessageId", messageId);
                JsonNode node = callSoap("GetMessageArticles", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Sets a message's status and returns true only on a boolean true reply.
     */
    public boolean updateMessageStatus(final String messageId, final String status) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("messageId", messageId);
                nodes.put("status", status);
                final JsonNode node = callRest("UpdateMessageStatus", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aMessageId", messageId);
                nodes.put("aStatus", status);
                final JsonNode node = callSoap("UpdateMessageStatus", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Returns a message body as text, or null, with the same null cases as getMessageArticles.
     */
    public String getMessageBody(final String messageId) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("messageId", messageId);
                JsonNode node = callRest("GetMessageBody", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aMessageId", messageId);
                JsonNode node = callSoap("GetMessageBody", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Updates a schedule. The SOAP names here (aScheduleDescription, aScheduleOptions,
     * aScheduleStatus) differ from those scheduleReport sends, because each follows its own server
     * signature.
     */
    public boolean updateSchedule(final String scheduleCode, final String description, final String options,
                                  final String status, final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("scheduleCode", scheduleCode);
                nodes.put("description", description);
                nodes.put("scheduleOption", options);
                nodes.put("scheduleStatus", status);
                nodes.put("reportCode", reportCode);
                nodes.put("reportOption", reportOptions);
                final JsonNode node = callRest("UpdateSchedule", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aScheduleCode", scheduleCode);
                nodes.put("aScheduleDescription", description);
                nodes.put("aScheduleOptions", options);
                nodes.put("aScheduleStatus", status);
                nodes.put("aReportCode", reportCode);
                nodes.put("aReportOptions", reportOptions);
                JsonNode node = callSoap("UpdateSchedule", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Lists messages as RnElement items tagged 1004. Description, category and type are copied
     * from matching local reports; unlike the other list methods, the invisible flag stays as
     * parsed.
     */
    public ArrayList<RnElement> getMessages() {
        if (RFormUtil.isOnlineAvailable()) {
            ArrayList<RnElement> result = null;
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetMessagesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    result = new ArrayList<RnElement>();
                    for (JsonNode jnode : node) {
                        result.add(RnElement.fromJson(jnode, 1004));
                    }
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetMessagesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    result = ParseManager.getInstance().parseElements(node.asText(""), 1004);
                }
            }
            if (result != null && !result.isEmpty()) {
                for (RnElement rn : RFormUtil.getReportList(true)) {
                    for (RnElement rn2 : result) {
                        if (!RFormUtil.isEmpty(rn2.getReportCode()) && !RFormUtil.isEmpty(rn.getReportCode())
                                && rn.getReportCode().equalsIgnoreCase(rn2.getReportCode())) {
                            rn2.setReportDesp(rn.getReportDesp());
                            rn2.setCategory(rn.getCategory());
                            rn2.setReportType(rn.getReportType());
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Returns the raw validation array for the caller to inspect, or null for any reply that is
     * not an array. REST only.
     */
    public JsonNode validateFormColumnData(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            final JsonNode node = callRest("ValidateFormColumnData", nodes, null);
            if (node != null && !node.isNull() && node.isArray()) {
                return node;
            }
        }
        return null;
    }

    /**
     * Counts messages by status. REST sends the argument as status and SOAP as aStatus. The method
     * returns 0 when the online check fails or the reply is not an int.
     */
    public int getMessagesCount(final String fileStatus) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("status", fileStatus);
                final JsonNode node = callRest("GetMessagesCountByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt(0);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aStatus", fileStatus);
                final JsonNode node = callSoap("GetMessagesCountByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt(0);
                }
            }
        }
        return 0;
    }

    /**
     * REST-only record validation. It returns the reply array as is, or null.
     */
    public JsonNode validateFormRecord(final String reportCode, final String reportOptions, final String recordStatus) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("recordStatus", recordStatus);
            final JsonNode node = callRest("ValidateFormRecord", nodes, null);
            if (node != null && !node.isNull() && node.isArray()) {
                return node;
            }
        }
        return null;
    }

    /**
     * Needs a web client URL but no session, and sends a fixed platform value. Null means the
     * minimum version is unknown, not that there is none.
     */
    public String getMinimumClientVersion() {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("platform", "ANDROID");
            final JsonNode node = callRest("GetMinimumClientVersion", nodes, null);
            if (node != null && !node.isNull() && node.isTextual()) {
                return node.asText();
            }
        }
        return null;
    }

    /**
     * Probes the current web client URL. It sets gzip on, clears the availability flags and asks
     * for the web service version. If the error names the server's pipeline-mode restriction, it
     * retries once without gzip; any other error leaves gzip off and is reported. A non-empty
     * version marks the web client available and active. With an existing session it also loads
     * the system version and may move a SOAP service URL to the web client URL. The URL is saved
     * to AppConfig only when the first probe returns without an exception.
     */
    public void initWebClient() {
        try {
            gzipEnabled = true;
            webClientAvailable = false;
            webClientActive = false;
            webClientUrl = webClientUrl;
            // getWebServiceVersion returns the cached value without a request when
            // webClientVersion is already set. So a direct call after a successful probe does not
            // contact the server again.
            webClientVersion = getWebServiceVersion();
            AppConfig.getInstance().setWebClientUrl(webClientUrl);
            AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
        } catch (final Exception ex) {
            // retry without compression when the server cannot handle it
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("this operation requires iis integrated pipeline mode")) {
                // With gzipEnabled false, buildJsonRequest adds Accept-Encoding: identity, so the
                // retry asks for an uncompressed reply.
                try {
                    gzipEnabled = false;
                    webClientVersion = getWebServiceVersion();
                } catch (final Exception ex2) {
                    // A failing retry leaves webClientVersion empty, so the availability flags
                    // below stay false.
                    RFormUtil.reportError("setWebClientUrl", ex2);
                }
            } else {
                gzipEnabled = false;
                RFormUtil.reportError("setWebClientUrl", ex);
            }
        }
        if (!RFormUtil.isEmpty(webClientVersion)) {
            webClientAvailable = true;
            webClientActive = true;
            // The system version and the migration need a session. Without one they can run later,
            // in the SOAP branch of createDeviceSession.
            if (!RFormUtil.isEmpty(sessionId)) {
                systemVersion = getSystemVersion();
                migrateToWebClientUrl();
            }
        }
    }

    /**
     * Needs only the device id. The SOAP method name differs in letter case from the REST one, and
     * each must match its server exactly. The method returns 0 when the online check fails or the
     * reply is not an int.
     */
    public int getRTagCode() {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("deviceId", AppConfig.getInstance().getDeviceId());
                final JsonNode node = callRest("GetRTagCode", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aDeviceId", AppConfig.getInstance().getDeviceId());
                final JsonNode node = callSoap("GetrTagCode", nodes, null);
                if (node != null && !node.isNull() && node.isInt()) {
                    return node.asInt();
                }
            }
        }
        return 0;
    }

    @SneakyThrows
    public ArrayNode getRTagPairingProfiles() {
        ValueHolder<ArrayNode> holder = new ValueHolder<ArrayNode>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("getRTagPairingProfiles", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    holder.set((ArrayNode) node);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("getrTagPairingProfiles", nodes, null);
                // SOAP returns the array as JSON text
                final JsonNode profiles = node != null && node.isTextual() ? mapper.readTree(node.asText()) : null;
                if (profiles != null && profiles.isArray()) {
                    holder.set((ArrayNode) profiles);
                }
            }
        }
        return holder.get();
    }

    /**
     * Loads a report definition. Online, only the REST branch queries the server, and a result
     * with a report code is saved to Realm in the background. When the online check fails, the
     * definition comes from RFormUtil.getOfflineReport, and errors there are logged and give null.
     */
    public Report getReport(final String reportCode) {
        final ValueHolder<Report> holder = new ValueHolder<Report>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                // This mapper runs on the executor thread and may make a second blocking call,
                // getRunTimeReport, on the same executor before the definition is returned.
                final JsonNode node = callRest("GetReportDefinition", nodes, new ResponseMapper() {
                    @Override
                    public JsonNode map(final JsonNode node) {
                        if (node != null && !node.isNull() && node.isObject()) {
                            final ObjectNode result = (ObjectNode) node;
                            // older entry form definitions carry print settings only in the run-time report
                            if (ReportType.fromInt(JsonHelper.getInt(result, "Type")) == ReportType.EntryForm) {
                                // A missing SchemaVersion counts as version 0, so only version 2
                                // or later skips the extra run-time report request.
                                if (result.get("SchemaVersion") == null || result.get("SchemaVersion").asInt(0) < 2) {
                                    try {
                                        final String runTime = getRunTimeReport(reportCode);
                                        if (!RFormUtil.isEmpty(runTime)) {
                                            // Example: run-time text containing "Printer Options"
                                            // and "Once only" sets both AllowPrint and
                                            // PrintOnceOnly, because "PRINTER OPTIONS" also
                                            // contains "PRINT". The tests are substring matches on
                                            // the uppercased text.
                                            if (runTime.toUpperCase().contains("PRINT")) {
                                                result.put("AllowPrint", true);
                                            }
                                            if (runTime.toUpperCase().contains("PRINTER OPTIONS") && runTime.toUpperCase().contains("ONCE ONLY")) {
                                                result.put("PrintOnceOnly", true);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failing run-time report request is only logged, and
                                        // the definition is still returned without the extra print
                                        // flags.
                                        RFormUtil.logException("WebServiceUtil.getReport", ex);
                                    }
                                }
                            }
                            return result;
                        }
                        return null;
                    }
                });
                if (node != null && !node.isNull() && node.isObject()) {
                    holder.set(Report.fromJson(node));
                }
            }
            // Only beans with a non-empty report code are stored, under the requested reportCode
            // rather than the bean's own code.
            if (holder.get() != null && !RFormUtil.isEmpty(holder.get().getReportCode())) {
                RealmUtil.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = null;
                        try {
                            realm = RealmUtil.getRealmInstance();
                            RealmUtil.saveReportBean(realm, reportCode, holder.get());
                        } catch (final Exception ex) {
                            RFormUtil.logException("WebServiceUtil.getReport", ex);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });
            }
        } else {
            try {
                holder.set(RFormUtil.getOfflineReport(reportCode));
            } catch (final Exception ex) {
                RFormUtil.logException("WebServiceUtil.getReport", ex);
            }
        }
        return holder.get();
    }

    /**
     * Returns the report's extension text. A non-empty online reply is passed to
     * ReportExtensionTask on RealmUtil's executor. When the online check fails, the value comes
     * from the stored ReportEntity's report type field, and unlike the lookups there is no
     * offline-mode check.
     */
    public String getReportExtension(final String reportCode) {
        final ValueHolder<String> holder = new ValueHolder<String>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                final JsonNode node = callRest("GetReportExtension", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    holder.set(node.asText(""));
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                final JsonNode node = callSoap("GetReportExtension", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    holder.set(node.asText(""));
                }
            }
            if (!RFormUtil.isEmpty(holder.get())) {
                RealmUtil.getExecutorService().submit(new ReportExtensionTask(this, reportCode, holder));
            }
        } else {
            final Realm realm = RealmUtil.getRealmInstance();
            final ReportEntity entity = RealmUtil.getReportEntity(realm, reportCode);
            if (entity != null) {
                holder.set(entity.getReportType());
            }
            realm.close();
        }
        return holder.get();
    }

    /**
     * Clears the column's audio for the record and ignores the reply, using the default 60 s
     * timeout. The binary, image and video variants below differ only in the server method.
     */
    public void clearFormRecordAudio(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            callRest("ClearFormRecordAudio", nodes, null);
        }
    }

    /**
     * Option lookup for a report, with the filter sent under its own name. It caches when maxRows
     * is 0, the filter is empty, Columns and Rows are present and offline mode is on. When the
     * online check fails, it falls back to the Realm copy like getFormOptionLookup.
     */
    public ObjectNode getReportOptionLookup(final String reportCode, final int optionId, final int maxRows, final String filter) {
        final ValueHolder<ObjectNode> holder = new ValueHolder<ObjectNode>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("optionId", optionId);
                nodes.put("recordCount", maxRows);
                nodes.put("filter", filter);
                final JsonNode node = callRest("GetReportOptionLookup", nodes, new ResponseMapper() {
                    @Override
                    public JsonNode map(final JsonNode node) {
                        if (node.isArray()) {
                            final JsonNode jdNodes = node.get(0);
                            if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                                return (ObjectNode) jdNodes;
                            }
                        }
                        return null;
                    }
                });
                if (node != null && !node.isNull() && node.isObject()) {
                    holder.set((ObjectNode) node);
                }
            }
            if (maxRows == 0 && RFormUtil.isEmpty(filter) && holder.get() != null && holder.get().has("Columns")
                    && holder.get().has("Rows") && AppConfig.getInstance().isOfflineModeEnabled()) {
                RealmUtil.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = null;
                        try {
                            realm = RealmUtil.getRealmInstance();
                            RealmUtil.saveLookupDataSet(realm, reportCode, optionId, holder.get());
                        } catch (final Exception ex) {
                            RFormUtil.logException("WebServiceUtil.getReportOptionLookup", ex);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });
            }
        } else if (AppConfig.getInstance().isOfflineModeEnabled()) {
            final Realm realm = RealmUtil.getRealmInstance();
            try {
                final LookupEntity entity = RealmUtil.getLookupEntity(realm, reportCode, optionId);
                if (entity != null && !RFormUtil.isEmpty(entity.getDataSetJson())) {
                    holder.set((ObjectNode) JsonHelper.getMapper().readTree(entity.getDataSetJson()));
                }
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getReportOptionLookup", e);
            } finally {
                realm.close();
            }
        }
        return holder.get();
    }

    public void clearFormRecordBinary(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            callRest("ClearFormRecordBinaryContent", nodes, null);
        }
    }

    /**
     * Returns option definitions as text in both modes. REST parses the array into
     * ReportOptionsBean objects and serializes them with DensityUtil.serialize; SOAP returns the
     * server's text as is.
     */
    public String getReportOptions(final String reportCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                JsonNode node = callRest("GetReportOptions", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    final ArrayList<ReportOptionsBean> result = new ArrayList<ReportOptionsBean>();
                    for (final JsonNode jnode : node) {
                        result.add(ReportOptionsBean.fromJson(jnode));
                    }
                    return DensityUtil.serialize(result);
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                final JsonNode node = callSoap("GetReportOptions", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    public void clearFormRecordImage(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            callRest("ClearFormRecordImage", nodes, null);
        }
    }

    /**
     * Primary-key lookup for a report, cached under option id 0. A null filter is sent as empty
     * text. Unlike the option lookups, the save needs only Columns and runs whatever maxRows and
     * filter were, so a call with maxRows 10 and filter "A" also replaces the stored option id 0
     * data.
     */
    public ObjectNode getReportPrimaryLookup(final String reportCode, final int maxRows, final String filter) {
        final ValueHolder<ObjectNode> holder = new ValueHolder<ObjectNode>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                nodes.put("recordCount", maxRows);
                nodes.put("filter", filter != null ? filter : "");
                final JsonNode node = callRest("GetReportPrimaryLookup", nodes, new ResponseMapper() {
                    @Override
                    public JsonNode map(final JsonNode node) {
                        if (node != null && !node.isNull() && node.isArray()) {
                            final JsonNode jdNodes = node.get(0);
                            if (jdNodes != null && !jdNodes.isNull() && jdNodes.isObject()) {
                                return (ObjectNode) jdNodes;
                            }
                        }
                        return null;
                    }
                });
                if (node != null && !node.isNull() && node.isObject()) {
                    holder.set((ObjectNode) node);
                }
                if (holder.get() != null && holder.get().has("Columns") && AppConfig.getInstance().isOfflineModeEnabled()) {
                    RealmUtil.getExecutorService().submit(new Runnable() {
                        @Override
                        public void run() {
                            Realm realm = null;
                            try {
                                realm = RealmUtil.getRealmInstance();
                                RealmUtil.saveLookupDataSet(realm, reportCode, 0, holder.get());
                            } catch (final Exception ex) {
                                RFormUtil.logException("WebServiceUtil.getReportPrimaryLookup", ex);
                            } finally {
                                if (realm != null) {
                                    realm.close();
                                }
                            }
                        }
                    });
                }
            }
        } else if (AppConfig.getInstance().isOfflineModeEnabled()) {
            final Realm realm = RealmUtil.getRealmInstance();
            try {
                final LookupEntity entity = RealmUtil.getLookupEntity(realm, reportCode, 0);
                if (entity != null && !RFormUtil.isEmpty(entity.getDataSetJson())) {
                    holder.set((ObjectNode) JsonHelper.getMapper().readTree(entity.getDataSetJson()));
                }
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getReportPrimaryLookup", e);
            } finally {
                realm.close();
            }
        }
        return holder.get();
    }

    public void clearFormRecordVideo(final String reportCode, final String reportOptions, final String columnName) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            nodes.put("columnName", columnName);
            callRest("ClearFormRecordVideo", nodes, null);
        }
    }

    /**
     * Returns a list that is never null: empty when nothing arrives, otherwise items tagged 1000.
     * Online, the list goes to ReportsSaveTask on RealmUtil's executor even when it is empty. When
     * the online check fails and offline mode is on, stored report entities are filtered and
     * turned into RnElements inside a Realm transaction.
     */
    public ArrayList<RnElement> getReports() {
        final ArrayList<RnElement> list = new ArrayList<RnElement>();
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetReportsByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    for (JsonNode jnode : node) {
                        list.add(RnElement.fromJson(jnode, 1000));
                    }
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetReportsByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    list.addAll(ParseManager.getInstance().parseElements(node.asText(""), 1000));
                }
            }
            // Submitted after the list is filled, so the task receives every item added above.
            RealmUtil.getExecutorService().submit(new ReportsSaveTask(this, list));
        } else if (AppConfig.getInstance().isOfflineModeEnabled()) {
            Realm realm = null;
            try {
                realm = RealmUtil.getRealmInstance();
                // The Realm opened here is the one the transaction receives, and it is closed in
                // the finally below.
                RealmUtil.runInTransaction(realm, new RealmUtil.RealmTransaction() {
                    @Override
                    public void execute(final Realm realm) {
                        RealmResults entities = RealmUtil.getReportEntities(realm);
                        // keep only reports of type FRM that have a stored bean
                        if (entities != null && !entities.isEmpty()) {
                            entities = entities.where()
                                    .isNotNull("reportType").equalTo("reportType", "FRM")
                                    .isNotNull("beanJson").isNotEmpty("beanJson").findAll();
                        }
                        if (entities != null && !entities.isEmpty()) {
                            for (final ReportEntity entity : (RealmResults<ReportEntity>) entities) {
                                // Entities with an empty code, description or type are skipped
                                // rather than turned into partial elements.
                                if (!RFormUtil.isEmpty(entity.getReportCode()) && !RFormUtil.isEmpty(entity.getReportDescription())
                                        && !RFormUtil.isEmpty(entity.getReportType())) {
                                    final RnElement rn = RnElement.fromEntity(entity);
                                    list.add(rn);
                                }
                            }
                        }
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }

        }
        return list;
    }

    /**
     * Returns the run-time report text, an empty string for an empty text node, or null.
     * getReport's mapper scans this text for print keywords.
     */
    public String getRunTimeReport(final String reportCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("reportCode", reportCode);
                final JsonNode node = callRest("GetRunTimeReport", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText("");
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aReportCode", reportCode);
                JsonNode node = callSoap("GetRunTimeReport", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText("");
                }
            }
        }
        return null;
    }

    /**
     * Lists schedules as RnElement items tagged 1003. They are enriched from the local report
     * list, including the invisible flag, like getArticles.
     */
    public ArrayList<RnElement> getSchedules() {
        if (RFormUtil.isOnlineAvailable()) {
            ArrayList<RnElement> result = null;
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetSchedulesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isArray()) {
                    result = new ArrayList<RnElement>();
                    for (JsonNode jnode : node) {
                        result.add(RnElement.fromJson(jnode, 1003));
                    }
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetSchedulesByUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    result = ParseManager.getInstance().parseElements(node.asText(""), 1003);
                }
            }

            if (result != null && !result.isEmpty()) {
                for (RnElement rn : RFormUtil.getReportList(true)) {
                    for (RnElement rn2 : result) {
                        if (!RFormUtil.isEmpty(rn2.getReportCode()) && !RFormUtil.isEmpty(rn.getReportCode())
                                && rn.getReportCode().equalsIgnoreCase(rn2.getReportCode())) {
                            rn2.setReportDesp(rn.getReportDesp());
                            rn2.setCategory(rn.getCategory());
                            rn2.setReportType(rn.getReportType());
                            rn2.setInvisible(rn.isInvisible());
                        }
                    }
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Returns the server clock. When the online check fails or no web client URL is set, it
     * returns the device time instead. Online, a reply without usable parentheses gives null.
     */
    public Date getServerTime() {
        Date curDate = null;
        if (RFormUtil.isOnlineAvailable()
                && !RFormUtil.isEmpty(webClientUrl)) {
            // Null parameters make buildJsonRequest send an empty object as the body.
            final JsonNode node = callRest("GetServerTime", null, null);
            if (node != null && !node.isNull()) {
                // the value has the form /Date(<milliseconds>)/
                final String json = node.asText();
                // Example: "/Date(1000)/" has "(" at index 5 and ")" at index 10, so substring(6,
                // 10) is "1000" and the date is one second after the epoch. lastIndexOf uses the
                // last pair of parentheses.
                final int idx1 = json.lastIndexOf("(");
                final int idx2 = json.lastIndexOf(")");
                if (idx1 >= 0 && idx2 >= 0 && idx2 > idx1) {
                    final String val = json.substring(idx1 + 1, idx2);
                    // A java.sql.Date is returned through the Date type and holds the same
                    // millisecond value.
                    curDate = new java.sql.Date(Long.parseLong(val));
                }
            }
        } else {
            return Calendar.getInstance().getTime();
        }
        return curDate;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Creates a session for this device. If the first attempt throws, it registers the device and
     * retries once. On success it refreshes the web client path, SysGen and user info into
     * AppConfig, and on the SOAP path it may migrate to the web client URL. The outer finally
     * stamps sessionCheckedAt, saves the session, sets the session language and logs a login
     * event. It returns the new id, or null when the network check fails or no id arrives; if the
     * retry also leaves no session, the first error is rethrown.
     */
    public String createDeviceSession() {
        // Only threads other than the main looper wait, and only once for 200 ms. The call then
        // proceeds even if the other session call is still running.
        if (sessionBusy && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(200);
            } catch (final Exception ex) {
                RFormUtil.reportError("WebServiceUtil.createDeviceSession", ex);
            }
        }
        sessionBusy = true;
        try {
            if (RFormUtil.isNetworkAvailable()) {
                // Clearing the id first means any failure below returns null or throws, never the
                // previous session id.
                sessionId = null;
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("deviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("applicationVersion", AppConfig.getInstance().getApplicationVersion());
                    nodes.put("deviceToken", AppConfig.getInstance().getDeviceToken());
                    nodes.put("deviceType", AppConfig.getInstance().getDeviceType());
                    try {
                        // The web client URL is non-empty here, so callRestWithTimeout skips its
                        // own session bootstrap and cannot recurse into this method.
                        final JsonNode node = callRest("CreateDeviceSession2", nodes, null);
                        if (node != null && !node.isNull() && node.isTextual()) {
                            sessionId = node.asText("");
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("WebServiceUtil.createDeviceSession", e);
                        // the device may not be registered yet: register it and try once more
                        boolean isRegistered;
                        // A service URL equal to DEMO_SERVICE_URL, ignoring case, registers as a
                        // demo device; any other URL uses the regular registration.
                        if (getServiceUrl().toLowerCase().equalsIgnoreCase(DEMO_SERVICE_URL)) {
                            isRegistered = registerDemoDevice();
                        } else {
                            isRegistered = registerDevice();
                        }
                        if (isRegistered) {
                            try {
                                final JsonNode node = callRest("CreateDeviceSession2", nodes, null);
                                if (node != null && !node.isNull() && node.isTextual()) {
                                    sessionId = node.asText("");
                                }
                            } catch (final Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                        }
                        if (RFormUtil.isEmpty(sessionId)) {
                            // The first error is rethrown, not the retry's. The compiler allows
                            // this without a throws clause because the try block throws only
                            // unchecked exceptions.
                            throw e;
                        }
                    } finally {
                        // Runs whether the calls above succeeded or failed, but acts only when a
                        // session exists. Each follow-up has its own catch, so one failure neither
                        // skips the others nor replaces an exception already being rethrown.
                        if (!RFormUtil.isEmpty(sessionId)) {
                            try {
                                // On the REST path this returns the current web client URL and
                                // passes it back to setWebClientUrl, which does nothing when the
                                // URL is unchanged.
                                getWebClientPath();
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                            try {
                                // getSysGen also queues its own Realm save, so SysGen ends up in
                                // both AppConfig and the stored profile.
                                final SysGen sysGen = WebServiceUtil.getInstance().getSysGen();
                                if (sysGen != null) {
                                    AppConfig.getInstance().setSysGen(sysGen);
                                    AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                            try {
                                final JsonNode userInfo = WebServiceUtil.getInstance().getUserInfo();
                                if (userInfo != null) {
                                    AppConfig.getInstance().setUserId(JsonHelper.getText(userInfo, "UserID"));
                                    AppConfig.getInstance().setUserEmail(JsonHelper.getText(userInfo, "Email"));
                                    AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                        }
                    }
                } else {
                    // Same flow over SOAP. Here getWebClientPath asks the server for a web client
                    // URL, and setWebClientUrl probes it at once when it is new.
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aDeviceId", AppConfig.getInstance().getDeviceId());
                    nodes.put("aApplicationVersion", AppConfig.getInstance().getApplicationVersion());
                    nodes.put("aDeviceToken", AppConfig.getInstance().getDeviceToken());
                    nodes.put("aDeviceType", AppConfig.getInstance().getDeviceType());
                    try {
                        final JsonNode node = callSoap("CreateDeviceSession2", nodes, null);
                        if (node != null && !node.isNull() && node.isTextual()) {
                            sessionId = node.asText("");
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException("WebServiceUtil.createDeviceSession", e);
                        boolean isRegistered;
                        if (getServiceUrl().toLowerCase().equalsIgnoreCase(DEMO_SERVICE_URL)) {
                            isRegistered = registerDemoDevice();
                        } else {
                            isRegistered = registerDevice();
                        }
                        if (isRegistered) {
                            try {
                                final JsonNode node = callSoap("CreateDeviceSession2", nodes, null);
                                if (node != null && !node.isNull() && node.isTextual()) {
                                    sessionId = node.asText("");
                                }
                            } catch (final Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                        }
                        if (RFormUtil.isEmpty(sessionId)) {
                            throw e;
                        }
                    } finally {
                        if (!RFormUtil.isEmpty(sessionId)) {
                            try {
                                getWebClientPath();
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                            try {
                                final SysGen sysGen = WebServiceUtil.getInstance().getSysGen();
                                if (sysGen != null) {
                                    AppConfig.getInstance().setSysGen(sysGen);
                                    AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                            try {
                                final JsonNode userInfo = WebServiceUtil.getInstance().getUserInfo();
                                if (userInfo != null) {
                                    AppConfig.getInstance().setUserId(JsonHelper.getText(userInfo, "UserID"));
                                    AppConfig.getInstance().setUserEmail(JsonHelper.getText(userInfo, "Email"));
                                    AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                            try {
                                // Only the SOAP branch migrates, and only if the probe found the
                                // web client. migrateToWebClientUrl calls back into
                                // createDeviceSession, and migrationFailed guards against running
                                // it twice.
                                if (webClientAvailable) {
                                    systemVersion = getSystemVersion();
                                    migrateToWebClientUrl();
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("WebServiceUtil.createDeviceSession", ex);
                            }
                        }
                    }
                }
            }
        } finally {
            // The timestamp lets isSessionValid trust the new session for the next 60 seconds
            // without asking the server.
            if (!RFormUtil.isEmpty(sessionId)) {
                sessionCheckedAt = new Date();
                final AppConfig appConfig = AppConfig.getInstance();
                appConfig.setSessionId(sessionId);
                appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                // setSessionLanguage makes another server call with the new session; an exception
                // there escapes this finally.
                setSessionLanguage(appConfig.getLanguage());
                try {
                    final FirebaseAnalytics mFirebaseAnalytics = FirebaseReporter.initAnalytics(ReportNowApplication.getAppContext());
                    final Bundle params = new Bundle();
                    params.putString("method", "createDeviceSession");
                    mFirebaseAnalytics.logEvent("login", params);
                } catch (Exception ex3) {
                    RFormUtil.logException("WebServiceUtil.createDeviceSession", ex3);
                }
            }
            // Cleared in finally, so the flag resets even when an error is rethrown above.
            sessionBusy = false;
        }
        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Logs in with a user id and password and returns the new session id, or null. Errors in the
     * login call are caught and logged, and the device is never registered here. It leaves
     * sessionCheckedAt unchanged. After a session arrives it calls getWebClientPath, but it does
     * not load SysGen or user info.
     */
    public String createUserSession(final String userId, final String password) {
        if (sessionBusy && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(200);
            } catch (final Exception ex) {
                RFormUtil.reportError("WebServiceUtil.createUserSession", ex);
            }
        }
        sessionBusy = true;
        try {
            if (RFormUtil.isNetworkAvailable()) {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("userId", userId);
                    nodes.put("password", password);
                    // The old session is dropped just before the call, so a failed login leaves no
                    // session behind.
                    sessionId = null;
                    final JsonNode node = callRest("CreateUserSession", nodes, null);
                    if (node != null && !node.isNull() && node.isTextual()) {
                        sessionId = node.asText("");
                        if (!RFormUtil.isEmpty(sessionId)) {
                            getWebClientPath();
                        }
                    }
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aUserId", userId);
                    nodes.put("aPassword", password);
                    sessionId = null;
                    final JsonNode node = callSoap("CreateUserSession", nodes, null);
                    if (node != null && !node.isNull() && node.isTextual()) {
                        sessionId = node.asText("");
                        if (!RFormUtil.isEmpty(sessionId)) {
                            getWebClientPath();
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            RFormUtil.logException("WebServiceUtil.createUserSession", ex);
        } finally {
            if (!RFormUtil.isEmpty(sessionId)) {
                final AppConfig appConfig = AppConfig.getInstance();
                appConfig.setSessionId(sessionId);
                appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                setSessionLanguage(appConfig.getLanguage());
                try {
                    final FirebaseAnalytics mFirebaseAnalytics = FirebaseReporter.initAnalytics(ReportNowApplication.getAppContext());
                    final Bundle params = new Bundle();
                    params.putString("method", "createUserSession");
                    mFirebaseAnalytics.logEvent("login", params);
                } catch (Exception ex3) {
                    RFormUtil.logException("WebServiceUtil.createUserSession", ex3);
                }
            }
            sessionBusy = false;
        }
        return sessionId;
    }

    /**
     * Asks the server whether the current session is still valid; without a session or network it
     * returns false with no call. REST expects a boolean true. SOAP expects an object whose return
     * member reads "true" in any letter case, and callSoapWithTimeout builds an object only from a
     * response with two or more properties.
     */
    public boolean checkSessionInfo() {
        try {
            if (RFormUtil.isNetworkAvailable()
                    && !RFormUtil.isEmpty(sessionId)) {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("sessionId", sessionId);
                    final JsonNode node = callRest("GetSessionInfo", nodes, null);
                    return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aSessionId", sessionId);
                    final JsonNode node = callSoap("GetSessionInfo", nodes, null);
                    return node != null && !node.isNull() && node.isObject()
                            && JsonHelper.getText(node, "return").compareToIgnoreCase("true") == 0;
                }
            }
        } catch (final Exception e) {
            // servers without this method are treated as having a valid session
            if (e.getMessage().toLowerCase().contains("unknown web method")) {
                return true;
            } else {
                // Other errors are logged and give false, which isSessionValid treats as an
                // invalid session.
                RFormUtil.logException("WebServiceUtil.getSessionInfo", e);
            }
        }
        return false;
    }

    /**
     * Ends the session on the server when possible and always clears it locally. The finally
     * empties AppConfig's session, and the fields below reset even with no session, no network or
     * a failed call. It returns true only when the server confirmed with true.
     */
    public boolean deactivateSession() {
        boolean deactivated = false;
        try {
            if (!RFormUtil.isEmpty(sessionId)) {
                if (RFormUtil.isNetworkAvailable()) {
                    if (!RFormUtil.isEmpty(webClientUrl)) {
                        final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                        nodes.put("sessionId", sessionId);
                        final JsonNode node = callRest("DeactivateSession", nodes, null);
                        deactivated = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                    } else {
                        final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                        nodes.put("aSessionId", sessionId);
                        final JsonNode node = callSoap("DeactivateSession", nodes, null);
                        deactivated = node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
                    }
                }
            }
        } catch (final Exception e) {
            RFormUtil.logException("WebServiceUtil.deactivateSession", e);
        } finally {
            AppConfig.getInstance().setSessionId("");
            AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
        }
        sessionId = null;
        sessionCheckedAt = null;
        return deactivated;
    }

    /**
     * Returns the user id bound to the current session, or null when the online check fails or the
     * reply is not text.
     */
    public String getSessionUserId() {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetSessionUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                final JsonNode node = callSoap("GetSessionUserId", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    return node.asText();
                }
            }
        }
        return null;
    }

    /**
     * Deletes an article by code and returns true only on a boolean true reply.
     */
    public boolean deleteArticle(final String articleCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("articleCode", articleCode);
                final JsonNode node = callRest("DeleteArticle", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aArticleCode", articleCode);
                final JsonNode node = callSoap("DeleteArticle", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * REST only. It returns the user object whose UserID and Email fields createDeviceSession
     * copies into AppConfig, or null.
     */
    public JsonNode getUserInfo() {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            final JsonNode node = callRest("GetUserInfo", nodes, null);
            if (node != null && !node.isNull() && node.isObject()) {
                return node;
            }
        }
        return null;
    }

    /**
     * Deletes a favorite by code and returns true only on a boolean true reply.
     */
    public boolean deleteFavorite(final String favoriteCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("favoriteCode", favoriteCode);
                final JsonNode node = callRest("DeleteFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aFavoriteCode", favoriteCode);
                final JsonNode node = callSoap("DeleteFavorite", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Fetches company settings. Online, REST fills a SysGen field by field from the object, and
     * SOAP takes the first element ParseManager parses; errors are logged and give null. Any
     * online result, even null, is then serialized and saved to the profile for serviceUrl in
     * Realm on a background thread. When the online check fails, the stored JSON is read back.
     */
    public SysGen getSysGen() {
        final ValueHolder<SysGen> holder = new ValueHolder<SysGen>();
        if (RFormUtil.isOnlineAvailable()) {
            try {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("sessionId", sessionId);
                    final JsonNode node = callRest("GetSysGen", nodes, null);
                    if (node != null && !node.isNull() && node.isObject()) {
                        final SysGen bean = new SysGen();
                        bean.companyId = JsonHelper.getText(node, "CompanyId");
                        bean.companyName = JsonHelper.getText(node, "CompanyName");
                        bean.address = JsonHelper.getText(node, "Address");
                        bean.telephoneNo = JsonHelper.getText(node, "TelephoneNo");
                        bean.faxNo = JsonHelper.getText(node, "FaxNo");
                        bean.isPasscodeRequested = JsonHelper.getBoolean(node, "IsPasscodeRequested");
                        bean.applicationInternetLink = JsonHelper.getText(node, "ApplicationInternetLink");
                        bean.createBy = JsonHelper.getText(node, "CreateBy");
                        bean.createDate = JsonHelper.getText(node, "CreateDate");
                        bean.lastUpdateBy = JsonHelper.getText(node, "LastUpdateBy");
                        bean.lastUpdateDate = JsonHelper.getText(node, "LastUpdateDate");
                        holder.set(bean);
                    }
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aSessionId", sessionId);
                    final JsonNode node = callSoap("GetSysGen", nodes, null);
                    if (node != null && !node.isNull() && node.isTextual()) {
                        final List<SysGen> list = ParseManager.getInstance().parseSysGen(node.asText(""));
                        if (!list.isEmpty()) {
                            holder.set(list.get(0));
                        }
                    }
                }
                RealmUtil.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = null;
                        try {
                            realm = RealmUtil.getRealmInstance();
                            final String sysGenJson = JsonHelper.getMapper().writeValueAsString(holder.get());
                            // serviceUrl is read when the task runs, not when it is submitted, so
                            // a service URL change in between saves under the new URL.
                            RealmUtil.saveProfileFieldValues(realm, serviceUrl, new Hashtable<String, Object>() {
                                {
                                    put("sysGenJson", sysGenJson);
                                }
                            });
                        } catch (final Exception ex) {
                            RFormUtil.logException("WebServiceUtil.getSysGen", ex);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getSysGen", e);
            }
        } else {
            // The offline read here does not check whether offline mode is enabled, unlike the
            // lookup methods.
            final Realm realm = RealmUtil.getRealmInstance();
            try {
                final ProfileEntity entity = RealmUtil.getCurrentProfileEntity(realm);
                if (entity != null && !RFormUtil.isEmpty(entity.getSysGenJson())) {
                    holder.set((SysGen) JsonHelper.getMapper().readValue(entity.getSysGenJson(), SysGen.class));
                }
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.getSysGen", e);
            } finally {
                realm.close();
            }
        }
        return holder.get();
    }

    /**
     * Deletes the identified record over REST and ignores the reply, so only an exception signals
     * failure.
     */
    public void deleteFormRecord(final String reportCode, final String reportOptions) {
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            callRest("DeleteFormRecord", nodes, null);
        }
    }

    /**
     * Returns the cached system version. It fetches only when the cache is empty, the web client
     * is available, the network check passes, and both a session and a web client URL exist. Any
     * error is swallowed and leaves the cached value, which may be null or empty.
     */
    public String getSystemVersion() {
        try {
            if (RFormUtil.isEmpty(systemVersion)
                    && webClientAvailable
                    && RFormUtil.isNetworkAvailable()
                    && !RFormUtil.isEmpty(sessionId)
                    && !RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                final JsonNode node = callRest("GetSystemVersion", nodes, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    systemVersion = node.asText("");
                    final AppConfig appConfig = AppConfig.getInstance();
                    // AppConfig is written only when a non-empty value differs from the stored
                    // one, so repeated fetches do not save again.
                    if (!RFormUtil.isEmpty(systemVersion) && !systemVersion.equals(appConfig.getSystemVersion())) {
                        appConfig.setSystemVersion(systemVersion);
                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                    }
                }
            }
        } catch (final Exception ex) {
        }
        return systemVersion;
    }

    /**
     * Deletes a message by id and returns true only on a boolean true reply.
     */
    public boolean deleteMessage(final String messageId) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("messageId", messageId);
                final JsonNode node = callRest("DeleteMessage", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aMessageId", messageId);
                final JsonNode node = callSoap("DeleteMessage", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Resolves the REST base URL: the current one if set, otherwise from the SOAP service. The
     * result always goes to setWebClientUrl. So a call while the network check fails passes null
     * and clears a stored web client URL and its probed flags, and a newly found URL is probed at
     * once.
     */
    public String getWebClientPath() {
        String result = null;
        try {
            if (RFormUtil.isNetworkAvailable()) {
                if (!RFormUtil.isEmpty(webClientUrl)) {
                    result = webClientUrl;
                } else {
                    final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                    nodes.put("aSessionId", sessionId);
                    final JsonNode node = callSoap("GetWebClientPath", nodes, null);
                    if (node != null && !node.isNull() && node.isTextual()) {
                        result = node.asText("");
                    }
                }
            }
        } catch (final Exception e) {
            RFormUtil.logException("WebServiceUtil.getWebClientPath", e);
        }
        setWebClientUrl(result);
        return result;
    }

    /**
     * Deletes a schedule by code and returns true only on a boolean true reply.
     */
    public boolean deleteSchedule(final String scheduleCode) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("scheduleCode", scheduleCode);
                final JsonNode node = callRest("DeleteSchedule", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aScheduleCode", scheduleCode);
                final JsonNode node = callSoap("DeleteSchedule", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    public String getWebClientUrl() {
        return webClientUrl;
    }

    /**
     * Deletes the user's messages by age in days; the count is sent as days on REST and aDays on
     * SOAP.
     */
    public boolean deleteUserMessagesByDays(final int descriptionDays) {
        if (RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("sessionId", sessionId);
                nodes.put("days", descriptionDays);
                final JsonNode node = callRest("DeleteUserMessagesByDays", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            } else {
                final ObjectNode nodes = mapper.getNodeFactory().objectNode();
                nodes.put("aSessionId", sessionId);
                nodes.put("aDays", descriptionDays);
                final JsonNode node = callSoap("DeleteUserMessagesByDays", nodes, null);
                return node != null && !node.isNull() && node.isBoolean() && node.asBoolean(false);
            }
        }
        return false;
    }

    /**
     * Returns the cached web service version. It calls GetWebServiceVersion, without parameters or
     * session, only when the cache is empty. It is the probe initWebClient uses, and errors
     * propagate to that caller.
     */
    public String getWebServiceVersion() {
        if (RFormUtil.isEmpty(webClientVersion) && RFormUtil.isOnlineAvailable()) {
            if (!RFormUtil.isEmpty(webClientUrl)) {
                final JsonNode node = callRest("GetWebServiceVersion", null, null);
                if (node != null && !node.isNull() && node.isTextual()) {
                    webClientVersion = node.asText();
                    final AppConfig appConfig = AppConfig.getInstance();
                    if (!RFormUtil.isEmpty(webClientVersion) && !webClientVersion.equals(appConfig.getWebClientVersion())) {
                        appConfig.setWebClientVersion(webClientVersion);
                        appConfig.saveAppConfig(ReportNowApplication.getAppContext());
                    }
                }
            }
        }
        return webClientVersion;
    }

    /**
     * Releases the base client. It evicts pooled connections, shuts down the dispatcher's executor
     * and waits up to 5 seconds for running calls, then drops the reference. An interrupted wait
     * is logged and the reference is still dropped.
     */
    public void destroyClient() {
        if (client != null) {
            final ConnectionPool pool = client.connectionPool();
            pool.evictAll();
            RFormUtil.logDebug("destroyClient", String.format("OKHTTP connections idle: %d, all: %d", pool.idleConnectionCount(), pool.connectionCount()));
            final ExecutorService executor = client.dispatcher().executorService();
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
                RFormUtil.logDebug("destroyClient", "OKHTTP ExecutorService closed.");
            } catch (InterruptedException e) {
                RFormUtil.logWarning("destroyClient", "InterruptedException on destroy()", e);
            }
            client = null;
        }
    }

    /**
     * Inserts a record with a 180 s timeout and returns the reply's fields as text in reply order:
     * {ID: 5, NAME: "x"} gives ID → "5" and NAME → "x". Nested objects or arrays become empty text
     * through asText. The map is empty when nothing usable arrives.
     */
    public LinkedHashMap<String, String> insertFormRecord(final String reportCode, final String reportOptions) {
        final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        if (RFormUtil.isOnlineAvailable() && !RFormUtil.isEmpty(webClientUrl)) {
            final ObjectNode nodes = mapper.getNodeFactory().objectNode();
            nodes.put("sessionId", sessionId);
            nodes.put("reportCode", reportCode);
            nodes.put("reportOptions", reportOptions);
            final JsonNode node = callRestWithTimeout("InsertFormRecord", nodes, null, 180);
            if (node != null && !node.isNull() && node.isObject()) {
                final Iterator<String> iterStr = node.fieldNames();
                while (iterStr.hasNext()) {
                    final String fName = iterStr.next();
                    result.put(fName, node.get(fName).asText());
                }
            }
        }
        return result;
    }

    /**
     * Returns whether the session can be used, asking the server at most once a minute. A check 61
     * s ago gives toSeconds(61000) = 61 > 60, so the server is asked again. A check 60.9 s ago
     * truncates to 60 and returns true without even looking at sessionId. An invalid result clears
     * the session in memory and in AppConfig but does not deactivate it on the server.
     */
    public boolean isSessionValid() {
        boolean isValid = true;
        // the session is re-checked on the server at most once a minute
        if (sessionCheckedAt == null || TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - sessionCheckedAt.getTime()) > 60) {
            if (!RFormUtil.isNetworkAvailable() || RFormUtil.isEmpty(sessionId)) {
                isValid = false;
            } else {
                try {
                    if (!checkSessionInfo()) {
                        isValid = false;
                        // Nulling the timestamp makes the next call ask the server again.
                        sessionCheckedAt = null;
                    } else {
                        sessionCheckedAt = new Date();
                    }
                } catch (final Exception ex) {
                    isValid = false;
                    RFormUtil.logException("WebServiceUtil.isSessionValid", ex);
                }
            }
        }
        if (!isValid) {
            sessionId = null;
            AppConfig.getInstance().setSessionId("");
            AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
        }
        return isValid;
    }

    /**
     * Default SOAP call: a timeout of 0 becomes the 60 s default inside callSoapWithTimeout.
     */
    private JsonNode callSoap(final String method, final ObjectNode nodes, final ResponseMapper rm) {
        return callSoapWithTimeout(method, nodes, rm, 0);
    }

    @SneakyThrows
    private JsonNode callSoapWithTimeout(final String method, final ObjectNode nodes, final ResponseMapper rm, final int timeout) {
        if (RFormUtil.isEmpty(serviceUrl)) {
            setServiceUrl(AppConfig.getInstance().getServiceURL());
        }
        if (!RFormUtil.isEmpty(serviceUrl)) {
            final Future<JsonNode> task = executor.submit(new Callable<JsonNode>() {
                @Override
                public JsonNode call() throws Exception {
                    try {
                        // Each parameter becomes a string property, in the order it was put, so an
                        // int 3 is sent as "3".
                        final SoapObject request = new SoapObject("http://service.example/", method);
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        if (nodes != null) {
                            Map.Entry<String, JsonNode> entry;
                            final Iterator<Map.Entry<String, JsonNode>> propIter = nodes.fields();
                            while (propIter.hasNext()) {
                                entry = propIter.next();
                                request.addProperty(entry.getKey(), entry.getValue().asText(""));
                            }
                        }
                        envelope.dotNet = false;
                        envelope.setOutputSoapObject(request);
                        // ksoap2 takes milliseconds; a negative timeout means no practical limit
                        int timeoutMillis = 60 * 1000;
                        if (timeout > 0) {
                            timeoutMillis = timeout * 1000;
                        } else if (timeout < 0) {
                            timeoutMillis = Integer.MAX_VALUE;
                        }
                        Transport transport;
                        // For HTTPS the URL is split into host, port and path, which
                        // HttpsTransportSE takes separately. A URL without a port gets 443 because
                        // Uri.getPort returns -1 in that case.
                        if (serviceUrl.toLowerCase().startsWith("https")) {
                            final Uri uri = Uri.parse(serviceUrl);
                            final String host = uri.getHost();
                            int port = 443;
                            if (uri.getPort() > 0) {
                                port = uri.getPort();
                            }
                            String path = uri.getPath();
                            transport = new HttpsTransportSE(host, port, path, timeoutMillis);
                        } else {
                            transport = new HttpTransportSE(serviceUrl, timeoutMillis);
                        }
                        transport.debug = false;
                        // The SOAP action is the fixed interface prefix followed by the method
                        // name.
                        transport.call("urn:ReportWebIntf-IReportWeb#" + method, envelope);
                        // A SOAP fault becomes a plain Exception carrying the fault string.
                        // Callers see it wrapped in ExecutionException and match it by substring.
                        if (envelope.bodyIn instanceof SoapFault) {
                            final SoapFault fault = (SoapFault) envelope.bodyIn;
                            throw new Exception(fault.faultstring);
                        } else if (envelope.bodyIn instanceof SoapObject) {
                            final SoapObject result = (SoapObject) envelope.bodyIn;
                            JsonNode node = null;
                            if (result.getPropertyCount() > 0) {
                                final ObjectNode json = mapper.getNodeFactory().objectNode();
                                PropertyInfo pi;
                                // Each returned property is copied into a JSON field by its
                                // declared Java type; any other type falls back to its string
                                // form.
                                for (int idx = 0; idx < result.getPropertyCount(); idx += 1) {
                                    pi = result.getPropertyInfo(idx);
                                    if (String.class.equals(pi.getType())) {
                                        json.put(pi.getName(), String.valueOf(pi.getValue()));
                                    } else if (Boolean.class.equals(pi.getType())) {
                                        json.put(pi.getName(), ((Boolean) pi.getValue()).booleanValue());
                                    } else if (Integer.class.equals(pi.getType())) {
                                        json.put(pi.getName(), ((Integer) pi.getValue()).intValue());
                                    } else if (Long.class.equals(pi.getType())) {
                                        json.put(pi.getName(), ((Long) pi.getValue()).longValue());
                                    } else if (Float.class.equals(pi.getType())) {
                                        json.put(pi.getName(), ((Float) pi.getValue()).floatValue());
                                    } else if (Double.class.equals(pi.getType())) {
                                        json.put(pi.getName(), ((Double) pi.getValue()).doubleValue());
                                    } else if (Byte[].class.equals(pi.getType())) {
                                        json.put(pi.getName(), (byte[]) pi.getValue());
                                    } else {
                                        json.put(pi.getName(), String.valueOf(pi.getValue()));
                                    }
                                }
                                // a single property is returned as its bare value
                                if (result.getPropertyCount() == 1) {
                                    // fieldNames().next() gives the only field, so a single
                                    // Boolean property yields the BooleanNode that callers test
                                    // with isBoolean.
                                    node = json.get(json.fieldNames().next());
                                } else if (result.getPropertyCount() > 1) {
                                    node = json;
                                }
                            }
                            // The mapper also runs when node is null, for example for a response
                            // with no properties.
                            if (rm != null) {
                                node = rm.map(node);
                            }
                            return node;
                        }
                    } catch (final Exception e) {
                        RFormUtil.logException(method, e);
                        throw e;
                    }
                    // Reached when bodyIn is neither a fault nor a SoapObject.
                    return null;
                }
            });
            return task.get();
        }
        return null;
    }

    /**
     * Non-positive timeouts fall back to 10 for connect and 60 for read and write, in the given
     * unit: createClient(0, 30, -1, SECONDS) gives 10, 30 and 60 seconds. Failed connections are
     * retried, and every request passes through RequestInterceptor.
     */
    static OkHttpClient createClient(final int connectTimeout, final int readTimeout, final int writeTimeout, final TimeUnit unit) {
        final int cSeconds = connectTimeout > 0 ? connectTimeout : 10;
        final int rSeconds = readTimeout > 0 ? readTimeout : 60;
        final int wSeconds = writeTimeout > 0 ? writeTimeout : 60;
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(cSeconds, unit)
                .readTimeout(rSeconds, unit)
                .writeTimeout(wSeconds, unit)
                .addInterceptor(new RequestInterceptor())
                .build();
    }

    /**
     * Same as createClient with its fallback values passed explicitly in seconds.
     */
    static OkHttpClient createDefaultClient() {
        return createClient(10, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Replaces the base client and shuts down any existing one first, so its pool and dispatcher
     * threads are released.
     */
    private void initClient() {
        if (client != null) {
            destroyClient();
        }
        client = createDefaultClient();
    }

    /**
     * Builds a POST to the method's path under webClientUrl with the parameters as a JSON body.
     * Null parameters or a serialization error send an empty object. It runs on the worker thread,
     * so it reads webClientUrl and gzipEnabled as they are when the task starts, not when it was
     * submitted.
     */
    private Request buildJsonRequest(final String method, final ObjectNode nodes) {
        String json = null;
        if (nodes != null) {
            try {
                json = mapper.writeValueAsString(nodes);
            } catch (final Exception e) {
                RFormUtil.logException("WebServiceUtil.buildJsonRequest", e);
            }
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json != null && json.length() > 0 ? json : "{}");
        Request.Builder builder = new Request.Builder()
                .url(String.format("%s/reportnow.asmx/%s", webClientUrl, method))
                .header("User-Agent", USER_AGENT)
                .header("Connection", "keep-alive")
                .post(body);
        // With gzip enabled, no Accept-Encoding header is set, so OkHttp adds gzip itself and
        // decompresses transparently; identity asks the server for an uncompressed body.
        if (!gzipEnabled) {
            builder.header("Accept-Encoding", "identity");
        }
        return builder.build();
    }

    /**
     * Default REST call with timeout 60, which getClientWithTimeout maps to the base client.
     */
    private JsonNode callRest(final String method, final ObjectNode nodes, final ResponseMapper rm) {
        return callRestWithTimeout(method, nodes, rm, 60);
    }

    @SneakyThrows
    private JsonNode callRestWithTimeout(final String method, final ObjectNode nodes, final ResponseMapper rm, final int timeout) {
        if (RFormUtil.isEmpty(webClientUrl)) {
            try {
                // webClientUrl is empty here, so createDeviceSession takes its SOAP branch and may
                // itself set webClientUrl through getWebClientPath.
                if (RFormUtil.isEmpty(sessionId)) {
                    createDeviceSession();
                }
                if (!RFormUtil.isEmpty(sessionId)) {
                    getWebClientPath();
                }
            } catch (final Exception e) {
                RFormUtil.logException(method, e);
            }
        }
        if (!RFormUtil.isEmpty(webClientUrl)) {
            final Future<JsonNode> task = executor.submit(new Callable<JsonNode>() {
                @Override
                public JsonNode call() throws IOException {
                    Response response = null;
                    try {
                        final Request request = buildJsonRequest(method, nodes);
                        final OkHttpClient client = getClientWithTimeout(timeout);
                        response = client.newCall(request).execute();
                        // Any status other than 200 is an error, including other 2xx codes;
                        // getErrorMessage supplies the message.
                        if (response.code() != 200) {
                            throw new RuntimeException(getErrorMessage(method, response));
                        } else {
                            JsonNode node = null;
                            if (response.body() != null) {
                                final InputStream istream = response.body().byteStream();
                                if (istream != null) {
                                    final BufferedInputStream bstream = new BufferedInputStream(istream);
                                    final JsonNode body = JsonHelper.getMapper()
                                            .readTree(bstream);
                                    // The reply value sits under the body's d member. A body
                                    // without it yields null, which rm still receives.
                                    if (body != null && body.has("d")) {
                                        node = body.get("d");
                                    }
                                }
                            }
                            // the result may be JSON wrapped in a string
                            if (node != null && !node.isNull() && node.isTextual()) {
                                try {
                                    final String json = node.asText();
                                    // Only text that starts and ends with matching brackets is
                                    // re-parsed: "[1,2]" becomes an array node, while "ok" or "[a"
                                    // stay text. A parse failure is logged and the text is kept.
                                    if (json != null && json.length() > 0 && (json.startsWith("{") && json.endsWith("}") || json.startsWith("[") && json.endsWith("]"))) {
                                        node = mapper.readTree(json);
                                    }
                                } catch (final Exception e) {
                                    RFormUtil.logException(method, e);
                                }
                            }
                            if (rm != null) {
                                node = rm.map(node);
                            }

                            return node;
                        }
                    } catch (final NetworkOnMainThreadException ex) {
                        // Turned into a RuntimeException with a readable message, which the caller
                        // receives wrapped in ExecutionException.
                        final String message = String.format("Web service call [%s] cannot execute on main thread", method);
                        RFormUtil.logError(method, message, ex);
                        throw new RuntimeException(message);
                    } catch (final Exception e) {
                        RFormUtil.logException(method, e);
                        throw e;
                    } finally {
                        if (response != null) {
                            // Closing the body releases the connection back to the pool, on
                            // success and on error alike.
                            response.body().close();
                        }
                    }
                }
            });
            return task.get();
        }
        return null;
    }

    /**
     * Builds the message for a non-200 reply. When the jsonerror header is "true", it parses the
     * body, uses its Message and logs Message and StackTrace. Otherwise, or when no message is
     * found, it reads the body as text. An empty body gives a fixed generic message, and a failure
     * reading the body leaves null.
     */
    private static String getErrorMessage(final String method, final Response response) {
        String result = null;
        try {
            // header with a default returns an empty string when the header is missing, so
            // contentEquals never sees null.
            final String jsonError = response.header("jsonerror", "");
            if (jsonError.contentEquals("true")) {
                final InputStream istream = response.body().byteStream();
                if (istream != null) {
                    final BufferedInputStream bstream = new BufferedInputStream(istream);
                    final JsonNode node = JsonHelper.getMapper().readTree(bstream);
                    if (node != null && !node.isNull() && node.isObject()) {
                        if (node.has("Message")) {
                            final String message = node.get("Message").asText();
                            if (!RFormUtil.isEmpty(message)) {
                                Log.e(method, message);
                                result = message;
                            }
                        }
                        if (node.has("StackTrace")) {
                            String details = node.get("StackTrace").asText();
                            if (!RFormUtil.isEmpty(details)) {
                                Log.e(method, details);
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            RFormUtil.logException("WebServiceUtil.getErrorMessage", ex);
        }
        if (RFormUtil.isEmpty(result)) {
            try {
                result = response.body().string();
                if (RFormUtil.isEmpty(result)) {
                    result = "Unexpected server error detected";
                }
            } catch (Exception ex) {
                RFormUtil.logException("WebServiceUtil.getErrorMessage", ex);
            }
        }
        return result;
    }

    /**
     * Post-processes the parsed reply on the worker thread before callRestWithTimeout or
     * callSoapWithTimeout returns it. It receives null when no value arrived and may return null
     * to signal no result.
     */
    private interface ResponseMapper {
        JsonNode map(final JsonNode node);
    }

    /**
     * Decodes Base64 text with flags 0, Android's default. Non-text or null input gives null, and
     * malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private byte[] decodeBase64Text(final JsonNode node) {
        if (node != null) {
            if (!node.isNull() && node.isTextual()) {
                return Base64.decode(node.asText(), 0);
            }
        }
        return null;
    }


    /**
     * Packs an array of numbers into bytes. ByteArrayOutputStream.write keeps only the low 8 bits,
     * so 255 and -1 both become 0xFF and 256 becomes 0x00. Elements that asInt cannot read as
     * numbers count as 0. Null or non-array input gives null.
     */
    private byte[] readByteArray(final JsonNode node) throws IOException {
        byte[] result = null;
        if (node != null) {
            if (!node.isNull() && node.isArray()) {
                final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                for (final JsonNode jnode : node) {
                    ostream.write(jnode.asInt());
                }
                result = ostream.toByteArray();
                ostream.close();
            }
        }
        return result;
    }

    /**
     * Moves a session from a SOAP service URL to the web client URL the server reported. It acts
     * only for a non-demo URL ending in the SOAP path, with a known web client URL, session and
     * version and an available web client, and only when the two URLs differ ignoring case. It
     * deactivates the old session, switches serviceUrl and creates a device session there; success
     * saves the new URL. With no session it restores the old URL and creates a SOAP session again.
     */
    private void migrateToWebClientUrl() {
        // also guards against re-entry through createDeviceSession
        if (!migrationFailed) {
            try {
                final String lc = getServiceUrl().toLowerCase();
                if (!lc.equalsIgnoreCase(DEMO_SERVICE_URL)
                        && lc.endsWith("/soap/ireportweb")
                        && !RFormUtil.isEmpty(getWebClientUrl())
                        && !RFormUtil.isEmpty(getSessionId())
                        && !RFormUtil.isEmpty(webClientVersion)
                        && isWebClientAvailable()) {
                    final String webLc = getWebClientUrl().toLowerCase();
                    if (!lc.equalsIgnoreCase(webLc)) {
                        // Set before the nested calls, so the SOAP branch of createDeviceSession,
                        // reached through the fallback below, skips migration.
                        migrationFailed = true;
                        try {
                            deactivateSession();
                            // The URL lacks the SOAP suffix, so setServiceUrl hands it to
                            // setWebClientUrl, which probes again only if it differs from the
                            // stored one. The session is already cleared, so initWebClient does
                            // not migrate.
                            setServiceUrl(webLc);
                            if (!RFormUtil.isEmpty(createDeviceSession())) {
                                AppConfig.getInstance().setServiceURL(webLc);
                                AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                            }
                        } catch (final Exception ex) {
                            RFormUtil.logException("migrateToWebClientUrl", ex);
                            migrationFailed = true;
                            setSessionId(null);
                        } finally {
                            // fall back to the original service URL when no session could be created
                            if (RFormUtil.isEmpty(getSessionId())) {
                                // setServiceUrl with the SOAP URL sets webClientUrl to null
                                // directly, so createDeviceSession below takes its SOAP branch.
                                setServiceUrl(lc);
                                AppConfig.getInstance().setServiceURL(lc);
                                AppConfig.getInstance().saveAppConfig(ReportNowApplication.getAppContext());
                                createDeviceSession();
                            }
                        }
                        // Cleared after each attempt, successful or not, so a later SOAP session
                        // creation may try the move again.
                        migrationFailed = false;
                    }
                }
            } catch (final Exception ex) {
                RFormUtil.logException("migrateToWebClientUrl", ex);
            }
        }
    }

}
