/*
 * Static helpers behind the form and report screens: text, number, colour and date conversion;
 * connectivity and session checks; report loading with an in-memory definition cache; record
 * serialization to the server's XML and JSON shapes; record saves that go either to the server or
 * to the Realm store; and background image and lookup requests. Server work goes through the
 * WebServiceUtil singleton, and device storage goes through RealmUtil, with each method opening
 * and closing its own Realm. Asynchronous work runs on one shared daemon thread pool, and most
 * callbacks run on those worker threads rather than on the main thread. A session must exist
 * before web client calls, which is why request building calls ensureSession first.
 * setInitialized(false) drops the cached report list and definitions whenever the server or the
 * settings change.
 */
package com.solledex.reportnow.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.activity.ReportColumnScript;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnColor;
import com.solledex.rForm.beans.ColumnConditionalColor;
import com.solledex.rForm.beans.ColumnLookupConditionalFilter;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;

import app.files.DensityUtil;
import app.files.FirebaseReporter;
import app.files.JsonHelper;
import app.files.ValueHolder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared static helpers: logging, text, number and date handling, connectivity and
 * session state, report and record calls through WebServiceUtil and the offline store, and the
 * asynchronous image loaders.
 */
public abstract class RFormUtil {

    /**
     * Every log line from these helpers uses this one tag, so a single logcat filter shows them
     * all; the source name goes at the start of each message.
     */
    private static final String TAG = "ReportNOW";

    /**
     * Opening and closing elements wrapped around each record that buildRecordXml writes; the
     * namespace names the data set schema the server reads, so the text must stay exactly as it
     * is.
     */
    private static final String DATASET_ROOT_START = "<ReportNOWDataSet xmlns=\"http://reportserver.example/ReportNOWDataSet.xsd\">";
    private static final String DATASET_ROOT_END = "</ReportNOWDataSet>";

    /**
     * Answers 204 when the device can reach Google.
     */
    private static final String GOOGLE_PROBE_URL = "https://www.google.com/generate_204";

    /**
     * Storage and server date texts, tried in this order; fractions beyond milliseconds are cut
     * off before parsing.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            "HH:mm:ss", "HH:mm"};

    /**
     * Matches the JSON date form, such as "/Date(0)/" or "Date(-86400000+0200)": group 1 is
     * milliseconds since the Unix epoch and group 2 an optional offset text; parseDate builds the
     * date from group 1 alone.
     */
    private static final Pattern JSON_DATE = Pattern.compile("^/?Date\\((-?\\d+)([+-]\\d{4})?\\)/?$");
    /**
     * Plain decimal text only: an optional sign, digits with an optional point ("1.", ".5",
     * "12.25") and an optional exponent ("1e3"). Grouping marks, currency signs and inner blanks
     * fail, so isNumeric("1,000") is false; plainNumber strips such marks before this test where
     * the code expects formatted input.
     */
    private static final Pattern NUMBER = Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?$");
    /**
     * A script placeholder is square brackets around letters, digits, underscores and blanks, such
     * as "[ORDER_NO]" or "[Unit Price]"; group 1 is the name, which getFormattedPrintString trims.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([A-Za-z0-9_ ]+)\\]");
    /**
     * Longer operators come before their prefixes because meetsCondition takes the first one the
     * condition starts with: ">= 5" must match ">=" and not ">" followed by "= 5", and "==" must
     * win over "=".
     */
    private static final String[] OPERATORS = {">=", "<=", "<>", "!=", "==", "=", ">", "<"};

    /**
     * Runs the asynchronous checks and loads; its threads are daemons so they never keep the
     * process alive.
     */
    private static final ExecutorService taskExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        // All pool threads share the name "RFormUtil", which identifies them in thread dumps. The
        // cached pool makes new threads on demand and ends idle ones, so a burst of image loads
        // does not queue behind a slow lookup.
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RFormUtil");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Definitions loaded through loadReport or getOnlineReport, keyed by upper-case report code.
     */
    private static final ConcurrentHashMap<String, Report> reportCache = new ConcurrentHashMap<>();
    /**
     * The report list last fetched while online. getReportList hands out copies of it, and
     * setInitialized(false) clears it.
     */
    private static volatile ArrayList<RnElement> reportList;
    /**
     * getReportList sets this after a fetch while online; the kept list is reused only while it is
     * true.
     */
    private static volatile boolean initialized;
    /**
     * The last result of checkGoogleReachableAsync, null until the first check finishes. It is
     * volatile so that a result written on a worker thread is seen by callers on other threads.
     */
    private static volatile Boolean googleReachable;
    /**
     * The last result of checkChinaIpAsync, null until a check has finished without an error.
     */
    private static volatile Boolean insideChina;

    //region Callbacks

    public interface BooleanCallback {
        /**
         * Called with the check's answer. For the asynchronous checks here it runs on a pool
         * worker thread, or on the caller's thread when a kept result answers at once.
         */
        void onResult(boolean value);

        /**
         * Called instead of onResult when the check itself fails. checkGoogleReachableAsync never
         * calls it, because it reports a failed probe as false.
         */
        void onError(Exception ex);
    }

    /**
     * Receives a button image from loadButtonImageAsync; ButtonImageLoadTask calls it.
     */
    public interface BitmapCallback {
        void onResult(Bitmap bitmap);

        void onError(Exception ex);
    }

    /**
     * Receives a form logo from loadLogoAsync; LogoDownloader calls it.
     */
    public interface BitmapResultCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Exception ex);
    }

    /**
     * Receives the data set of executeLookupAsync, on a pool worker thread for older servers or
     * through LookupRequestCallback for the web client. Errors in building the request also arrive
     * here, from the worker thread.
     */
    public interface LookupCallback {
        void onSuccess(ObjectNode dataSet);

        void onError(Exception ex);
    }

    /**
     * loadReportAsync posts both methods to the main thread; onReport may get null when loadReport
     * finds no definition.
     */
    public interface ReportCallback {
        void onReport(Report report);

        void onError(Exception ex);
    }

    public interface FormRecordListener {
        void onSuccess(FormRecord record);

        void onError(Exception ex);
    }

    /**
     * Result of a save or post: the record's key values and the record sent.
     */
    public interface FormRecordsResultCallback {
        void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord record);

        void onError(Exception ex);
    }

    //endregion

    //region Logging

    /**
     * Logs the exception and hands it to the crash reporter.
     */
    public static void logException(String source, Throwable ex) {
        // String.valueOf makes a null source log as "null" instead of failing.
        Log.e(TAG, String.valueOf(source), ex);
        // The crash reporter gets the same source and exception as the device log, so the two
        // records can be matched.
        FirebaseReporter.logError(source, ex);
    }

    /**
     * Logs only; the crash reporter uses this for its own failures.
     */
    public static void reportError(String source, Throwable ex) {
        // This method never calls FirebaseReporter, so a failure reported from there cannot loop
        // back into it.
        Log.e(TAG, String.valueOf(source), ex);
    }

    public static void logError(String source, String message, Throwable ex) {
        Log.e(TAG, source + ": " + message, ex);
    }

    public static void logWarning(String source, String message, Throwable ex) {
        Log.w(TAG, source + ": " + message, ex);
    }

    public static void logInfo(String source, String message) {
        Log.i(TAG, source + ": " + message);
    }

    public static void logDebug(String source, String message) {
        Log.d(TAG, source + ": " + message);
    }

    /**
     * Logs the start of a timed server or device action and returns its start time for logEventAt.
     * The comment is a format applied to args when args are given.
     */
    public static Date logEventStart(String source, String action, String comment, Object... args) {
        // The start line and the matching logEventAt line carry the same source and action, so the
        // two can be paired in the log; the returned Date is the only state carried between them.
        Log.d(TAG, String.format("%s [%s] started %s", source, action, eventComment(comment, args)));
        return new Date();
    }

    /**
     * Logs the end of an action begun with logEventStart, with the time it took.
     */
    public static void logEventAt(Date start, String source, String action, String comment, Object... args) {
        // A null start logs 0 ms instead of failing. Example: a start at 10:00:00.000 and an end
        // at 10:00:01.250 log "1250 ms".
        long elapsed = start != null ? new Date().getTime() - start.getTime() : 0L;
        Log.d(TAG, String.format(Locale.US, "%s [%s] %d ms %s", source, action, elapsed, eventComment(comment, args)));
    }

    /**
     * If formatting fails, the raw comment is used, so a pattern that does not fit its args, such
     * as "%d" with a text, never makes a log call throw. With no args the comment is used as it
     * is, so a literal '%' in it causes no error.
     */
    private static String eventComment(String comment, Object... args) {
        if (comment == null) return "";
        try {
            return args != null && args.length > 0 ? String.format(comment, args) : comment;
        } catch (Exception ex) {
            return comment;
        }
    }

    //endregion

    //region Text

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * With trim, text of blanks only counts as empty.
     */
    public static boolean isEmpty(String value, boolean trim) {
        return value == null || (trim ? value.trim().length() == 0 : value.length() == 0);
    }

    /**
     * True for no record or a record whose fields all are empty.
     */
    public static boolean isEmpty(FormRecord record, boolean trim) {
        // With trim, fields holding only blanks count as empty. A record with an empty field map
        // also counts as empty.
        if (record == null || record.getFields() == null) return true;
        for (FormRecordField field : record.getFields().values()) {
            if (!isEmpty(field.getValue(), trim)) return false;
        }
        return true;
    }

    public static boolean stringsEqual(String value1, String value2) {
        // Two nulls are equal, but a null and "" are not, unlike in valuesDiffer.
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    /**
     * Null and "" count as the same value, and so do numbers of equal amount ("1.0" and "1").
     */
    public static boolean valuesDiffer(String value1, String value2) {
        String v1 = value1 != null ? value1 : "";
        String v2 = value2 != null ? value2 : "";
        if (v1.equals(v2)) return false;
        // Both values must be plain numbers before BigDecimal is used. "1.0" and "1" compare as 0
        // and count as equal, while "1,0" and "1" are not both numeric and count as different. The
        // trim is needed because isNumeric accepts surrounding blanks and BigDecimal does not.
        if (isNumeric(v1) && isNumeric(v2)) {
            return new BigDecimal(v1.trim()).compareTo(new BigDecimal(v2.trim())) != 0;
        }
        return true;
    }

    /**
     * The same values in any order.
     */
    public static boolean containsSameValues(String[] values1, String[] values2) {
        // Both null counts as the same and one null as different. Sets drop duplicates, so
        // {"a","a","b"} and {"b","a"} count as the same.
        if (values1 == null || values2 == null) return values1 == values2;
        return new HashSet<>(Arrays.asList(values1)).equals(new HashSet<>(Arrays.asList(values2)));
    }

    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) return false;
        // Locale.ROOT keeps lower-casing independent of the device language, such as the Turkish
        // rules for dotted and dotless i.
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * "1", "true", "yes" and the like, in any case.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Anything not listed gives false, including null, "", "2" and "no"; "-1" is also read as
        // true.
        return v.equals("1") || v.equals("-1") || v.equals("true") || v.equals("t") || v.equals("y") || v.equals("yes") || v.equals("on");
    }

    /**
     * Caption text for display, with HTML markup and entities resolved.
     */
    public static String getFormattedCaptionLabel(String caption) {
        // Text without '<' or '&' cannot hold markup or entities, so it is returned untouched and
        // no HTML parse is done. Line breaks become <br> first because HTML parsing would
        // otherwise fold them into spaces, and the result is trimmed to drop blank space the parse
        // leaves at the ends.
        if (isEmpty(caption) || (caption.indexOf('<') < 0 && caption.indexOf('&') < 0)) return caption;
        return Html.fromHtml(caption.replace("\r\n", "<br>").replace("\n", "<br>")).toString().trim();
    }

    /**
     * A label from a column key: CUSTOMER_NAME becomes "Customer Name".
     */
    public static String toDisplayName(String key) {
        if (isEmpty(key)) return key;
        StringBuilder sb = new StringBuilder();
        // Underscores become blanks and runs of blanks split words, so "order__id" gives "Order
        // Id". Each word gets an upper-case first letter and lower-case rest.
        for (String word : key.replace('_', ' ').trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Percent-encodes what a URL may not carry (spaces, non-ASCII); reserved characters and
     * existing %xx escapes are kept.
     */
    public static String encodeUrl(String url) {
        if (isEmpty(url)) return url;
        // Uri.encode escapes every character outside its unreserved set and this list. '%' is in
        // the list, so "a%20b" stays as it is, while "a b" becomes "a%20b" and non-ASCII letters
        // become UTF-8 escapes.
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%;$[]");
    }

    /**
     * Compares URLs ignoring case and a trailing slash.
     */
    public static boolean isSameUrl(String url1, String url2) {
        return stringsEqual(normalizeUrl(url1), normalizeUrl(url2));
    }

    private static String normalizeUrl(String url) {
        if (url == null) return null;
        String u = url.trim().toLowerCase(Locale.ROOT);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * The service URL in a registration or QR URL: the SOAP endpoint, or the web client base for a
     * REST address (a trailing reportnow.asmx call or page name is cut off). Null when the text is
     * no http(s) URL.
     */
    public static String parseServerUrl(String url) {
        // Blank text returns null before any parsing.
        if (isEmpty(url, true)) return null;
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        // Only http and https with a host are accepted; a bare host name, a path alone or another
        // scheme gives null.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) || isEmpty(uri.getHost()))
            return null;
        String path = uri.getPath() != null ? uri.getPath() : "";
        String lower = path.toLowerCase(Locale.ROOT);
        // Matching ignores case, but the cut keeps the original letters, so a path
        // /app/SOAP/IReportWeb/x gives /app/SOAP/IReportWeb.
        int index = lower.indexOf("/soap/ireportweb");
        if (index >= 0) {
            path = path.substring(0, index + "/soap/ireportweb".length());
        } else {
            // For a REST address the reportnow.asmx segment and everything after it are cut:
            // /rn/reportnow.asmx/GetX gives /rn.
            index = lower.indexOf("/reportnow.asmx");
            if (index >= 0) {
                path = path.substring(0, index);
            } else {
                // Otherwise a last segment that holds a dot is read as a page name and dropped:
                // /rn/Default.aspx gives /rn, while /rn/app stays.
                int slash = path.lastIndexOf('/');
                if (slash >= 0 && path.indexOf('.', slash) > slash) path = path.substring(0, slash);
            }
        }
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // Query and fragment are dropped and the scheme is lower-cased; the host is used as the
        // Uri gives it.
        StringBuilder sb = new StringBuilder(scheme.toLowerCase(Locale.ROOT)).append("://").append(uri.getHost());
        // getPort is -1 when the URL names no port, so a default port adds no ":port" to the
        // result.
        if (uri.getPort() > 0) sb.append(':').append(uri.getPort());
        return sb.append(path).toString();
    }

    //endregion

    //region Numbers and formats

    public static boolean isNumeric(String value) {
        return value != null && NUMBER.matcher(value.trim()).matches();
    }

    public static Number parseNumber(String value) {
        // The text must already pass isNumeric: other text throws NumberFormatException, and null
        // fails on trim. The result is always a Double.
        return Double.valueOf(value.trim());
    }

    public static double roundTo(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value) || decimals < 0) return value;
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds
        // HALF_UP to 2.68, where scaling the binary value would give 2.67. NaN, infinities and
        // negative decimal counts come back unchanged.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Formats with a number pattern such as "#,##0.00"; without one the plain number is given,
     * with no grouping and no exponent.
     */
    public static String formatNumber(double value, String format) {
        // US symbols keep the point as the decimal separator in any device language, so the text
        // can be parsed back. A pattern that fails isNumberFormat, such as a date pattern, also
        // falls back to the plain pattern, which shows up to ten decimals: 1234.5 gives "1234.5",
        // while with "#,##0.00" it gives "1,234.50". DecimalFormat rounds half to even by default.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat df = (!isEmpty(format) && isNumberFormat(format))
                ? new DecimalFormat(format, symbols) : new DecimalFormat("0.##########", symbols);
        return df.format(value);
    }

    /**
     * Text that is not a number is given back unchanged.
     */
    public static String formatNumber(String value, String format) {
        // The number is parsed from the trimmed text, so " 12 " formats the same as "12".
        return isNumeric(value) ? formatNumber(Double.parseDouble(value.trim()), format) : value;
    }

    /**
     * A pattern with digit places (# or 0) and no date letters.
     */
    public static boolean isNumberFormat(String format) {
        if (isEmpty(format)) return false;
        // The pattern needs a '#' or a '0' and none of the listed SimpleDateFormat letters:
        // "#,##0.00" passes, while "yyyy-MM-dd", "HH:mm" and text without digit places, such as
        // "Hello", fail.
        boolean digits = format.indexOf('#') >= 0 || format.indexOf('0') >= 0;
        return digits && !format.matches(".*[yMdHhmsSEaDkKwWFz].*");
    }

    /**
     * Display text of a value under a number pattern or a date pattern (SimpleDateFormat letters);
     * text the pattern does not fit is given back as it is.
     */
    public static String formatText(String text, String format) {
        if (text == null || isEmpty(format)) return text;
        try {
            // Number patterns are tried first. The text is stripped of marks and formatted with
            // the device's own separators, unlike formatNumber, so under a German locale "1234.5"
            // with "#,##0.00" shows "1.234,50".
            if (isNumberFormat(format)) {
                String plain = plainNumber(text);
                if (!isNumeric(plain)) return text;
                return new DecimalFormat(format, DecimalFormatSymbols.getInstance()).format(new BigDecimal(plain.trim()));
            }
            // Any other pattern is read as a date pattern. Text that parseDate cannot read falls
            // through unchanged, and so does text where the pattern itself throws, after the error
            // is logged.
            Date date = parseDate(text);
            if (date != null) {
                return new SimpleDateFormat(format, Locale.getDefault()).format(date);
            }
        } catch (Exception ex) {
            logException("RFormUtil.formatText", ex);
        }
        return text;
    }

    /**
     * The value as stored for the column type: dates as yyyy-MM-dd, date-times as yyyy-MM-dd
     * HH:mm:ss, times as HH:mm:ss, check boxes as 1/0 and numbers without grouping or currency.
     * Other values, and values that do not fit the type, are kept as they are.
     */
    public static String formatColumnValue(String value, String format, ColumnType type) {
        // Empty values and a missing type are returned as given, so a cleared field stays empty
        // instead of becoming 0 or a date.
        if (isEmpty(value) || type == null) return value;
        switch (type) {
            case Date: {
                Date date = parseDate(value);
                // A value that also holds a time keeps only its yyyy-MM-dd part.
                return date != null ? formatDate(date, true, false, false) : value;
            }
            case DateTime:
            case SysDateTime:
            case SysLastDateTime: {
                Date date = parseDate(value);
                // SysDateTime and SysLastDateTime are stored like DateTime with seconds, the same
                // shape prepareFormRecord writes into them.
                return date != null ? formatDate(date, true, true, true) : value;
            }
            case Time: {
                Date date = parseDate(value);
                return date != null ? formatDate(date, false, true, true) : value;
            }
            case CheckBox: {
                // The value is trimmed and lower-cased before the checks, so " Yes " gives "1" and
                // "OFF" gives "0"; other text, such as "2", is kept as given.
                String v = value.trim().toLowerCase(Locale.ROOT);
                if (parseBoolean(v)) return "1";
                if (v.equals("0") || v.equals("false") || v.equals("f") || v.equals("n") || v.equals("no") || v.equals("off"))
                    return "0";
                return value;
            }
            case Numeric:
            case Integer:
            case Float:
            case NumPad: {
                // Marks are stripped before the test, so "$1,234.50" gives "1234.50".
                // toPlainString stops BigDecimal from writing an exponent, so "1e3" is stored as
                // "1000".
                String plain = plainNumber(value);
                return isNumeric(plain) ? new BigDecimal(plain.trim()).toPlainString() : value;
            }
            default:
                return value;
        }
    }

    /**
     * Drops grouping, currency and other marks from formatted number text.
     */
    private static String plainNumber(String text) {
        // Only digits, '.', 'e', 'E', '+' and '-' remain, so "USD 1,200.5" gives "1200.5". The
        // result may still not be a number ("abc" gives ""), so callers test it with isNumeric.
        return text.replaceAll("[^0-9.eE+\\-]", "");
    }

    /**
     * Accepts "rrggbb", "#rrggbb", "#rgb" and ARGB "aarrggbb", with or without '#'.
     */
    public static int parseHexColor(String value) {
        // Blanks around the text and a '#' or "0x" prefix are dropped before parsing.
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        else if (hex.toLowerCase(Locale.ROOT).startsWith("0x")) hex = hex.substring(2);
        // Three digits are each doubled: "#abc" becomes "aabbcc".
        if (hex.length() == 3) {
            hex = new String(new char[]{hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
        }
        // Up to six digits get a full alpha byte: "ff0000" gives 0xFFFF0000.
        if (hex.length() > 0 && hex.length() <= 6) {
            return 0xFF000000 | Integer.parseInt(hex, 16);
        }
        // Seven or eight digits are read as ARGB through a long, because eight hex digits with the
        // top bit set overflow Integer.parseInt; "80ff0000" gives a red at about half opacity.
        // Empty text also lands here and fails in the parse with a NumberFormatException.
        if (hex.length() <= 8) {
            return (int) Long.parseLong(hex, 16);
        }
        throw new NumberFormatException("Invalid color: " + value);
    }

    /**
     * The colour of the first condition the value meets, else the default colour, else black.
     */
    public static int getConditionalColor(String value, ColumnColor color) {
        if (color != null) {
            if (color.getConditions() != null) {
                for (ColumnConditionalColor condition : color.getConditions()) {
                    try {
                        // Conditions are tried in list order and the first match wins. A condition
                        // or colour that throws is logged and the next one is tried, so one bad
                        // entry does not block the rest.
                        if (meetsCondition(value, condition.getCondition())) {
                            return parseHexColor(condition.getColor());
                        }
                    } catch (Exception ex) {
                        logException("RFormUtil.getConditionalColor", ex);
                    }
                }
            }
            // A default colour that fails to parse is logged, and black is used instead.
            if (!isEmpty(color.getDefaultColor())) {
                try {
                    return parseHexColor(color.getDefaultColor());
                } catch (Exception ex) {
                    logException("RFormUtil.getConditionalColor", ex);
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * A condition is an operator (=, <>, >, >=, <, <=) and an operand, e.g. "> 100" or
     * "= 'OPEN'"; a bare operand means equality.
     */
    private static boolean meetsCondition(String value, String condition) {
        // A blank condition never matches, so it never picks a colour.
        if (isEmpty(condition, true)) return false;
        String c = condition.trim();
        for (String op : OPERATORS) {
            if (c.startsWith(op)) {
                // The operator is cut off and the rest, blanks included, is the operand, so ">100"
                // and "> 100" work alike.
                return compareValues(value, op, c.substring(op.length()));
            }
        }
        // Without an operator the whole text is the operand, so "OPEN" means "= OPEN".
        return compareValues(value, "=", c);
    }

    /**
     * Numbers compare by amount, other text ignoring case; quotes around the right side are
     * dropped.
     */
    private static boolean compareValues(String left, String op, String right) {
        // A null side compares as "", so the condition "= ''" matches an unset value.
        String l = left != null ? left.trim() : "";
        String r = right != null ? right.trim() : "";
        if (r.length() >= 2 && (r.startsWith("'") && r.endsWith("'") || r.startsWith("\"") && r.endsWith("\""))) {
            r = r.substring(1, r.length() - 1);
        }
        // Example: value "150" with "> 100" compares the numbers 150 and 100, giving cmp 1 and
        // true. Value "abc" with "= 'ABC'" compares text ignoring case, giving cmp 0 and true. If
        // either side is not a number, both compare as text, so "9" > "10" is false but "a9" >
        // "a10" is true.
        int cmp = isNumeric(l) && isNumeric(r)
                ? new BigDecimal(l).compareTo(new BigDecimal(r))
                : l.compareToIgnoreCase(r);
        // An empty or null operator, and any operator text not listed, means equality.
        switch (isEmpty(op, true) ? "=" : op.trim()) {
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case "<>":
            case "!=": return cmp != 0;
            default: return cmp == 0;
        }
    }

    /**
     * mm:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        // Negative durations count as zero. Example: 3725000 ms is 3725 s, which is one hour and
        // gives "1:02:05"; 65000 ms gives "01:05".
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600L) / 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    public static long percentOfTimeMillis(int percent, long durationMillis) {
        // Multiplying before dividing keeps the fraction: 25 percent of 90000 ms is 2250000 / 100
        // = 22500.
        return durationMillis * percent / 100L;
    }

    /**
     * Dotted versions compared part by part as numbers, so "2.10" is at least "2.8".
     */
    public static boolean isVersionAtLeast(String version, String minimum) {
        // A blank minimum is always met, and a blank version never meets a non-blank minimum.
        if (isEmpty(minimum, true)) return true;
        if (isEmpty(version, true)) return false;
        String[] have = version.trim().split("\\.");
        String[] need = minimum.trim().split("\\.");
        // Missing parts count as 0, so "2.8" meets "2.8.0" but not "2.8.1". The first differing
        // part decides, as in "2.10" against "2.8", where 10 > 8.
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long h = i < have.length ? leadingNumber(have[i]) : 0L;
            long n = i < need.length ? leadingNumber(need[i]) : 0L;
            if (h != n) return h > n;
        }
        return true;
    }

    private static long leadingNumber(String part) {
        // Only leading digits count: "8b" gives 8 and "beta" gives 0.
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(part);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    //endregion

    //region Dates

    /**
     * Reads storage and server date texts (ISO with or without 'T' and zone, date or time only,
     * "/Date(ms)/") and the device's short formats; null when the text is no date.
     */
    public static Date parseDate(String text) {
        if (isEmpty(text, true)) return null;
        String s = text.trim();
        Matcher m = JSON_DATE.matcher(s);
        // Milliseconds in "/Date(...)/" text are used directly, before any pattern is tried.
        if (m.matches()) return new Date(Long.parseLong(m.group(1)));
        // More than three fraction digits are cut to three, so ".1234567" becomes ".123" and fits
        // the .SSS patterns; SimpleDateFormat would otherwise read all the digits as a millisecond
        // count.
        s = s.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // A new SimpleDateFormat is made for each try because instances keep state and cannot be
        // shared across threads; Locale.US keeps digits and separators fixed. Time-only texts get
        // the epoch day as their date.
        for (String pattern : DATE_PATTERNS) {
            Date date = parseExact(new SimpleDateFormat(pattern, Locale.US), s);
            if (date != null) return date;
        }
        // The device's short forms come last, so the fixed storage texts are never read the local
        // way first; these forms follow the device locale.
        DateFormat[] local = {DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
                DateFormat.getDateInstance(DateFormat.SHORT), DateFormat.getTimeInstance(DateFormat.SHORT)};
        for (DateFormat format : local) {
            Date date = parseExact(format, s);
            if (date != null) return date;
        }
        return null;
    }

    private static Date parseExact(DateFormat format, String text) {
        // Lenient parsing is off, so a value such as month 13 fails instead of rolling over. The
        // whole text must be consumed: a date-only pattern stops early on text with a time and is
        // rejected, so trying the shorter patterns later is harmless.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    /**
     * Storage text of a date: yyyy-MM-dd, HH:mm or HH:mm:ss, or both joined by a space.
     */
    public static String formatDate(Date date, boolean withDate, boolean withTime, boolean withSeconds) {
        if (date == null) return null;
        // With both flags false the result is "", which is not the same as the null given for a
        // null date; withSeconds only matters together with withTime.
        StringBuilder pattern = new StringBuilder();
        if (withDate) pattern.append("yyyy-MM-dd");
        if (withTime) {
            if (pattern.length() > 0) pattern.append(' ');
            pattern.append(withSeconds ? "HH:mm:ss" : "HH:mm");
        }
        if (pattern.length() == 0) return "";
        return new SimpleDateFormat(pattern.toString(), Locale.US).format(date);
    }

    /**
     * A date text or a numeric date (yyyyMMdd[HHmm[ss]] digits, or days since 1899-12-30 as the
     * server's date numbers count them) in the given pattern; null when unreadable.
     */
    public static String formatDateTime(String value, String pattern) {
        if (isEmpty(value, true)) return null;
        String v = value.trim();
        Date date = null;
        // Eight, twelve or fourteen digits pick yyyyMMdd, yyyyMMddHHmm or yyyyMMddHHmmss: (length
        // - 8) / 3 gives 0, 1 (4 / 3) or 2 (6 / 3).
        if (v.matches("\\d{8}|\\d{12}|\\d{14}")) {
            String[] patterns = {"yyyyMMdd", "yyyyMMddHHmm", "yyyyMMddHHmmss"};
            date = parseExact(new SimpleDateFormat(patterns[(v.length() - 8) / 3], Locale.US), v);
        } else if (isNumeric(v)) {
            // Other numbers are day counts. 25569 days separate the server's day zero from the
            // Unix epoch and a day is 86400000 ms, so 25569.5 gives 43200000 ms, noon of the epoch
            // day in UTC.
            long utc = Math.round((Double.parseDouble(v) - 25569d) * 86400000d);
            // Subtracting the zone offset at that instant turns the UTC clock reading into the
            // same local clock reading, so a serial shows the same time on any device.
            date = new Date(utc - TimeZone.getDefault().getOffset(utc));
        }
        // When the digit form does not parse exactly, or the text is neither form, the general
        // parseDate reading is tried.
        if (date == null) date = parseDate(v);
        // The output pattern uses Locale.US, so month and day names come out in English.
        return date != null ? new SimpleDateFormat(pattern, Locale.US).format(date) : null;
    }

    //endregion

    //region Device and connection state

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts; Ethernet or mobile connections give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        Context context = ReportNowApplication.getAppContext();
        // Without an application context no network is reported, so calls made before the app
        // starts count as offline.
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * False when the user set offline mode to "enabled", which keeps the app on its offline data.
     */
    public static boolean isOnlineMode() {
        return AppConfig.getInstance().getOfflineMode() != 1;
    }

    /**
     * The server may be used: online mode and a network.
     */
    public static boolean isOnlineAvailable() {
        return isOnlineMode() && isNetworkAvailable();
    }

    /**
     * Online with a session on the server.
     */
    public static boolean isServerConnected() {
        // Any session id held by WebServiceUtil counts as a session here; ensureSession is the
        // check that asks the server.
        return isOnlineAvailable() && !isEmpty(WebServiceUtil.getInstance().getSessionId());
    }

    /**
     * Talking to the server's REST web client rather than the SOAP service.
     */
    public static boolean isWebClientMode() {
        return !isEmpty(WebServiceUtil.getInstance().getWebClientUrl());
    }

    /**
     * The device has Bluetooth LE for R-Tag pairing.
     */
    public static boolean isRTagSupported() {
        Context context = ReportNowApplication.getAppContext();
        // The SDK check runs before the feature query, so devices below Lollipop answer no without
        // asking the package manager.
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * A camera, and the web client that reads the photos (RForm_OCR.ashx) online.
     */
    public static boolean isOcrSupported() {
        Context context = ReportNowApplication.getAppContext();
        // All three conditions must hold, so OCR is offered only while online against a web
        // client.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && isOnlineAvailable() && isWebClientMode();
    }

    public static Point getScreenSize() {
        Point size = new Point();
        Context context = ReportNowApplication.getAppContext();
        // Without a context or a window manager the system display metrics are used instead.
        WindowManager wm = context != null ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : null;
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        } else {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    /**
     * Scales a size by the user's font size setting.
     */
    public static int scaleForFontSize(Context context, int size) {
        if (context == null) return size;
        // Example: 16 at a font scale of 1.3 gives 20.8, rounded to 21.
        return Math.round(size * context.getResources().getConfiguration().fontScale);
    }

    /**
     * Running plus queued tasks of a thread pool or a work-stealing pool.
     */
    public static long getActiveTaskCount(ExecutorService executor) {
        // A thread pool counts its running threads plus its queued work. A fork-join pool counts
        // its active threads, outside submissions and tasks its workers queued. Any other executor
        // gives 0.
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getActiveCount() + pool.getQueue().size();
        }
        if (executor instanceof ForkJoinPool) {
            ForkJoinPool pool = (ForkJoinPool) executor;
            return pool.getActiveThreadCount() + pool.getQueuedSubmissionCount() + pool.getQueuedTaskCount();
        }
        return 0L;
    }

    /**
     * Checks on a worker thread that Google answers; the result is kept, and with useCache a kept
     * result answers at once.
     */
    public static void checkGoogleReachableAsync(boolean useCache, final BooleanCallback callback) {
        // The kept value is read once into a local, so it cannot change between the null test and
        // the answer.
        final Boolean known = googleReachable;
        if (useCache && known != null) {
            if (callback != null) callback.onResult(known);
            return;
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean reachable = false;
                if (isNetworkAvailable()) {
                    // A copy of the shared client with five-second limits, so a blocked network
                    // answers false quickly; OkHttp copies share the original's connection pool.
                    OkHttpClient client = WebServiceUtil.getInstance().getClient().newBuilder()
                            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
                    // A HEAD request is enough because only the status matters; any code below 400
                    // counts as reachable.
                    Request request = new Request.Builder().url(GOOGLE_PROBE_URL).head().build();
                    try (Response response = client.newCall(request).execute()) {
                        reachable = response.code() < 400;
                    } catch (IOException ex) {
                        logInfo("RFormUtil.checkGoogleReachable", String.valueOf(ex.getMessage()));
                    }
                }
                // The result is kept even when false, including when there was no network, so
                // later cached checks return it until a check without useCache runs.
                googleReachable = reachable;
                if (callback != null) callback.onResult(reachable);
            }
        });
    }

    /**
     * Works out on a worker thread whether the device's mobile network (or SIM) is Chinese; the
     * result is kept, and with useCache a kept result answers at once.
     */
    public static void checkChinaIpAsync(boolean useCache, final BooleanCallback callback) {
        final Boolean known = insideChina;
        if (useCache && known != null) {
            if (callback != null) callback.onResult(known);
            return;
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String country = null;
                    Context context = ReportNowApplication.getAppContext();
                    TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
                    if (tm != null) {
                        // The network country is asked first, and the SIM country is used when it
                        // is empty, for example with no network registration. A device without
                        // telephony leaves the country null, which gives false.
                        country = tm.getNetworkCountryIso();
                        if (isEmpty(country)) country = tm.getSimCountryIso();
                    }
                    boolean result = "cn".equalsIgnoreCase(country);
                    insideChina = result;
                    if (callback != null) callback.onResult(result);
                } catch (Exception ex) {
                    logException("RFormUtil.checkChinaIp", ex);
                    if (callback != null) callback.onError(ex);
                }
            }
        });
    }

    //endregion

    //region Session and settings

    /**
     * On a worker thread, makes sure a server session exists (reusing the stored one while the
     * server accepts it, otherwise opening a new device session) and reports whether one is alive.
     * The callback runs on that worker thread.
     */
    public static void checkServerSession(final BooleanCallback callback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean alive;
                try {
                    alive = ensureSession();
                } catch (Exception ex) {
                    logException("RFormUtil.checkServerSession", ex);
                    if (callback != null) callback.onError(ex);
                    return;
                }
                if (callback != null) callback.onResult(alive);
            }
        });
    }

    /**
     * Synchronized on the class, so concurrent callers, such as a start-up check and a request
     * build, never open two device sessions at once; later callers wait for the first to finish.
     */
    private static synchronized boolean ensureSession() {
        // Without online use there is nothing to set up, and false is returned without touching
        // the service.
        if (!isOnlineAvailable()) return false;
        WebServiceUtil ws = WebServiceUtil.getInstance();
        AppConfig config = AppConfig.getInstance();
        String url;
        synchronized (config) { // AppConfig.init sets the demo URL before it reads the stored one
            url = config.getServiceURL();
        }
        // The service address is replaced only when it differs beyond case and trailing slashes.
        if (!isSameUrl(ws.getServiceUrl(), url)) {
            ws.setServiceUrl(url);
        }
        // A session id stored in the settings is tried before a new one is asked for, so a restart
        // can keep its session.
        if (isEmpty(ws.getSessionId()) && !isEmpty(config.getSessionId())) {
            ws.setSessionId(config.getSessionId());
        }
        // An empty or rejected id is cleared before a new device session is made, so if creation
        // sets no id the result is false and no stale id is left behind.
        if (isEmpty(ws.getSessionId()) || !ws.isSessionValid()) {
            ws.setSessionId("");
            ws.createDeviceSession();
        }
        return !isEmpty(ws.getSessionId());
    }

    /**
     * Sets the service up from the stored settings, with a session, before a background sync.
     */
    public static void prepareOfflineSync() {
        try {
            ensureSession();
        } catch (Exception ex) {
            logException("RFormUtil.prepareOfflineSync", ex);
        }
    }

    /**
     * Re-reads the server settings (main form, offline download switch) into AppConfig and drops
     * the cached report list and definitions.
     */
    public static void refreshAppSettings() {
        try {
            // The caches are dropped first, so they are cleared even when no session can be made
            // and the method returns early.
            setInitialized(false);
            if (!ensureSession()) return;
            WebServiceUtil ws = WebServiceUtil.getInstance();
            AppConfig config = AppConfig.getInstance();
            String mainForm = ws.getDefaultMainForm();
            // AppEntrance opens the main form from its stored definition only, so the code is set
            // once that definition is stored.
            if (!isEmpty(mainForm)) {
                Realm realm = null;
                try {
                    realm = RealmUtil.getRealmInstance();
                    Report report = getOnlineReport(mainForm);
                    // The code is kept only when the definition was both fetched and stored. Any
                    // failure leaves mainForm null, so the stored main form code is not changed.
                    if (report == null || RealmUtil.saveReportBean(realm, mainForm, report) == null) mainForm = null;
                } catch (Exception ex) {
                    logException("RFormUtil.refreshAppSettings", ex);
                    mainForm = null;
                } finally {
                    if (realm != null) realm.close();
                }
            }
            if (mainForm != null) config.setMainFormReportCode(mainForm);
            // A null answer means the server gave no setting, so the stored one is kept.
            Boolean disableDownload = ws.getDisableOfflineDataDownload();
            if (disableDownload != null) config.setDisableOfflineDataDownload(disableDownload);
            config.saveAppConfig(ReportNowApplication.getAppContext());
        } catch (Exception ex) {
            logException("RFormUtil.refreshAppSettings", ex);
        }
    }

    /**
     * Stores the server's R-Tag code for this device and its pairing profiles in the current
     * profile.
     */
    public static void refreshProfile() {
        if (!isOnlineAvailable()) return;
        Realm realm = null;
        try {
            WebServiceUtil ws = WebServiceUtil.getInstance();
            String serverUrl = AppConfig.getInstance().getServiceURL();
            // Both server calls come before the Realm is opened, so a failing call throws before
            // anything is stored.
            final int rTagCode = ws.getRTagCode();
            ArrayNode profiles = ws.getRTagPairingProfiles();
            realm = RealmUtil.getRealmInstance();
            // The R-Tag code is stored against the service URL from the settings.
            RealmUtil.saveProfileFieldValues(realm, serverUrl, new Hashtable<String, Object>() {{
                put("rTagCode", rTagCode);
            }});
            if (profiles != null) {
                for (JsonNode profile : profiles) {
                    Hashtable<String, Object> values = new Hashtable<>();
                    Iterator<Map.Entry<String, JsonNode>> fields = profile.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> field = fields.next();
                        JsonNode v = field.getValue();
                        // Numbers are stored as int, with fractions cut, and text as text;
                        // booleans, nulls, objects and arrays are left out.
                        if (v.isNumber()) values.put(field.getKey(), v.asInt());
                        else if (v.isTextual()) values.put(field.getKey(), v.asText());
                    }
                    // A profile without its own serverUrl is stored under the current service URL.
                    // major and minor are found ignoring case and default to 0.
                    String profileUrl = textIgnoreCase(profile, "serverUrl");
                    RealmUtil.saveRTagProfileFieldValues(realm, isEmpty(profileUrl) ? serverUrl : profileUrl,
                            intIgnoreCase(profile, "major"), intIgnoreCase(profile, "minor"), values);
                }
            }
        } catch (Exception ex) {
            logException("RFormUtil.refreshProfile", ex);
        } finally {
            if (realm != null) realm.close();
        }
    }

    private static JsonNode nodeIgnoreCase(JsonNode node, String name) {
        // The first field whose name matches ignoring case wins, in the field order of the JSON
        // object.
        Iterator<String> names = node.fieldNames();
        while (names.hasNext()) {
            String n = names.next();
            if (n.equalsIgnoreCase(name)) return node.get(n);
        }
        return null;
    }

    private static String textIgnoreCase(JsonNode node, String name) {
        JsonNode v = nodeIgnoreCase(node, name);
        // A JSON null counts as missing, so the caller's fallback is used.
        return v != null && !v.isNull() ? v.asText() : null;
    }

    private static int intIgnoreCase(JsonNode node, String name) {
        JsonNode v = nodeIgnoreCase(node, name);
        // A missing field and non-numeric text both give 0.
        return v != null ? v.asInt(0) : 0;
    }

    /**
     * False drops the cached report list and definitions, so they are loaded again from the
     * server now in use.
     */
    public static void setInitialized(boolean value) {
        // True is only a flag; getReportList also needs a kept list before it answers from the
        // cache.
        initialized = value;
        if (!value) {
            reportList = null;
            reportCache.clear();
        }
    }

    public static boolean isSessionExpired(Exception ex) {
        String message = ex != null ? ex.getMessage() : null;
        if (message == null) return false;
        message = message.toLowerCase(Locale.ROOT);
        // Both words must appear, as in "Session has expired" or "Invalid session id"; a timeout
        // or "expired password" alone gives false.
        return message.contains("session") && (message.contains("expired") || message.contains("invalid"));
    }

    /**
     * Opens a new device session after the server turned the old one down.
     */
    public static void renewSession(Exception cause) {
        try {
            // The cause is logged for reference. A failure to create the session is logged and not
            // thrown.
            logInfo("RFormUtil.renewSession", cause != null ? String.valueOf(cause.getMessage()) : "");
            WebServiceUtil.getInstance().createDeviceSession();
        } catch (Exception ex) {
            logException("RFormUtil.renewSession", ex);
        }
    }

    //endregion

    //region Reports

    /**
     * The user's reports. With useCache the list fetched last from the server is reused; the
     * result is never null.
     */
    public static ArrayList<RnElement> getReportList(boolean useCache) {
        ArrayList<RnElement> cached = reportList;
        if (useCache && initialized && cached != null) {
            // A copy is handed out, so callers can change their list without changing the cache.
            return new ArrayList<>(cached);
        }
        // The service may give null, which becomes an empty list.
        ArrayList<RnElement> list = WebServiceUtil.getInstance().getReports();
        if (list == null) list = new ArrayList<>();
        // Only an answer fetched while online is kept; answers given offline are returned but
        // fetched again on the next call.
        if (isOnlineAvailable()) {
            reportList = new ArrayList<>(list);
            initialized = true;
        }
        return list;
    }

    /**
     * The definition stored for offline use, or null.
     */
    public static Report getOfflineReport(String reportCode) {
        if (isEmpty(reportCode)) return null;
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            RealmResults<ReportEntity> entities = RealmUtil.getReportEntities(realm);
            if (entities != null) {
                for (ReportEntity entity : entities) {
                    // Report codes match ignoring case, and the first entity with stored JSON is
                    // used; a parse failure is logged and gives null.
                    if (reportCode.equalsIgnoreCase(entity.getReportCode()) && !isEmpty(entity.getBeanJson())) {
                        return JsonHelper.getMapper().readValue(entity.getBeanJson(), Report.class);
                    }
                }
            }
        } catch (Exception ex) {
            logException("RFormUtil.getOfflineReport", ex);
        } finally {
            if (realm != null) realm.close();
        }
        return null;
    }

    /**
     * Fetches the definition from the server (OnlineReportFetcher, which also stores it for
     * offline use) and keeps it for loadReport.
     */
    public static Report getOnlineReport(String reportCode) throws Exception {
        ValueHolder<Report> reportHolder = new ValueHolder<>();
        ValueHolder<Exception> errorHolder = new ValueHolder<>();
        // run() is called directly, so the fetch happens on the calling thread and this method
        // blocks until it ends; the holders carry back either the report or the error.
        new OnlineReportFetcher(reportCode, reportHolder, errorHolder).run();
        if (errorHolder.get() != null) throw errorHolder.get();
        Report report = reportHolder.get();
        if (report != null && !isEmpty(reportCode)) {
            // Upper-case keys make "abc" and "ABC" share one entry with loadReport. Null results
            // are not kept, so the next loadReport fetches again.
            reportCache.put(reportCode.toUpperCase(Locale.ROOT), report);
        }
        return report;
    }

    /**
     * The definition kept from an earlier load, else fetched as getOnlineReport does (offline that
     * reads the stored copy).
     */
    public static Report loadReport(String reportCode) throws Exception {
        if (isEmpty(reportCode)) return null;
        Report report = reportCache.get(reportCode.toUpperCase(Locale.ROOT));
        return report != null ? report : getOnlineReport(reportCode);
    }

    /**
     * loadReport on a worker thread; the callback runs on the main thread.
     */
    public static void loadReportAsync(final String reportCode, final ReportCallback callback) {
        // The handler is bound to the main looper, so this method can be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Report report = loadReport(reportCode);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onReport(report);
                        }
                    });
                } catch (final Exception ex) {
                    logException("RFormUtil.loadReportAsync", ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onError(ex);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs a report and returns its output: the data set as JSON for grids over the web client,
     * otherwise the bytes RunReport gives (for charts, their settings and data sets together).
     * Without an option string the options are serialized; a positive timeout (seconds) bounds the
     * wait.
     */
    public static byte[] generateReport(final String reportCode, String reportType, List<ReportOptionsBean> options,
                                        String optionString, int timeout) throws Exception {
        // An explicit option string, even an empty one, is used as it is; options are serialized
        // only when it is null.
        final String reportOptions = optionString != null ? optionString : DensityUtil.serialize(options);
        // Only GRD reports over a web client return a data set; other types, and grids over SOAP,
        // use runReport.
        final boolean dataSet = "GRD".equalsIgnoreCase(reportType) && isWebClientMode();
        Callable<byte[]> run = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                if (dataSet) {
                    ObjectNode node = WebServiceUtil.getInstance().runReportDataSet(reportCode, reportOptions);
                    // A missing data set gives null rather than an empty byte array.
                    return node != null ? JsonHelper.getMapper().writeValueAsBytes(node) : null;
                }
                return WebServiceUtil.getInstance().runReport(reportCode, reportOptions);
            }
        };
        return callWithTimeout(run, timeout);
    }

    /**
     * Waits at most timeout seconds for the call when timeout is positive; the call's own error
     * is thrown as it is.
     */
    private static <T> T callWithTimeout(Callable<T> call, int timeout) throws Exception {
        // Without a positive timeout the call runs on the calling thread with no limit.
        if (timeout <= 0) return call.call();
        Future<T> future = taskExecutor.submit(call);
        try {
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // cancel(true) interrupts the pool worker, and the caller gets an IOException that
            // names the limit, such as "within 30 seconds".
            future.cancel(true);
            throw new IOException("The server did not answer within " + timeout + " seconds");
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // The call's own exception is rethrown unwrapped; an Error stays wrapped in the
            // ExecutionException.
            throw cause instanceof Exception ? (Exception) cause : ex;
        }
    }

    //endregion

    //region Web client requests and lookups

    /**
     * A form POST to the web client handler with the session id and the parameters.
     */
    public static Request createRequest(String handler, Map<String, String> parameters) throws IOException {
        ensureSession(); // a start's session check may still be setting the web client and session up
        WebServiceUtil ws = WebServiceUtil.getInstance();
        String baseUrl = ws.getWebClientUrl();
        // Without a web client address no request can be built, so this fails before anything is
        // sent.
        if (isEmpty(baseUrl)) throw new IOException("ReportNOW web client url is invalid");
        FormBody.Builder body = new FormBody.Builder();
        // The session id comes first in the form body, then the parameters in map order; null
        // values are left out instead of being sent empty.
        if (!isEmpty(ws.getSessionId())) body.add("SessionID", ws.getSessionId());
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getValue() != null) body.add(entry.getKey(), entry.getValue());
            }
        }
        // The handler name is appended after a slash, so "RForm.ashx" gives the base URL plus
        // "/RForm.ashx".
        return new Request.Builder()
                .url(baseUrl + "/" + handler)
                .header("User-Agent", WebServiceUtil.USER_AGENT)
                .post(body.build())
                .build();
    }

    /**
     * Runs a lookup (ReportLookupTask) on the calling thread: recordCount 0 = all rows, negative =
     * the offline data set, optionId 0 = the primary lookup. timeStamp names the screen's upload
     * folder. Throws the lookup's error.
     */
    public static ObjectNode executeLookupWithTimeout(String reportCode, FormRecord record, int optionId, int recordCount,
                                                      String filter, String timeStamp, int timeout) throws Exception {
        ValueHolder<ObjectNode> result = new ValueHolder<>();
        ValueHolder<Exception> error = new ValueHolder<>();
        // run() is called directly, so the lookup runs on the calling thread; executeLookupAsync
        // passes 0 as its timeout.
        new ReportLookupTask(reportCode, optionId, recordCount, filter, timeStamp, record, timeout, result, error).run();
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * Sends a lookup to the web client (2.8 on) without waiting; the answer and up to retries - 1
     * repeats are handled by LookupRequestCallback. Older servers are asked through the web
     * service on a worker thread.
     */
    public static void executeLookupAsync(final String reportCode, final FormRecord record, final int optionId,
                                          final int recordCount, final String filter, final String extra,
                                          final LookupCallback callback, final int retries) {
        String version = AppConfig.getInstance().getWebClientVersion();
        // The version is compared numerically part by part, so "2.10" counts as newer than "2.8";
        // an unknown version takes the older path.
        if (isOnlineAvailable() && !isEmpty(version) && isVersionAtLeast(version, "2.8")) {
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A LinkedHashMap keeps the form fields in this order in the request body.
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("ReportCode", reportCode);
                        params.put("Action", "SEARCH");
                        params.put("OptionID", String.valueOf(optionId));
                        params.put("RecordCount", String.valueOf(recordCount));
                        if (filter != null) params.put("Filter", filter);
                        if (extra != null) params.put("TimeStamp", extra);
                        if (record != null) {
                            // The record goes along with all its fields, no details and no file
                            // columns, in compact JSON.
                            String json = recordToJson(record, false, false, true, false);
                            if (!isEmpty(json)) params.put("FormRecord", json);
                        }
                        // The action name only labels the log and the callback; the request always
                        // carries Action SEARCH. A record picks the form lookup, and without one a
                        // negative recordCount picks the offline data set.
                        String action = record != null ? "GetFormOptionLookup"
                                : recordCount < 0 ? "GetFormOptionLookupOffline" : "GetReportOptionLookup";
                        Request request = createRequest("RForm.ashx", params);
                        Date date = logEventStart("RFormUtil.executeLookup", action,
                                "reportCode: %s, optionId: %d, recordCount: %d, filter: %s", reportCode, optionId, recordCount, filter);
                        // enqueue returns at once, and OkHttp runs LookupRequestCallback on its
                        // own threads. The callback gets the start time, the request values and
                        // the retry count for its logging and repeats.
                        WebServiceUtil.getInstance().getClient().newCall(request).enqueue(new LookupRequestCallback(
                                date, action, reportCode, optionId, recordCount, filter, retries, record, extra, callback));
                    } catch (Exception ex) {
                        // Failures while building the request, such as a missing web client URL,
                        // reach the callback from this worker thread.
                        logException("RFormUtil.executeLookup", ex);
                        if (callback != null) callback.onError(ex);
                    }
                }
            });
        } else {
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ObjectNode result;
                    try {
                        // The older path has no time limit (timeout 0), and extra is passed on as
                        // the time stamp.
                        result = executeLookupWithTimeout(reportCode, record, optionId, recordCount, filter, extra, 0);
                    } catch (Exception ex) {
                        if (callback != null) callback.onError(ex);
                        return;
                    }
                    if (callback != null) callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * Keeps the data set rows that pass every filter: the row's FilterColumnName value compared
     * (FilterOperator, = by default) with the record's ValueColumnName value.
     */
    public static ObjectNode filterRows(ObjectNode dataSet, FormRecord record, ArrayList<ColumnLookupConditionalFilter> filters) {
        // Without filters or a Rows array the same data set object is returned, not a copy.
        if (dataSet == null || filters == null || filters.isEmpty() || !dataSet.has("Rows") || !dataSet.get("Rows").isArray())
            return dataSet;
        List<String> columnNames = new ArrayList<>();
        JsonNode columns = dataSet.get("Columns");
        if (columns != null && columns.isArray()) {
            // Column names are read once. A column without a name is kept as "null", so positions
            // still line up with row cells.
            for (JsonNode column : columns) columnNames.add(String.valueOf(JsonHelper.getText(column, "ColumnName")));
        }
        // The copy keeps every other property of the data set, and putArray replaces its Rows with
        // an empty array to refill. The kept rows are the original row nodes, not copies.
        ObjectNode result = dataSet.deepCopy();
        ArrayNode rows = result.putArray("Rows");
        for (JsonNode row : dataSet.get("Rows")) {
            boolean keep = true;
            for (ColumnLookupConditionalFilter filter : filters) {
                int index = -1;
                for (int i = 0; i < columnNames.size(); i++) {
                    if (columnNames.get(i).equalsIgnoreCase(filter.getFilterColumnName())) {
                        index = i;
                        break;
                    }
                }
                // A filter whose column is not in the data set is skipped and removes nothing.
                if (index < 0) continue;
                JsonNode cell = row.get(index);
                String cellValue = cell == null || cell.isNull() ? "" : cell.asText();
                // Without a record or a value column name the record side is null, which compares
                // as "". Example: filter REGION = AREA with the record's AREA "north" keeps a row
                // whose REGION is "North", since text compares ignoring case.
                String recordValue = record != null && !isEmpty(filter.getValueColumnName()) ? record.getFieldValue(filter.getValueColumnName()) : null;
                if (!compareValues(cellValue, filter.getFilterOperator(), recordValue)) {
                    keep = false;
                    break;
                }
            }
            if (keep) rows.add(row);
        }
        return result;
    }

    //endregion

    //region Records

    /**
     * The option XML (as DensityUtil.serialize writes it) that selects the record with these key
     * values: one IN option per key, from and to the URL-encoded value.
     */
    public static String buildReportOptionsXml(LinkedHashMap<String, String> keyValues) {
        List<ReportOptionsBean> options = new ArrayList<>();
        if (keyValues != null) {
            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                String value;
                try {
                    // Values are URL-encoded in UTF-8, so a blank becomes "+" and "&" becomes
                    // "%26", and a null value is sent as "". Each key becomes an IN range from the
                    // value to itself, so it selects exactly that value.
                    value = URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "utf-8");
                } catch (Exception ex) {
                    value = entry.getValue();
                }
                ReportOptionsBean option = new ReportOptionsBean();
                option.setName(entry.getKey());
                option.setOperator("IN");
                option.setValue1(value);
                option.setValue2(value);
                options.add(option);
            }
        }
        return DensityUtil.serialize(options);
    }

    /**
     * A record as the server returns it: an object of column values, where an array of objects
     * holds the detail records of the sub-detail band of that name. The values become the stored
     * values; fields named in keyValues are the primary keys.
     */
    public static FormRecord parseFormRecord(String reportCode, LinkedHashMap<String, String> keyValues, JsonNode node) {
        // Anything other than a JSON object gives null.
        if (node == null || !node.isObject()) return null;
        Report report = null;
        try {
            // A failure to load the definition is logged and the record is built without one,
            // which also means detail arrays are skipped.
            report = loadReport(reportCode);
        } catch (Exception ex) {
            logException("RFormUtil.parseFormRecord", ex);
        }
        FormRecord record = new FormRecord(reportCode, report);
        // Action None marks a loaded record, so its saves and changedOnly output treat it as
        // untouched until it is edited.
        record.setAction(FormRecord.RecordAction.None);
        readRecordValues(record, keyValues != null ? keyValues.keySet() : null, node);
        return record;
    }

    private static void readRecordValues(FormRecord record, Set<String> keyNames, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String name = entry.getKey();
            JsonNode value = entry.getValue();
            if (value.isArray()) {
                Band band = record.getReport() != null ? record.getReport().getBand(name) : null;
                // An array needs a band of that name with a sub-detail report code; other arrays
                // are ignored.
                if (band == null || isEmpty(band.getSubDetailReportCode())) continue;
                for (JsonNode item : value) {
                    if (!item.isObject()) continue;
                    FormRecord detail = new FormRecord(band.getSubDetailReportCode(), band.getSubDetailReport());
                    detail.setParentRecord(record);
                    detail.setAction(FormRecord.RecordAction.None);
                    // Detail records get no key names here, so this step flags none of their
                    // fields as keys.
                    readRecordValues(detail, null, item);
                    record.getDetailRecords(name).add(detail);
                }
            } else if (value.isValueNode()) {
                // JSON null becomes ""; numbers and booleans become their text.
                String text = value.isNull() ? "" : value.asText();
                FormRecordField field = record.setFieldValue(name, text);
                // When setFieldValue gives no field, the value gets no stored copy and no key
                // flag.
                if (field == null) continue;
                // The stored value is set equal to the value and the change flag is cleared, so a
                // freshly loaded record counts as unchanged, both for changedOnly output and for
                // file clearing in uploadFiles.
                field.setDbValue(text);
                field.setChanged(false);
                if (keyNames != null) {
                    for (String key : keyNames) {
                        // Key names match ignoring case.
                        if (key.equalsIgnoreCase(name)) field.setPrimaryKey(true);
                    }
                }
            }
        }
    }

    /**
     * The record as the server's record XML: FORMRECORD with FIELD NAME="..." elements and its
     * detail records under DETAILS BAND="...". changedOnly keeps changed and key fields (and
     * changed detail records); excludeBinary leaves out file columns, which go up on their own.
     */
    public static String buildRecordXml(FormRecord record, boolean changedOnly, boolean includeDetails, boolean excludeBinary) {
        if (record == null) return null;
        StringBuilder xml = new StringBuilder(DATASET_ROOT_START);
        appendRecordXml(xml, record, changedOnly, includeDetails, excludeBinary);
        return xml.append(DATASET_ROOT_END).toString();
    }

    private static void appendRecordXml(StringBuilder xml, FormRecord record, boolean changedOnly, boolean includeDetails, boolean excludeBinary) {
        // The action is written by name, such as ACTION="Insert", while recordToJson writes its
        // number; a missing action writes an empty attribute.
        xml.append("<FORMRECORD REPORT_CODE=\"").append(escapeXml(record.getReportCode()))
                .append("\" RECORD_ID=\"").append(escapeXml(record.getRecordId()))
                .append("\" ACTION=\"").append(record.getAction() != null ? record.getAction().name() : "").append("\">");
        for (FormRecordField field : record.getFields().values()) {
            if (!includeField(field, changedOnly, excludeBinary)) continue;
            xml.append("<FIELD NAME=\"").append(escapeXml(field.getKey())).append('"');
            if (field.isPrimaryKey()) xml.append(" PRIMARY_KEY=\"1\"");
            if (field.isChanged()) xml.append(" CHANGED=\"1\"");
            // Values are escaped, and a null value writes an empty element.
            xml.append('>').append(escapeXml(field.getValue())).append("</FIELD>");
        }
        if (includeDetails && record.getDetails() != null) {
            for (Map.Entry<String, ConcurrentLinkedQueue<FormRecord>> band : record.getDetails().entrySet()) {
                // Each band writes a DETAILS element even when changedOnly skips all of its
                // records.
                xml.append("<DETAILS BAND=\"").append(escapeXml(band.getKey())).append("\">");
                for (FormRecord detail : band.getValue()) {
                    // With changedOnly, details with no action or with None are left out entirely;
                    // nested levels always include their own details.
                    if (changedOnly && (detail.getAction() == null || detail.getAction() == FormRecord.RecordAction.None))
                        continue;
                    appendRecordXml(xml, detail, changedOnly, true, excludeBinary);
                }
                xml.append("</DETAILS>");
            }
        }
        xml.append("</FORMRECORD>");
    }

    private static boolean includeField(FormRecordField field, boolean changedOnly, boolean excludeBinary) {
        // File columns are excluded first, even when they are changed or are keys; with
        // changedOnly, key fields are kept even when unchanged.
        if (excludeBinary && (field.isBinaryField() || (field.getColumn() != null && field.getColumn().isBinaryColumn())))
            return false;
        return !changedOnly || field.isChanged() || field.isPrimaryKey();
    }

    private static String escapeXml(String text) {
        if (text == null) return "";
        // '&' is replaced first so the ampersands of the later entities are not escaped again:
        // "A&B<1>" gives "A&amp;B&lt;1&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The record as JSON (ReportCode, RecordId, Action, Fields, Details), with the same choices as
     * buildRecordXml; pretty indents it.
     */
    public static String recordToJson(FormRecord record, boolean changedOnly, boolean includeDetails,
                                      boolean excludeBinary, boolean pretty) throws JsonProcessingException {
        if (record == null) return null;
        ObjectMapper mapper = JsonHelper.getMapper();
        ObjectNode node = recordNode(mapper, record, changedOnly, includeDetails, excludeBinary);
        return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node) : mapper.writeValueAsString(node);
    }

    private static ObjectNode recordNode(ObjectMapper mapper, FormRecord record, boolean changedOnly, boolean includeDetails, boolean excludeBinary) {
        ObjectNode node = mapper.createObjectNode();
        node.put("ReportCode", record.getReportCode());
        node.put("RecordId", record.getRecordId());
        // Action is written as its number from getValue, and as 0 when missing.
        node.put("Action", record.getAction() != null ? record.getAction().getValue() : 0);
        ObjectNode fields = node.putObject("Fields");
        for (FormRecordField field : record.getFields().values()) {
            // Field values stay strings in the JSON, numbers included.
            if (includeField(field, changedOnly, excludeBinary)) fields.put(field.getKey(), field.getValue());
        }
        // Details appear only when the record has some; a band whose records are all skipped still
        // appears as an empty array.
        if (includeDetails && record.getDetails() != null && !record.getDetails().isEmpty()) {
            ObjectNode details = node.putObject("Details");
            for (Map.Entry<String, ConcurrentLinkedQueue<FormRecord>> band : record.getDetails().entrySet()) {
                ArrayNode rows = details.putArray(band.getKey());
                for (FormRecord detail : band.getValue()) {
                    if (changedOnly && (detail.getAction() == null || detail.getAction() == FormRecord.RecordAction.None))
                        continue;
                    rows.add(recordNode(mapper, detail, changedOnly, true, excludeBinary));
                }
            }
        }
        return node;
    }

    /**
     * The record's primary key values in the report's key order ("" when unset); without a report,
     * the fields marked as keys.
     */
    public static LinkedHashMap<String, String> getPrimaryKeyValues(FormRecord record) {
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        if (record == null) return keys;
        Report report = record.getReport();
        // Report keys come in the report's order, each present even when its field is missing
        // (""), so the option XML always names every key.
        if (report != null && report.getPrimaryKeys() != null && !report.getPrimaryKeys().isEmpty()) {
            for (String key : report.getPrimaryKeys()) {
                String value = record.getFieldValue(key);
                keys.put(key, value != null ? value : "");
            }
        } else {
            // Without key definitions, the fields flagged as keys are used in field order; a
            // record with none gives an empty map.
            for (FormRecordField field : record.getFields().values()) {
                if (field.isPrimaryKey()) keys.put(field.getKey(), field.getValue() != null ? field.getValue() : "");
            }
        }
        return keys;
    }

    /**
     * A deep copy of the record. includePrimaryKeys adds every report key the copy lacks (empty);
     * includeSelectedKeys fills empty key fields of the copy and its details from the master
     * record; forReload detaches the copy from its master so it stands alone when sent.
     */
    public static FormRecord copyRecord(FormRecord record, boolean includePrimaryKeys, boolean includeSelectedKeys, boolean forReload) {
        if (record == null) return null;
        try {
            FormRecord copy = new FormRecord(record);
            if (includePrimaryKeys && copy.getReport() != null && copy.getReport().getPrimaryKeys() != null) {
                for (String key : copy.getReport().getPrimaryKeys()) {
                    // Missing keys are added empty and flagged, so getPrimaryKeyValues and the XML
                    // list them.
                    if (copy.getField(key) == null) copy.setFieldValue(key, "").setPrimaryKey(true);
                }
            }
            if (includeSelectedKeys) {
                // Keys are filled from the original's master before forReload detaches the copy,
                // so detaching cannot lose them.
                fillKeysFromMaster(copy, record.getParentRecord());
            }
            if (forReload) copy.setParentRecord(null);
            return copy;
        } catch (Exception ex) {
            // Any failure while copying is logged and gives null.
            logException("RFormUtil.copyRecord", ex);
            return null;
        }
    }

    private static void fillKeysFromMaster(FormRecord record, FormRecord master) {
        if (master != null) {
            for (FormRecordField field : record.getFields().values()) {
                String masterValue = master.getFieldValue(field.getKey());
                // Only empty key fields are filled, and only from a non-empty master value, so
                // keys already set are never overwritten.
                if (field.isPrimaryKey() && isEmpty(field.getValue()) && !isEmpty(masterValue)) {
                    field.setValue(masterValue);
                }
            }
        }
        if (record.getDetails() != null) {
            for (ConcurrentLinkedQueue<FormRecord> details : record.getDetails().values()) {
                // Each detail takes its keys from this record after this record was filled, so a
                // key cascades down: a master ORDER_NO "42" fills an empty ORDER_NO in a detail
                // and then in that detail's own details.
                for (FormRecord detail : details) fillKeysFromMaster(detail, record);
            }
        }
    }

    /**
     * Fills the system columns before a save: creator, creation time and e-mail on insert, last
     * editor and last change time on insert and update; details likewise.
     */
    public static void prepareFormRecord(FormRecord record) {
        if (record == null) return;
        Report report = record.getReport();
        FormRecord.RecordAction action = record.getAction();
        boolean insert = action == FormRecord.RecordAction.Insert;
        // Only Insert, Update and Post fill columns; Delete and None leave this record as it is,
        // but its details are still visited below.
        if (report != null && (insert || action == FormRecord.RecordAction.Update || action == FormRecord.RecordAction.Post)) {
            AppConfig config = AppConfig.getInstance();
            // One timestamp serves all columns of this record, so creation and change times agree
            // on insert; each detail takes its own.
            String now = formatDate(new Date(), true, true, true);
            for (Band band : report.getBands().values()) {
                for (Column column : band.getColumns().values()) {
                    if (column.getType() == null) continue;
                    String value = null;
                    boolean creation = true;
                    switch (column.getType()) {
                        case SysUserID: value = config.getUserId(); break;
                        case SysUserEmail: value = config.getUserEmail(); break;
                        case SysDateTime: value = now; break;
                        case SysLastUserID: value = config.getUserId(); creation = false; break;
                        case SysLastDateTime: value = now; creation = false; break;
                        default: break;
                    }
                    // Columns of other types give no value and are skipped.
                    if (value == null) continue;
                    // creation columns are filled once, on insert, unless already set
                    if (creation && (!insert || !isEmpty(record.getFieldValue(column.getKey())))) continue;
                    record.setFieldValue(column.getKey(), value);
                }
            }
        }
        if (record.getDetails() != null) {
            for (ConcurrentLinkedQueue<FormRecord> details : record.getDetails().values()) {
                for (FormRecord detail : details) prepareFormRecord(detail);
            }
        }
    }

    /**
     * Writes into target the field values of source that differ (matching detail records by
     * record id), so the record on screen shows what is being saved.
     */
    public static void mergeRecords(FormRecord source, FormRecord target) {
        if (source == null || target == null) return;
        for (FormRecordField field : source.getFields().values()) {
            // Values that differ only in form, such as "1.0" and "1" or null and "", are not
            // copied.
            if (valuesDiffer(field.getValue(), target.getFieldValue(field.getKey()))) {
                target.setFieldValue(field.getKey(), field.getValue());
            }
        }
        // Details are merged only when both sides have them. Source details whose record id the
        // target lacks are not added, and target fields absent from the source stay as they are.
        if (source.getDetails() == null || target.getDetails() == null) return;
        for (Map.Entry<String, ConcurrentLinkedQueue<FormRecord>> band : source.getDetails().entrySet()) {
            for (FormRecord detail : band.getValue()) {
                FormRecord targetDetail = target.getDetailRecord(band.getKey(), detail.getRecordId());
                if (targetDetail != null) mergeRecords(detail, targetDetail);
            }
        }
    }

    /**
     * The record with these key values: from the server, or offline from the stored records.
     */
    public static FormRecord loadRecord(String reportCode, LinkedHashMap<String, String> keyValues) throws Exception {
        if (isOnlineAvailable()) {
            // While online the server is always asked, even with no keys.
            return WebServiceUtil.getInstance().getFormRecord(reportCode, keyValues);
        }
        // Offline, a call without keys cannot match a record and gives null.
        if (keyValues == null || keyValues.isEmpty()) return null;
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            RealmResults<FormRecordEntity> entities = RealmUtil.getFormRecordEntitiesByReport(realm, reportCode);
            if (entities == null) return null;
            for (FormRecordEntity entity : entities) {
                FormRecord record = FormRecord.fromEntity(entity);
                boolean same = true;
                for (Map.Entry<String, String> key : keyValues.entrySet()) {
                    // Stored records are compared key by key with valuesDiffer, so "7" matches
                    // "7.0" and null matches ""; the first match is returned.
                    if (valuesDiffer(key.getValue(), record.getFieldValue(key.getKey()))) {
                        same = false;
                        break;
                    }
                }
                if (same) return record;
            }
            return null;
        } finally {
            if (realm != null) realm.close();
        }
    }

    /**
     * The record after the one with these key values (server only).
     */
    public static FormRecord loadNextRecord(String reportCode, LinkedHashMap<String, String> keyValues) throws Exception {
        return WebServiceUtil.getInstance().getFormNextRecord(reportCode, keyValues);
    }

    /**
     * The record before the one with these key values (server only).
     */
    public static FormRecord loadPrevRecord(String reportCode, LinkedHashMap<String, String> keyValues) throws Exception {
        return WebServiceUtil.getInstance().getFormPrevRecord(reportCode, keyValues);
    }

    /**
     * Inserts the record on the server, then sends its files; returns the key values the server
     * gave. An offline record, or any record while offline, is stored on the device instead.
     * A positive timeout (seconds) bounds the wait for the server's insert.
     */
    public static LinkedHashMap<String, String> insertRecord(FormRecord record, int timeout) throws Exception {
        // For an offline record, or while offline, the keys the record already holds are returned;
        // they may be empty for a new record.
        if (saveOffline(record)) return getPrimaryKeyValues(record);
        final String reportCode = record.getReportCode();
        // The whole record goes up with its details but without file columns; the files follow in
        // uploadFiles once the keys exist.
        final String recordXml = buildRecordXml(record, false, true, true);
        LinkedHashMap<String, String> keys = callWithTimeout(new Callable<LinkedHashMap<String, String>>() {
            @Override
            public LinkedHashMap<String, String> call() {
                return WebServiceUtil.getInstance().insertFormRecord(reportCode, recordXml);
            }
        }, timeout);
        // The server's keys are written into the record and flagged before uploadFiles, which
        // needs every key filled to address the row.
        for (Map.Entry<String, String> key : keys.entrySet()) {
            FormRecordField field = record.setFieldValue(key.getKey(), key.getValue());
            if (field != null) field.setPrimaryKey(true);
        }
        uploadFiles(record);
        return keys;
    }

    /**
     * Updates the record on the server and sends its changed files, or stores it offline as
     * insertRecord does.
     */
    public static void updateRecord(FormRecord record, int timeout) throws Exception {
        // The same steps as insertRecord, except that the server returns no keys, so the record's
        // own keys address the files.
        if (saveOffline(record)) return;
        final String reportCode = record.getReportCode();
        final String recordXml = buildRecordXml(record, false, true, true);
        callWithTimeout(new Callable<Void>() {
            @Override
            public Void call() {
                WebServiceUtil.getInstance().updateFormRecord(reportCode, recordXml);
                return null;
            }
        }, timeout);
        uploadFiles(record);
    }

    /**
     * Deletes the record on the server by its keys. A record stored on the device is removed there;
     * a server record deleted while offline is stored with the Delete action for the next sync.
     */
    public static void deleteRecord(FormRecord record, int timeout) throws Exception {
        // A record stored on the device exists only there, so it is removed by record id and
        // nothing goes to the server.
        if (record.isOfflined()) {
            Realm realm = RealmUtil.getRealmInstance();
            try {
                RealmUtil.deleteFormRecordEntities(realm, record.getReportCode(), record.getRecordId());
            } finally {
                realm.close();
            }
            return;
        }
        if (!isOnlineAvailable()) {
            // The Delete action is set before storing so the stored copy carries it; saveOffline
            // throws when offline mode is off.
            record.setAction(FormRecord.RecordAction.Delete);
            saveOffline(record);
            return;
        }
        final String reportCode = record.getReportCode();
        // The server finds the row through the key option XML, not through the record XML.
        final String keysXml = buildReportOptionsXml(getPrimaryKeyValues(record));
        callWithTimeout(new Callable<Void>() {
            @Override
            public Void call() {
                WebServiceUtil.getInstance().deleteFormRecord(reportCode, keysXml);
                return null;
            }
        }, timeout);
    }

    /**
     * Sends the record with the Post action, or stores it so for the next sync when offline.
     */
    public static void postRecord(FormRecord record) throws Exception {
        // The action is set before saveOffline, so a stored copy carries Post. Online, the record
        // goes through the update call with no time limit, and its files are not sent here.
        record.setAction(FormRecord.RecordAction.Post);
        if (saveOffline(record)) return;
        WebServiceUtil.getInstance().updateFormRecord(record.getReportCode(), buildRecordXml(record, false, true, true));
    }

    /**
     * Stores the record on the device when it is an offline record or the server cannot be used;
     * false when it is to go to the server.
     */
    private static boolean saveOffline(FormRecord record) throws IOException {
        // The only case that goes to the server is a server record while the server can be
        // reached; an offline record stays offline even after the server is back.
        if (!record.isOfflined() && isOnlineAvailable()) return false;
        if (!record.isOfflined() && !AppConfig.getInstance().isOfflineModeEnabled())
            throw new IOException("No connection to the server and offline mode is disabled");
        // The record is flagged before it is stored, so the stored copy and later saves of this
        // record take the offline path.
        record.setOfflined(true);
        Realm realm = RealmUtil.getRealmInstance();
        try {
            // A null from the store counts as a failure.
            if (RealmUtil.saveFormRecordEntity(realm, record) == null)
                throw new IOException("The record could not be stored on the device");
        } finally {
            realm.close();
        }
        return true;
    }

    /**
     * Sends the changed file columns of the record and of its detail records with known keys:
     * local files are uploaded, emptied columns are cleared on the server.
     */
    private static void uploadFiles(FormRecord record) throws Exception {
        WebServiceUtil ws = WebServiceUtil.getInstance();
        LinkedHashMap<String, String> keys = getPrimaryKeyValues(record);
        // Files can only be addressed by a full key: with no keys or any empty key nothing is
        // sent, and the details' files are skipped too.
        if (keys.isEmpty() || keys.containsValue("")) return;
        String keyXml = buildReportOptionsXml(keys);
        for (FormRecordField field : record.getFields().values()) {
            Column column = field.getColumn() != null ? field.getColumn()
                    : record.getReport() != null ? record.getReport().getColumn(field.getKey()) : null;
            // Only changed file columns are sent; the column comes from the field, or else from
            // the report by key.
            if (column == null || !column.isBinaryColumn() || !field.isChanged()) continue;
            String kind = column.getType().name();
            String value = field.getValue();
            if (isEmpty(value)) {
                // A field that is empty now and was empty when loaded needs nothing; one that had
                // a server value is cleared with the call for its kind.
                if (isEmpty(field.getDbValue())) continue;
                // The type name's prefix picks the call: Audio, Video and Binary types have their
                // own, and every other file type is treated as an image.
                if (kind.startsWith("Audio")) ws.clearFormRecordAudio(record.getReportCode(), keyXml, field.getKey());
                else if (kind.startsWith("Video")) ws.clearFormRecordVideo(record.getReportCode(), keyXml, field.getKey());
                else if (kind.startsWith("Binary")) ws.clearFormRecordBinary(record.getReportCode(), keyXml, field.getKey());
                else ws.clearFormRecordImage(record.getReportCode(), keyXml, field.getKey());
                continue;
            }
            File file = new File(value);
            // Values starting with "http" point at files already on the server, and paths that are
            // not regular files are skipped.
            if (value.toLowerCase(Locale.ROOT).startsWith("http") || !file.isFile()) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory and sent as one Base64 text without line breaks;
            // copyStream closes the file.
            copyStream(new FileInputStream(file), bytes);
            String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // For Binary columns a stored original file name is preferred over the local file's
            // name.
            if (kind.startsWith("Audio")) ws.updateFormRecordAudio(record.getReportCode(), keyXml, field.getKey(), base64);
            else if (kind.startsWith("Video")) ws.updateFormRecordVideo(record.getReportCode(), keyXml, field.getKey(), base64);
            else if (kind.startsWith("Binary"))
                ws.updateFormRecordBinary(record.getReportCode(), keyXml, field.getKey(),
                        !isEmpty(field.getBinaryFileName()) ? field.getBinaryFileName() : file.getName(), base64);
            else ws.updateFormRecordImage(record.getReportCode(), keyXml, field.getKey(), base64);
        }
        if (record.getDetails() != null) {
            for (ConcurrentLinkedQueue<FormRecord> details : record.getDetails().values()) {
                for (FormRecord detail : details) {
                    // Only inserted or updated details are visited, each with its own keys.
                    if (detail.getAction() == FormRecord.RecordAction.Insert || detail.getAction() == FormRecord.RecordAction.Update)
                        uploadFiles(detail);
                }
            }
        }
    }

    /**
     * The server's checks of the whole record for its action (Insert, Update, Delete): an array
     * of {ErrorCode, ErrorText}. A positive timeout (seconds) bounds the wait.
     */
    public static JsonNode validateFormRecord(Report report, final FormRecord record, int timeout) throws Exception {
        // The record's own report code is used when no report is given.
        final String reportCode = report != null ? report.getReportCode() : record.getReportCode();
        final String recordXml = buildRecordXml(record, false, true, true);
        // A record without an action is checked as Update.
        final String status = record.getAction() != null ? record.getAction().name() : FormRecord.RecordAction.Update.name();
        return callWithTimeout(new Callable<JsonNode>() {
            @Override
            public JsonNode call() {
                return WebServiceUtil.getInstance().validateFormRecord(reportCode, recordXml, status);
            }
        }, timeout);
    }

    /**
     * The server's checks of one column of the record: an array of {ErrorCode, ErrorText}.
     */
    public static JsonNode validateColumnData(Report report, Column column, FormRecord record) {
        String reportCode = report != null ? report.getReportCode() : record.getReportCode();
        // Runs on the calling thread with no time limit.
        return WebServiceUtil.getInstance().validateFormColumnData(reportCode, buildRecordXml(record, false, true, true), column.getKey());
    }

    //endregion

    //region Logos and button images

    public static void loadLogoAsync(String reportCode, String column, int width, int height, BitmapResultCallback callback) {
        // Starts at attempt 0; LogoDownloader receives the count.
        loadLogoAsyncWithRetry(reportCode, column, width, height, callback, 0);
    }

    /**
     * Downloads a form logo (LogoDownloader); attempt counts the tries made before.
     */
    public static void loadLogoAsyncWithRetry(String reportCode, String column, int width, int height,
                                              BitmapResultCallback callback, int attempt) {
        taskExecutor.execute(new LogoDownloader(reportCode, column, width, height, attempt, callback));
    }

    public static void loadButtonImageAsync(String reportCode, String fieldName, int width, int height, BitmapCallback callback) {
        loadButtonImageAsyncWithRetry(reportCode, fieldName, width, height, callback, 0);
    }

    /**
     * Downloads a button image (ButtonImageLoadTask); retryCount counts the tries made before.
     */
    public static void loadButtonImageAsyncWithRetry(String reportCode, String fieldName, int width, int height,
                                                     BitmapCallback callback, int retryCount) {
        taskExecutor.execute(new ButtonImageLoadTask(reportCode, fieldName, width, height, retryCount, callback));
    }

    /**
     * Downloads a form logo now and stores it in the logo cache (LogoLoadTask); throws when the
     * download fails.
     */
    public static void loadLogo(String reportCode, String column, int width, int height) throws IOException {
        // The download runs on the calling thread, and any IOException reaches the caller before
        // anything is stored. The storing then runs on the Realm executor, so this method returns
        // before it ends. A null bitmap, given when there is no web client or session, is handed
        // on as it is.
        ValueHolder<Bitmap> holder = new ValueHolder<>(downloadImage(reportCode, column, width, height));
        RealmUtil.getExecutorService().submit(new LogoLoadTask(reportCode, column, holder));
    }

    /**
     * Downloads a button image now and stores it in the logo cache (CachedImageTask); throws when
     * the download fails.
     */
    public static void loadBitmap(String reportCode, String fieldName, int width, int height) throws IOException {
        // Same order as loadLogo, with CachedImageTask doing the storing.
        ValueHolder<Bitmap> holder = new ValueHolder<>(downloadImage(reportCode, fieldName, width, height));
        RealmUtil.getExecutorService().submit(new CachedImageTask(reportCode, fieldName, holder));
    }

    private static Bitmap downloadImage(String reportCode, String column, int width, int height) throws IOException {
        WebServiceUtil ws = WebServiceUtil.getInstance();
        // Without a web client address, with one that cannot be parsed, or without a session, null
        // is returned and no request is made.
        HttpUrl base = isEmpty(ws.getWebClientUrl()) ? null : HttpUrl.parse(ws.getWebClientUrl() + "/RForm_File.ashx");
        if (base == null || isEmpty(ws.getSessionId())) return null;
        // The current time sent as Timestamp makes each URL unique, so no HTTP cache can answer
        // with an older image.
        HttpUrl.Builder url = base.newBuilder()
                .addQueryParameter("SessionID", ws.getSessionId())
                .addQueryParameter("ReportCode", reportCode)
                .addQueryParameter("Column", column)
                .addQueryParameter("Action", "loadlogo")
                .addQueryParameter("Timestamp", String.valueOf(System.currentTimeMillis()));
        // A size is sent only when both sides are positive; otherwise no size parameters are
        // added.
        if (width > 0 && height > 0) {
            url.addQueryParameter("width", String.valueOf(width)).addQueryParameter("height", String.valueOf(height));
        }
        Request request = new Request.Builder().url(url.build()).header("User-Agent", WebServiceUtil.USER_AGENT).get().build();
        Date date = logEventStart("RFormUtil.getLogo", "GetRFormLogo", "reportCode: %s, field: %s", reportCode, column);
        try (Response response = ws.getClient().newCall(request).execute()) {
            // Any status other than 200 fails with an IOException; data that BitmapFactory cannot
            // decode gives a null bitmap instead.
            if (response.code() != 200 || response.body() == null)
                throw new IOException("Error in submitting data to server, code: " + response.code());
            return BitmapFactory.decodeStream(new BufferedInputStream(response.body().byteStream()));
        } finally {
            // The end line is logged in finally, so failed downloads also show their duration.
            logEventAt(date, "RFormUtil.getLogo", "GetRFormLogo", "reportCode: %s, field: %s", reportCode, column);
        }
    }

    //endregion

    //region Files

    /**
     * The folder that keeps the files of one offline record (Temp/Offline/recordId).
     */
    public static File getOfflineFolder(String recordId, boolean create) {
        // Each record id gets its own folder under the temp folder; with create, the folders are
        // made as needed, and a failed mkdirs is not reported.
        File folder = new File(new File(defaultTempFolder(), "Offline"), recordId);
        if (create && !folder.exists()) folder.mkdirs();
        return folder;
    }

    private static File defaultTempFolder() {
        String temp = AppConfig.getInstance().getTempFolder();
        // The configured temp folder is used first, and the app's cache folder is the fallback.
        if (!isEmpty(temp)) return new File(temp);
        return ReportNowApplication.getAppContext().getCacheDir();
    }

    /**
     * Copies the stream and closes both ends.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB blocks until read returns -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            // The nested finally closes the output even when closing the input throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Creates a new empty file with the extension (given with or without the dot) in the folder,
     * or in the app's temp folder when folder is null.
     */
    public static File createTempFile(String extension, File folder) throws IOException {
        File dir = folder != null ? folder : defaultTempFolder();
        if (!dir.exists()) dir.mkdirs();
        // The extension gets a leading dot when it lacks one, so "json" gives ".json"; without an
        // extension File.createTempFile uses ".tmp". Names start with "rform" followed by a
        // generated part, and each call makes a new file.
        String suffix = isEmpty(extension) ? null : (extension.startsWith(".") ? extension : "." + extension);
        return File.createTempFile("rform", suffix, dir);
    }

    /**
     * A new empty temp file for a data set handed to the next screen; null when none can be made.
     */
    public static File getTempDataFile() {
        try {
            return createTempFile("json", null);
        } catch (Exception ex) {
            logException("RFormUtil.getTempDataFile", ex);
            return null;
        }
    }

    /**
     * The file path behind a file, content or document URI, or null.
     */
    public static String resolveFilePath(Context context, Uri uri) {
        try {
            // A file URI already holds the path.
            if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] parts = documentId.split(":");
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Only the primary shared storage volume is mapped; other volumes give null.
                    if (parts.length > 1 && "primary".equalsIgnoreCase(parts[0]))
                        return Environment.getExternalStorageDirectory() + "/" + parts[1];
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // Download ids prefixed with "raw:" already hold the path; numeric ids are
                    // looked up in the public downloads table.
                    if (documentId.startsWith("raw:")) return documentId.substring(4);
                    if (isNumeric(documentId)) {
                        return queryDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                    }
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && parts.length > 1) {
                    // The type before the colon picks the media table, with images for any other
                    // type, and the part after the colon is the row id.
                    Uri contentUri = "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(parts[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Other content URIs are asked for their data column directly.
                return queryDataColumn(context, uri, null, null);
            }
        } catch (Exception ex) {
            // Lookup failures are logged and give null.
            logException("RFormUtil.resolveFilePath", ex);
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
        // The cursor closes itself, and a null cursor is allowed by try-with-resources and gives
        // null; only the data column of the first row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /**
     * A file URI of the image cached for the report column (its logo), written to the cache
     * folder; null when none is cached.
     */
    public static Uri findExternalFolder_image(Context context, String reportCode, String key) {
        Realm realm = null;
        try {
            realm = RealmUtil.getRealmInstance();
            FormLogoEntity logo = RealmUtil.getFormLogoEntity(realm, reportCode, key);
            // No entry, or an empty image, gives null before any file is written.
            if (logo == null || logo.getLogoData() == null || logo.getLogoData().length == 0) return null;
            // Characters other than letters, digits, '_', '.' and '-' become '_', so "AB 1" and
            // "logo" give "AB_1_logo.webp"; each call overwrites the same file.
            File file = new File(context.getCacheDir(), (reportCode + "_" + key).replaceAll("[^A-Za-z0-9_.-]", "_") + ".webp");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(logo.getLogoData());
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (Exception ex) {
            logException("RFormUtil.findExternalFolder_image", ex);
            return null;
        } finally {
            if (realm != null) realm.close();
        }
    }

    //endregion

    //region Column scripts

    public static double getDoubleFromColumnValue(Context context, FormRecord record, String key, int year, int month) {
        String value = record != null ? record.getFieldValue(key) : null;
        // Marks are stripped before the number test, so "$1,234.5" gives 1234.5; unset or
        // non-numeric values give 0.
        String plain = value != null ? plainNumber(value) : null;
        return isNumeric(plain) ? Double.parseDouble(plain.trim()) : 0d;
    }

    public static boolean getBooleanFromColumnValue(Context context, FormRecord record, String key, int year, int month) {
        // Unset values give false, as parseBoolean does for null.
        return record != null && parseBoolean(record.getFieldValue(key));
    }

    /**
     * The field's value in its column's display format ("" when unset).
     */
    public static String getDisplayStringFromColumnValue(Context context, Column column, FormRecord record, String key, int year, int month) {
        String value = record != null ? record.getFieldValue(key) : null;
        if (value == null) return "";
        // When no column is given it is looked up in the record's report; a column without a
        // format shows the raw value.
        if (column == null && record.getReport() != null) column = record.getReport().getColumn(key);
        return column != null && !isEmpty(column.getFormat()) ? formatText(value, column.getFormat()) : value;
    }

    /**
     * The script with each [KEY] that names a field of the record (or of its master) replaced by
     * the field's display value, as a quoted script string when quoted, HTML-encoded when html.
     */
    public static String getFormattedPrintString(String formula, Report report, FormRecord masterRecord, FormRecord record,
                                                 TextView textView, int year, int month, boolean quoted, boolean html,
                                                 ReportColumnScript columnScript) {
        if (isEmpty(formula) || record == null) return formula;
        // Without an explicit master, the record's parent is used.
        FormRecord master = masterRecord != null ? masterRecord : record.getParentRecord();
        Context context = textView != null ? textView.getContext() : ReportNowApplication.getAppContext();
        Matcher m = PLACEHOLDER.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1).trim();
            // A key is looked up in the record first, then in the master; a placeholder that names
            // neither is left in the text as written.
            FormRecord source = record.getField(key) != null ? record : master != null && master.getField(key) != null ? master : null;
            if (source == null) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            // A report column is passed only for the record's own fields; master fields fall back
            // to the master's report in getDisplayStringFromColumnValue.
            Column column = report != null && source == record ? report.getColumn(key) : null;
            String value = getDisplayStringFromColumnValue(context, column, source, key, year, month);
            // HTML encoding comes before quoting, so a quoted value holds the encoded text.
            if (html) value = TextUtils.htmlEncode(value);
            // Jackson's text node writes a JSON string literal that the script can use as a
            // string: a"b becomes "a\"b".
            if (quoted) value = JsonHelper.getMapper().getNodeFactory().textNode(value).toString();
            // quoteReplacement stops '$' and '\' in values from being read as group references.
            // Example: "[QTY] x [PRICE]" with QTY "2" and PRICE "9.5" under the format "0.00"
            // gives "2 x 9.50" on a device that uses a decimal point.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Runs the script with the variables record (field values), parent (master values),
     * reportCode and changedField defined. A text result that is an image data URI comes back as
     * a Bitmap, numbers and booleans as text.
     */
    public static Object runScriptAndroid(Context context, V8 runtime, String script, FormRecord record,
                                          ReportColumnScript columnScript, Report report, FormRecord masterRecord,
                                          FormRecordField changedField) throws JsonProcessingException {
        ObjectMapper mapper = JsonHelper.getMapper();
        FormRecord master = masterRecord != null ? masterRecord : record != null ? record.getParentRecord() : null;
        String reportCode = report != null ? report.getReportCode() : record != null ? record.getReportCode() : null;
        // Each variable is written as a JSON literal, which is also valid script, so quotes and
        // line breaks in values cannot break the script. A missing record or master gives {}, and
        // a missing report code or field gives null.
        String prelude = "var record = " + mapper.writeValueAsString(fieldValues(mapper, record)) + ";\n"
                + "var parent = " + mapper.writeValueAsString(fieldValues(mapper, master)) + ";\n"
                + "var reportCode = " + mapper.writeValueAsString(reportCode) + ";\n"
                + "var changedField = " + mapper.writeValueAsString(changedField != null ? changedField.getKey() : null) + ";\n";
        // The prelude and the script run as one text in the given runtime, so the top-level
        // variables stay defined in it after the call.
        Object result = runtime.executeScript(prelude + script);
        if (result instanceof String) {
            String text = (String) result;
            int comma = text.indexOf(',');
            // Only "data:image/...;base64," text is tried as an image; text that does not decode
            // to a bitmap is returned as text.
            if (text.startsWith("data:image/") && text.contains(";base64,") && comma > 0) {
                byte[] bytes = Base64.decode(text.substring(comma + 1), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) return bitmap;
            }
            return text;
        }
        // A number such as 2.5 becomes "2.5"; other objects, such as arrays, are returned as the
        // runtime gives them.
        if (result instanceof Number || result instanceof Boolean) return String.valueOf(result);
        return result;
    }

    private static ObjectNode fieldValues(ObjectMapper mapper, FormRecord record) {
        ObjectNode values = mapper.createObjectNode();
        if (record != null) {
            // Field values go in as strings, so scripts see "2" rather than 2, and "+" on two
            // values joins them as text.
            for (FormRecordField field : record.getFields().values()) values.put(field.getKey(), field.getValue());
        }
        return values;
    }

    /**
     * Logs what the script left in its output variable.
     */
    public static void getScriptOutput(Context context, V8 runtime) {
        // The test runs inside the script, so an undefined output gives null instead of an error;
        // String(output) turns any other value into text.
        Object output = runtime.executeScript("typeof output === 'undefined' || output === null ? null : String(output)");
        if (output != null) logInfo("RFormUtil.getScriptOutput", output.toString());
    }

    //endregion
}
