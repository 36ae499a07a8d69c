/*
 * Runs a lookup for a report or form option and returns the outcome through two ValueHolders:
 * result receives the first data row or the service result, and error receives any exception. When
 * the client is online and the web client version is at least 2.8, it posts a SEARCH request to
 * RForm.ashx and parses the JSON reply. For an unfiltered result with offline mode on, it also
 * queues a FormLookupCacheTask. Otherwise it calls the WebServiceUtil lookup methods and sends the
 * record as XML. No exception escapes run, so a failure shows only in error.
 */
package com.solledex.reportnow.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.FormRecord;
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
import okhttp3.ResponseBody;

class ReportLookupTask implements Runnable {

    final String reportCode;
    final int optionId;
    /**
     * With no record, a negative count selects the offline lookup on both paths.
     */
    final int recordCount;
    final String filter;
    final String timeStamp;
    final FormRecord record;
    /**
     * Used only by the HTTP path, through getClientWithTimeout; the fallback path does not pass
     * it.
     */
    final int timeout;
    /**
     * Output holders shared with the caller: result takes the first Data object or the fallback
     * result, and error takes any exception caught in run.
     */
    final ValueHolder result;
    final ValueHolder error;

    ReportLookupTask(
        String reportCode, int optionId, int recordCount, String filter, String timeStamp,
        FormRecord record, int timeout,
        ValueHolder result, ValueHolder error
    ) {
        this.reportCode = reportCode;
        this.optionId = optionId;
        this.recordCount = recordCount;
        this.filter = filter;
        this.timeStamp = timeStamp;
        this.record = record;
        this.timeout = timeout;
        this.result = result;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            String version = AppConfig.getInstance().getWebClientVersion();
            // Web clients from version 2.8 on are queried through the RForm.ashx handler
            if(RFormUtil.isOnlineAvailable()
                && !RFormUtil.isEmpty(version) && (RFormUtil.isVersionAtLeast(version, "2.8"))) {
                // Filter and TimeStamp are added only when non-null, so a null filter sends no
                // Filter key.
                Map<String, String> params = new HashMap<>();
                params.put("ReportCode", reportCode);
                params.put("Action", "SEARCH");
                params.put("OptionID", String.valueOf(optionId));
                params.put("RecordCount", String.valueOf(recordCount));
                if(filter != null) params.put("Filter", filter);
                if(timeStamp != null) params.put("TimeStamp", timeStamp);

                if (record != null) {
                    // The recordToJson output is sent as FormRecord only when it is non-empty.
                    String recordXml = RFormUtil.recordToJson(record, false, false, true, false);
                    if(!RFormUtil.isEmpty(recordXml))
                        params.put("FormRecord", recordXml);
                }
                // The action is used for logging and passed to FormLookupCacheTask; the request
                // itself always uses Action=SEARCH. Example: a null record with recordCount -1
                // gives GetFormOptionLookupOffline.
                String action;
                if (record != null)
                    action = "GetFormOptionLookup";
                else if (recordCount < 0)
                    action = "GetFormOptionLookupOffline";
                else
                    action = "GetReportOptionLookup";
                String logName = "RFormUtil.executeLookup";
                String logComment = String.format("reportCode: %s, optionId: %d, recordCount: %d, filter: %s", reportCode, optionId, recordCount, filter);
                Request request = RFormUtil.createRequest("RForm.ashx", params);
                Date logDate = RFormUtil.logEventStart(logName, action, logComment);
                // execute blocks this thread until the reply arrives, and try-with-resources
                // closes the response.
                Call call = WebServiceUtil.getInstance().getClientWithTimeout(timeout).newCall(request);
                try (Response response = call.execute()) {
                RFormUtil.logEventAt(logDate, logName, action, logComment);
                // isSuccessful accepts any 2xx code; any other code becomes an IOException that
                // includes the code.
                if(response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    InputStream stream = responseBody.byteStream();
                    JsonNode json = null;
                    if(stream != null) {
                        BufferedInputStream bis = new BufferedInputStream(stream);
                        json = JsonHelper.getMapper().readTree(bis);
                    }
                    if(json != null) {
                        // A non-empty Error field becomes an IOException carrying its text, which
                        // is caught below and stored in error.
                        String error = JsonHelper.getText(json, "Error");
                        if (!RFormUtil.isEmpty(error))
                            throw new IOException(error);
                        // Only the first Data element is kept, and an empty array sets result to
                        // null because ArrayNode.get returns null when the index is out of range.
                        // Without Data, the reply is accepted only if Success is true, and result
                        // is left unchanged.
                        if (json.has("Data") && json.get("Data").isArray()) {
                            ArrayNode data = (ArrayNode) json.get("Data");
                            result.set((ObjectNode) data.get(0));
                        }
                        else if (!JsonHelper.getBoolean(json,"Success"))
                            throw new IOException("Unexpected response returned from server");
                        // Caching requires a non-null result, a null or empty filter, and offline
                        // mode enabled, so filtered results are never cached.
                        if(result.get() != null && RFormUtil.isEmpty(filter) && AppConfig.getInstance().isOfflineModeEnabled()) {
                            FormLookupCacheTask task = new FormLookupCacheTask(this, action);
                            RealmUtil.getExecutorService().submit(task);
                        }
                    }
                    else
                        throw new IOException("Unexpected response returned from server");
                } else {
                    throw new IOException("Error in submitting data to server, code: " + response.code());
                }
                }
            } else {
                // Fallback used when the client is offline or the version is empty or below 2.8. A
                // null XML becomes an empty string so that isEmpty picks the branch below.
                String xml = null;
                if (record != null)
                    xml = RFormUtil.buildRecordXml(record, false, false, true);
                if (xml == null)
                    xml = "";

                // Example: optionId 3 with no record and recordCount -1 calls
                // getFormOptionLookupOffline. An optionId of 0 or less always uses
                // getReportPrimaryLookup and ignores the record.
                if (optionId > 0) {
                    if (!RFormUtil.isEmpty(xml))
                        result.set(WebServiceUtil.getInstance().getFormOptionLookup(reportCode, xml, optionId, recordCount, filter));
                    else if (recordCount < 0)
                        result.set(WebServiceUtil.getInstance().getFormOptionLookupOffline(reportCode, optionId));
                    else
                        result.set(WebServiceUtil.getInstance().getReportOptionLookup(reportCode, optionId, recordCount, filter));
                } else
                    result.set(WebServiceUtil.getInstance().getReportPrimaryLookup(reportCode, recordCount, filter));
            }
        } catch (Exception e) {
            // Failures from either path end here; result keeps whatever it held when the failure
            // occurred.
            RFormUtil.logException("RFormUtil.executeLookup", e);
            error.set(e);
        }
    }
}
