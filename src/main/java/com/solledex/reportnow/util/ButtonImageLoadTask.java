/*
 * Starts one attempt to download a report field's button image from the web client. It reads the
 * server URL and session ID from WebServiceUtil. If either is empty, it reports a null bitmap on
 * the main thread and sends no request. Otherwise it builds a GET to RForm_File.ashx with the
 * loadlogo action, logs the start, and enqueues the call with a ButtonImageCallback holding this
 * task, so retries reuse its parameters.
 */
package com.solledex.reportnow.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

class ButtonImageLoadTask implements Runnable {

    final String reportCode;
    final String fieldName;
    final int width;
    final int height;
    /**
     * Retry counter given by the caller; ButtonImageCallback starts a new task with this value
     * plus one while it is below 10.
     */
    final int retryCount;
    final RFormUtil.BitmapCallback callback;

    ButtonImageLoadTask(String reportCode, String fieldName, int width, int height,
                        int retryCount, RFormUtil.BitmapCallback callback) {
        this.reportCode = reportCode;
        this.fieldName = fieldName;
        this.width = width;
        this.height = height;
        this.retryCount = retryCount;
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = WebServiceUtil.getInstance().getWebClientUrl();
        String sessionId = WebServiceUtil.getInstance().getSessionId();
        if (RFormUtil.isEmpty(url) || RFormUtil.isEmpty(sessionId)) {
            if (callback != null) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null);
                    }
                });
            }
        } else {
            // The current time is sent as Timestamp, so URLs from separate calls differ.
            long now = System.currentTimeMillis();
            url = String.format(
                "%s/RForm_File.ashx?" +
                    "SessionID=%s&" +
                    "ReportCode=%s&" +
                    "Column=%s&" +
                    "Action=loadlogo&" +
                    "Timestamp=%d",
                url, sessionId, reportCode, fieldName, now);
            // Size is appended only when both values are positive; for example, width 0 or height
            // -1 sends no size parameters.
            if (width > 0 && height > 0) {
                url += String.format("&width=%d&height=%d", width, height);
            }
            Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", WebServiceUtil.USER_AGENT)
                .header("Accept-Encoding", "gzip")
                .header("Connection","keep-alive")
                .get()
                .build();
            OkHttpClient client = WebServiceUtil.getInstance().getClient();
            String action = "GetButtonImage";
            String logName = "RFormUtil.getButtonImage";
            String logComment = String.format("reportCode: %s, field: %s", reportCode, fieldName);
            Date logDate = RFormUtil.logEventStart(logName, action, logComment);
            // enqueue returns at once; the response or failure later reaches ButtonImageCallback
            // on an OkHttp thread.
            client.newCall(request).enqueue(new ButtonImageCallback(this, logDate));
        }
    }
}
