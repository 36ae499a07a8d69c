/*
 * Requests a form logo image from the web client for a report code and column. The asynchronous
 * HTTP result goes to LogoResponseCallback, which decodes, caches, retries or notifies. The
 * attempt count travels with each downloader so the callback can decide whether to schedule
 * another try. When the web client URL or session id is empty, no request is made and the callback
 * receives a null bitmap on the main thread.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class LogoDownloader implements Runnable {
    final String reportCode;
    final String column;
    final int width;
    final int height;
    final int attempt;
    final RFormUtil.BitmapResultCallback callback;

    LogoDownloader(String pReportCode, String pColumn, int pWidth, int pHeight, int pAttempt, RFormUtil.BitmapResultCallback pCallback) {

        reportCode = pReportCode;
        column = pColumn;
        width = pWidth;
        height = pHeight;
        attempt = pAttempt;
        callback = pCallback;
    }

    @Override
    public void run() {

        String webClientUrl = WebServiceUtil.getInstance().getWebClientUrl();

        String sessionId = WebServiceUtil.getInstance().getSessionId();

        if (RFormUtil.isEmpty(webClientUrl) || RFormUtil.isEmpty(sessionId)) {

            // without a web client url or session, report no logo

            if (callback != null) {

                // The no-connection case is reported through onSuccess with a null bitmap rather
                // than through onError. It is posted to the main looper, as the notifiers are for
                // a real response.
                final Bitmap bitmap = null;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        callback.onSuccess(bitmap);
                    }
                });
            }
        }
        else {

            // The current time in milliseconds becomes the Timestamp parameter, so each request
            // has a distinct URL.
            long ms = System.currentTimeMillis();

            String strUrl = String.format("%s/RForm_File.ashx?SessionID=%s&ReportCode=%s&Column=%s&Action=loadlogo&Timestamp=%d",
                    webClientUrl,
                    sessionId,
                    reportCode,
                    column,
                    ms);

            // Size parameters are added only when both dimensions are positive; for example, 0 by
            // 120 sends neither.
            if (width > 0 && height > 0) {

                strUrl = strUrl + String.format("&width=%d&height=%d", width, height);
            }

            Request request = new Request.Builder()
                    .url(strUrl)
                    .header("User-Agent", WebServiceUtil.USER_AGENT)
                    .header("Accept-Encoding", "gzip")
                    .header("Connection", "keep-alive")
                    .get()
                    .build();

            OkHttpClient client = WebServiceUtil.getInstance().getClient();

            // The returned start time is handed to the response callback, which logs the end of
            // the same event.
            Date date = RFormUtil.logEventStart("RFormUtil.getLogo", "GetRFormLogo",
                    String.format("reportCode: %s, field: %s", reportCode, column));

            Call call = client.newCall(request);

            call.enqueue(new LogoResponseCallback(this, date));
        }
    }
}
