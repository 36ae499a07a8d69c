/*
 * Handles the OkHttp result of a lookup request and keeps every argument of the original call, so
 * it can reissue the lookup through RFormUtil.executeLookupAsync with one fewer retry. A
 * session-expired error, from a network failure or from handling the response, renews the session
 * before retrying; a non-successful HTTP status retries without renewal. A successful body is
 * parsed as JSON, checked for an Error field, and its first Data element is passed to the caller.
 * When offline mode is enabled, a non-null result is also cached by LookupCacheTask on the Realm
 * executor. The caller's callback is invoked directly, not posted to the main looper.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

class LookupRequestCallback implements Callback {
    /**
     * Start time from the request's logging, used to log its completion on both the failure and
     * response paths.
     */
    final Date date;
    final String action;
    final String reportCode;
    final int optionId;
    final int recordCount;
    final String filter;
    /**
     * Remaining tries including this one. A retry happens only while it is above 1, so a value of
     * 3 allows at most two more requests.
     */
    final int retries;
    final FormRecord record;
    final String extra;
    final RFormUtil.LookupCallback callback;

    LookupRequestCallback(Date pDate,
                          String pAction,
                          String pReportCode,
                          int pOptionId,
                          int pRecordCount,
                          String pFilter,
                          int pRetries,
                          FormRecord pRecord,
                          String pExtra,
                          RFormUtil.LookupCallback pCallback) {

        date = pDate;
        action = pAction;
        reportCode = pReportCode;
        optionId = pOptionId;
        recordCount = pRecordCount;
        filter = pFilter;
        retries = pRetries;
        record = pRecord;
        extra = pExtra;
        callback = pCallback;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {

        RFormUtil.logEventAt(date,
                "RFormUtil.executeLookup",
                action,
                String.format("reportCode: %s, optionId: %d, recordCount: %d, filter: %s",
                        reportCode, optionId, recordCount, filter));

        // A network failure is retried only when it is recognised as an expired session; other
        // failures go straight to onError.
        if (retries > 1 && RFormUtil.isSessionExpired(e)) {

            RFormUtil.renewSession(e);

            RFormUtil.executeLookupAsync(reportCode, record, optionId, recordCount, filter, extra, callback, retries-1);
        }
        else {

            if (callback != null) {

                callback.onError(e);
            }
        }
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {

        RFormUtil.logEventAt(date,
                "RFormUtil.executeLookup",
                action,
                String.format("reportCode: %s, optionId: %d, recordCount: %d, filter: %s",
                        reportCode, optionId, recordCount, filter));

        try {

            if (response.isSuccessful()) {

                ValueHolder<ObjectNode> holder = new ValueHolder<>();

                JsonNode root = null;

                InputStream responseStream = response.body().byteStream();

                if (responseStream != null) {

                    BufferedInputStream bis = new BufferedInputStream(responseStream);

                    root = JsonHelper.getMapper().readTree(bis);
                }

                if (root == null) {

                    // A missing body stream leaves root null, which is reported as an unexpected
                    // response.
                    throw new IOException("Unexpected response returned from server");
                }

                String strError = JsonHelper.getText(root, "Error");

                if (!RFormUtil.isEmpty(strError)) {

                    // A non-empty Error field becomes an IOException, which the catch below may
                    // treat as an expired session and retry.
                    throw new IOException(strError);
                }

                if (root.has("Data") &&
                        root.get("Data").isArray()) {

                    ArrayNode data = (ArrayNode) root.get("Data");
                    // Only the first element of Data is kept. An empty array leaves the holder
                    // null, so the caller receives null and nothing is cached.
                    holder.set((ObjectNode) data.get(0));
                }
                else {

                    // Without a Data array, the response is accepted only when Success is true,
                    // and the caller then receives null.
                    if (!JsonHelper.getBoolean(root, "Success")) {

                        throw new IOException("Unexpected response returned from server");
                    }
                }

                if (callback != null) {

                    // The caller is notified before the cache task is queued, so caching does not
                    // delay the result.
                    callback.onSuccess(holder.get());
                }

                if (holder.get() != null &&
                        AppConfig.getInstance().isOfflineModeEnabled()) {

                    RealmUtil.getExecutorService().submit(new LookupCacheTask(this, holder));
                }
            }
            else {

                // A non-successful status retries with one fewer try; at 1 the caller instead gets
                // an error carrying the status code.
                if (retries > 1) {

                    RFormUtil.executeLookupAsync(reportCode, record, optionId,
                            recordCount, filter, extra, callback, retries-1);
                }
                else {

                    if (callback != null) {

                        callback.onError(new IOException("Error in submitting data to server, code: " + response.code()));
                    }
                }
            }
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.executeLookup", e);

            if (retries > 1 && RFormUtil.isSessionExpired(e)) {

                RFormUtil.renewSession(e);

                RFormUtil.executeLookupAsync(reportCode, record, optionId, recordCount, filter, extra, callback, retries-1);
            }
            else {

                if (callback != null) {

                    callback.onError(e);
                }
            }
        }
        finally {

            // Closing the response in finally releases it on every path, including those that
            // start a retry.
            response.close();
        }
    }
}
