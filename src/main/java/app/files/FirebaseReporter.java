package app.files;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends app context and errors to Firebase. initAnalytics reads AppConfig, normalises the server,
 * device, user and version values into static fields, and pushes them to Analytics user properties
 * and Crashlytics custom keys. logViewReport later copies those same static fields into each view
 * event, so its events carry context only after initAnalytics has run. logError drops expected
 * failures by exception type and message text and records the rest to Crashlytics. Each method
 * wraps its work in a try/catch for Exception.
 */
public abstract class FirebaseReporter {
    /**
     * These three switches gate analytics setup, view events and error recording in turn, and all
     * start enabled.
     */
    private static boolean analyticsEnabled = true;
    private static boolean viewEventEnabled = true;
    private static boolean errorLoggingEnabled = true;

    /**
     * initAnalytics caches these and logViewReport reads them back; they stay null until
     * initAnalytics sets them.
     */
    private static String appVersion;
    /**
     * logError fills this list on its first reporting call and reuses it afterwards.
     */
    private static List<String> errorMessagePatterns;
    private static String serverUrl;
    private static String userId;
    private static String deviceId;
    private static String webClientUrl;
    private static String webClientVersion;
    private static String systemVersion;
    private static String companyName;

    //region Public static
    public static FirebaseAnalytics initAnalytics(Context context) {
        // Stays null when analytics is disabled or FirebaseAnalytics.getInstance throws, and
        // logViewReport ignores a null instance.
        FirebaseAnalytics result = null;
        if (analyticsEnabled) {
            try {
                result = FirebaseAnalytics.getInstance(context);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (result != null) {
                    AppConfig config = AppConfig.getInstance();
                    // Each value has its own try, so a failure reading one setting is reported and
                    // the remaining values are still set.
                    try {
                        // Lowercasing first lets the literal removals below match whatever case
                        // the configured URL uses, leaving the address without its scheme or the
                        // service path.
                        serverUrl = config.getServiceURL().toLowerCase();
                        serverUrl = serverUrl.replaceAll("/soap/ireportweb", "");
                        serverUrl = serverUrl.replaceAll("https://", "");
                        serverUrl = serverUrl.replaceAll("http://", "");
                        // Cuts the value to its first 36 characters, the same cap used for the
                        // device id, version and user id below.
                        if (serverUrl.length() > 36) {
                            serverUrl = serverUrl.substring(0, 36);
                        }
                        result.setUserProperty("server_url", serverUrl);
                        crashlytics.setCustomKey("server_url", serverUrl);
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        if (!RFormUtil.isEmpty(config.getDeviceId())) {
                            deviceId = config.getDeviceId().toLowerCase();
                            if (!RFormUtil.isEmpty(deviceId) && (deviceId.length() > 36)) {
                                deviceId = deviceId.substring(0, 36);
                            }
                            result.setUserProperty("device_id", deviceId);
                            crashlytics.setCustomKey("device_id", deviceId);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        // String.format turns a null version into "vnull" instead of throwing, so
                        // only a failure getting AppConfig reaches this catch.
                        appVersion = String.format("v%s", AppConfig.getInstance().getApplicationVersion());
                        if (appVersion.length() > 36) {
                            appVersion = appVersion.substring(0, 36);
                        }
                        result.setUserProperty("version", appVersion);
                        crashlytics.setCustomKey("version", appVersion);
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        if (!RFormUtil.isEmpty(config.getUserId())) {
                            userId = config.getUserId().toLowerCase();
                            if (userId.length() > 36) {
                                userId = userId.substring(0, 36);
                            }
                            // The user id goes to Analytics through setUserId rather than as a
                            // user property, and to Crashlytics as the custom key userId.
                            result.setUserId(userId);
                            crashlytics.setCustomKey("userId", userId);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        // This value, the web client version, the system version and the company
                        // name are stored without truncation and sent only to Crashlytics here,
                        // and logViewReport adds them to events later.
                        webClientUrl = config.getWebClientUrl();
                        if (!RFormUtil.isEmpty(webClientUrl)) {
                            crashlytics.setCustomKey("webrn_url", webClientUrl);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        webClientVersion = config.getWebClientVersion();
                        if (!RFormUtil.isEmpty(webClientVersion)) {
                            crashlytics.setCustomKey("webrn_version", webClientVersion);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        systemVersion = config.getSystemVersion();
                        if (!RFormUtil.isEmpty(systemVersion)) {
                            crashlytics.setCustomKey("rnsrv_version", systemVersion);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    try {
                        companyName = config.getCompanyName();
                        if (!RFormUtil.isEmpty(companyName)) {
                            crashlytics.setCustomKey("company_name", companyName);
                        }
                    } catch (Exception exception) {
                        RFormUtil.reportError("getInstance", exception);
                    }
                    // A Crashlytics user id is set only when all three parts exist, so server,
                    // user and device values a, b and c give "a|b|c". Because the fields are
                    // static, a value from an earlier call stays in place if a later call fails to
                    // refresh it.
                    if (!RFormUtil.isEmpty(serverUrl) &&
                            !RFormUtil.isEmpty(userId) &&
                            !RFormUtil.isEmpty(deviceId)) {
                        crashlytics.setUserId(serverUrl + "|" + userId + "|" + deviceId);
                    }
                }
            } catch (Exception exception) {
                // Failures outside the per-value blocks, such as getting the Firebase instances,
                // go to logException. result may already hold the Analytics instance and is still
                // returned.
                RFormUtil.logException("FirebaseUtil.getInstance", exception);
            }
        }
        return result;
    }

    public static void logError(String source, Throwable error) {
        try {
            // Nothing is recorded when error logging is off or the build is debuggable.
            if (errorLoggingEnabled && !ReportNowApplication.isDebuggable()) {
                boolean report = true;
                // Falls back to the localized message when getMessage is empty, and if both are
                // empty the error is not reported.
                String message = error.getMessage();
                if (RFormUtil.isEmpty(message)) {
                    message = error.getLocalizedMessage();
                }
                // The patterns cover expected failures such as network, SQL and server-side
                // validation errors, and messages matching them are not sent to Crashlytics.
                if (errorMessagePatterns == null) {
                    errorMessagePatterns = new ArrayList<>();
                    errorMessagePatterns.add("access violation");
                    errorMessagePatterns.add("arguments are of the wrong type, are out of acceptable range, or are in conflict with one another");
                    errorMessagePatterns.add("article not found");
                    errorMessagePatterns.add("at least one of the following parameters must be specified");
                    errorMessagePatterns.add("cannot be modified");
                    errorMessagePatterns.add("cannot insert explicit value for identity column");
                    errorMessagePatterns.add("cannot open database");
                    errorMessagePatterns.add("column does not allow nulls");
                    errorMessagePatterns.add("connect timed out");
                    errorMessagePatterns.add("connection reset by peer");
                    errorMessagePatterns.add("connection timed out");
                    errorMessagePatterns.add("could not find stored procedure");
                    errorMessagePatterns.add("could not update; currently locked");
                    errorMessagePatterns.add("device already registered");
                    errorMessagePatterns.add("duplicate values in the index, primary key, or relationship");
                    errorMessagePatterns.add("exceeds the maximum size");
                    errorMessagePatterns.add("failed to connect to");
                    errorMessagePatterns.add("filter cannot be opened");
                    errorMessagePatterns.add("incorrect syntax near");
                    errorMessagePatterns.add("invalid column name");
                    errorMessagePatterns.add("invalid device");
                    errorMessagePatterns.add("invalid int:");
                    errorMessagePatterns.add("invalid length parameter passed to the left or substring function");
                    errorMessagePatterns.add("invalid object name");
                    errorMessagePatterns.add("invalid value for field");
                    errorMessagePatterns.add("item cannot be found in the collection corresponding to the requested name or ordinal");
                    errorMessagePatterns.add("list index out of bounds (");
                    errorMessagePatterns.add("login failed for user");
                    errorMessagePatterns.add("logo file not found");
                    errorMessagePatterns.add("missing connection or connectionstring");
                    errorMessagePatterns.add("missing sql property");
                    errorMessagePatterns.add("multi-part identifier");
                    errorMessagePatterns.add("must declare the scalar variable");
                    errorMessagePatterns.add("no route to host");
                    errorMessagePatterns.add("non-nullable column cannot be updated to null");
                    errorMessagePatterns.add("not contained in either an aggregate function or the group by clause");
                    errorMessagePatterns.add("operation has timed out");
                    errorMessagePatterns.add("parameter object is improperly defined. inconsistent or incomplete information was provided");
                    errorMessagePatterns.add("recurs day(s) should be greater than zero");
                    errorMessagePatterns.add("recurs week(s) should be greater than zero");
                    errorMessagePatterns.add("report file not found");
                    errorMessagePatterns.add("reportnow web client url is invalid");
                    errorMessagePatterns.add("root element is missing");
                    errorMessagePatterns.add("row cannot be located for updating");
                    errorMessagePatterns.add("service unavailable");
                    errorMessagePatterns.add("software caused connection abort");
                    errorMessagePatterns.add("sql server does not exist or access denied");
                    errorMessagePatterns.add("the underlying connection was closed");
                    errorMessagePatterns.add("trust anchor for certification path not found");
                    errorMessagePatterns.add("value cannot be null. parameter name:");
                    errorMessagePatterns.add("unexpected end of stream on okhttp3");
                    errorMessagePatterns.add("unable to connect to the remote server");
                    errorMessagePatterns.add("unable to resolve host");
                    errorMessagePatterns.add("undefine datatype translation");
                    errorMessagePatterns.add("unexpected end of stream on connection");
                    errorMessagePatterns.add("unexpected status line");
                    errorMessagePatterns.add("unterminated quotation");
                    errorMessagePatterns.add("[oracle][odbc][ora]");
                    errorMessagePatterns.add("you have no rights");
                    errorMessagePatterns.add("subquery returned more than 1 value");
                }
                // The instanceof checks include subclasses, so every IOException subtype, such as
                // a socket timeout, is dropped before its message is read.
                if ((error instanceof NumberFormatException) || (error instanceof IOException)) {
                    report = false;
                } else if (!RFormUtil.isEmpty(message)) {
                    // Both the message and each pattern are lowercased and the message loses its
                    // line breaks, so matching is a case-insensitive substring test, and the first
                    // hit stops the loop.
                    message = message.toLowerCase().replace("\r", "").replace("\n", "");
                    for (String pattern : errorMessagePatterns) {
                        if (message.contains(pattern.toLowerCase())) {
                            report = false;
                            break;
                        }
                    }
                    // A message containing both words anywhere, such as "field 'x' not found in
                    // table", is also suppressed.
                    if (report && message.contains("field") && message.contains("not found")) {
                        report = false;
                    }
                } else {
                    report = false;
                }
                if (report) {
                    // With both a source and a message, the error is wrapped so the recorded
                    // message names the source, with the original kept as the cause; otherwise the
                    // original is recorded as is.
                    if (!RFormUtil.isEmpty(source) && !RFormUtil.isEmpty(message)) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception(message + " at " + source, error));
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                }
            }
        } catch (Exception exception) {
            // Exceptions thrown while filtering or recording go to reportError and are not
            // rethrown.
            RFormUtil.reportError("logError", exception);
        }
    }

    public static void logViewReport(FirebaseAnalytics analytics, String reportCode, String reportType, String reportTitle) {
        // A null analytics instance, such as the null initAnalytics returns when disabled or
        // failing, makes this call do nothing.
        if (analytics != null && viewEventEnabled) {
            try {
                // Context fields are added only when non-empty, so an event sent before
                // initAnalytics carries only the report values.
                Bundle bundle = new Bundle();
                if (!RFormUtil.isEmpty(serverUrl)) {
                    bundle.putString("server_url", serverUrl);
                }
                if (!RFormUtil.isEmpty(deviceId)) {
                    bundle.putString("device_Id", deviceId);
                }
                if (!RFormUtil.isEmpty(appVersion)) {
                    bundle.putString("app_version", appVersion);
                }
                if (!RFormUtil.isEmpty(userId)) {
                    bundle.putString("user_id", userId);
                }
                if (!RFormUtil.isEmpty(webClientUrl)){
                    bundle.putString("webrn_url", webClientUrl);
                }
                if (!RFormUtil.isEmpty(webClientVersion)) {
                    bundle.putString("webrn_version", webClientVersion);
                }
                if (!RFormUtil.isEmpty(systemVersion)) {
                    bundle.putString("rnsrv_version", systemVersion);
                }
                if (!RFormUtil.isEmpty(companyName)){
                    bundle.putString("company_name", companyName);
                }
                // Report values are lowercased and cut to 100 characters, so a 140-character title
                // keeps its first 100.
                if (!RFormUtil.isEmpty(reportCode)) {
                    reportCode = reportCode.toLowerCase();
                    if (reportCode.length() > 100) {
                        reportCode = reportCode.substring(0, 100);
                    }
                    bundle.putString("report_code", reportCode);
                }
                if (!RFormUtil.isEmpty(reportType)) {
                    reportType = reportType.toLowerCase();
                    if (reportType.length() > 100) {
                        reportType = reportType.substring(0, 100);
                    }
                    bundle.putString("report_type", reportType);
                }
                if (!RFormUtil.isEmpty(reportTitle)) {
                    reportTitle = reportTitle.toLowerCase();
                    if (reportTitle.length() > 100) {
                        reportTitle = reportTitle.substring(0, 100);
                    }
                    bundle.putString("report_title", reportTitle);
                }
                // Sends all the collected parameters under the event name view_item.
                analytics.logEvent("view_item", bundle);
            } catch (Exception exception) {
                RFormUtil.reportError("logViewReportEvent", exception);
            }
        }
    }
    //endregion
}
