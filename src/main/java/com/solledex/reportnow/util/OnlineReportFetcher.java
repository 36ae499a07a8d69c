/*
 * Fetches a report definition synchronously and leaves the outcome in two holders, the Report on
 * success or the exception on failure, for the caller to read after run returns. When online
 * access is unavailable, or the web client version is empty or fails the 2.8 check, it delegates
 * to WebServiceUtil.getReport. Otherwise it requests ReportDefinition.ashx and parses the JSON
 * Data object into a Report. For entry forms with a schema version below 2, it first adds print
 * flags inferred from the runtime report text. A parsed report with a non-empty code is then saved
 * to Realm by ReportSaveTask on the Realm executor.
 */
package com.solledex.reportnow.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.ReportType;
import com.solledex.reportnow.beans.AppConfig;

import app.files.JsonHelper;
import app.files.ValueHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

class OnlineReportFetcher implements Runnable {
    final String reportCode;
    final ValueHolder<Report> reportHolder;
    final ValueHolder<Exception> errorHolder;

    OnlineReportFetcher(
            String pReportCode,
            ValueHolder<Report> pReportHolder,
            ValueHolder<Exception> pErrorHolder) {

        reportCode = pReportCode;
        reportHolder = pReportHolder;
        errorHolder = pErrorHolder;
    }

    @Override
    public void run() {

        try {

            String strClientVersion = AppConfig.getInstance().getWebClientVersion();

            // The first branch is taken when any one condition holds; only an available connection
            // with a non-empty client version that passes the 2.8 check uses the newer endpoint.
            if (!RFormUtil.isOnlineAvailable() || RFormUtil.isEmpty(strClientVersion) || !RFormUtil.isVersionAtLeast(strClientVersion, "2.8")) {

                reportHolder.set(WebServiceUtil.getInstance().getReport(reportCode));
            }
            else {

                Map<String, String> parameters = new HashMap<>();
                parameters.put("ReportCode", reportCode);
                parameters.put("LanguageCode", String.valueOf(AppConfig.getInstance().getLanguage()));

                Request request = RFormUtil.createRequest("ReportDefinition.ashx", parameters);

                Date date = RFormUtil.logEventStart("RFormUtil.getOnlineReport",
                        "GetRunTimeReport",
                        String.format("reportCode: %s", reportCode));

                Call call = WebServiceUtil.getInstance().getClient().newCall(request);

                // execute blocks the current thread until the response arrives.
                Response response = call.execute();

                JsonNode root = null;

                try {

                    RFormUtil.logEventAt(date,
                            "RFormUtil.getOnlineReport",
                            "GetRunTimeReport",
                            String.format("reportCode: %s", reportCode));

                    if (!response.isSuccessful()) {

                        throw new IOException("Error in submitting data to server, code: " + response.code());
                    }

                    InputStream responseStream = response.body().byteStream();

                    if (responseStream != null) {

                        BufferedInputStream bis = new BufferedInputStream(responseStream);

                        root = JsonHelper.getMapper().readTree(bis);
                    }
                }
                finally {

                    // The response is closed as soon as the body has been read into a tree, before
                    // the JSON checks below, so exceptions raised there cannot leave it open.
                    response.close();
                }

                if (root == null) {

                    throw new IOException("Unexpected response returned from server");
                }

                String strError = JsonHelper.getText(root, "Error");

                if (!RFormUtil.isEmpty(strError)) {

                    throw new IOException(strError);
                }

                ObjectNode data = null;

                if (root.has("Data") &&
                        root.get("Data").isObject()) {

                    data = (ObjectNode) root.get("Data");

                    ReportType reportType = ReportType.fromInt(JsonHelper.getInt(data, "Type"));

                    if (reportType == ReportType.EntryForm) {

                        // A missing SchemaVersion counts as older, and so does a non-numeric one,
                        // since asInt(0) then yields 0.
                        if (data.get("SchemaVersion") == null ||
                                data.get("SchemaVersion").asInt(0) < 2) {

                            // derive print settings from the runtime report
                            // for older schema versions

                            try {

                                // Failures in this step are logged and ignored, so the report is
                                // still built, just without the extra print flags.
                                String runtimeJS = WebServiceUtil.getInstance().getRunTimeReport(reportCode);

                                if (!RFormUtil.isEmpty(runtimeJS)) {

                                    // These are case-insensitive text searches: any occurrence of
                                    // PRINT sets AllowPrint, while PrintOnceOnly needs both
                                    // PRINTER OPTIONS and ONCE ONLY anywhere in the text.
                                    if (runtimeJS.toUpperCase().contains("PRINT")) {

                                        data.put("AllowPrint", true);
                                    }

                                    if (runtimeJS.toUpperCase().contains("PRINTER OPTIONS") &&
                                            runtimeJS.toUpperCase().contains("ONCE ONLY")) {

                                        data.put("PrintOnceOnly", true);
                                    }
                                }
                            } catch (Exception e) {

                                RFormUtil.logException("RFormUtil.getOnlineReport", e);
                            }
                        }
                    }

                    reportHolder.set(Report.fromJson(data));
                }
                else {

                    // A response without a Data object is accepted only when Success is true, and
                    // reportHolder is left unset.
                    if (!JsonHelper.getBoolean(root, "Success")) {

                        throw new IOException("Unexpected response returned from server");
                    }
                }

                // The save is queued, not awaited; ReportSaveTask reads the report from this
                // fetcher's holder when it runs.
                if (reportHolder.get() != null &&
                        !RFormUtil.isEmpty(reportHolder.get().getReportCode())) {

                    RealmUtil.getExecutorService().submit(new ReportSaveTask(this));
                }
            }
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.getOnlineReport", e);

            // Errors from either branch, including those from WebServiceUtil.getReport, are logged
            // and stored in errorHolder rather than thrown.
            errorHolder.set(e);
        }
    }
}
