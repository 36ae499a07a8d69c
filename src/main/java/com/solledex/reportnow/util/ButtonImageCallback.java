/*
 * Handles the asynchronous OkHttp outcome of a button image request built by ButtonImageLoadTask.
 * Both outcomes log the event against the time captured when the request was enqueued. A failure
 * starts a new load with retryCount plus one while retries remain; after that it reports the
 * IOException to the callback on the main thread. A response is decoded into a Bitmap, queued for
 * caching in Realm on the RealmUtil executor, and delivered to the callback on the main thread.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ButtonImageCallback implements Callback {

    final ButtonImageLoadTask loadTask;
    /**
     * Time returned by logEventStart when the request was enqueued; both outcomes log against it.
     */
    final Date startedAt;

    ButtonImageCallback(ButtonImageLoadTask loadTask, Date startedAt) {
        this.loadTask = loadTask;
        this.startedAt = startedAt;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String logName = "RFormUtil.getButtonImage";
        String action = "GetButtonImage";
        String logComment = String.format("reportCode: %s, field: %s", loadTask.reportCode, loadTask.fieldName);
        RFormUtil.logEventAt(startedAt, logName, action, logComment);
        RFormUtil.logException(logName, e);
        // Values 0 through 9 retry, so a chain started at 0 sends at most 11 requests before the
        // error reaches the callback.
        if (loadTask.retryCount < 10) {
            RFormUtil.loadButtonImageAsyncWithRetry(
                loadTask.reportCode, loadTask.fieldName, loadTask.width, loadTask.height,
                loadTask.callback, loadTask.retryCount + 1
            );
        } else if (loadTask.callback != null) {
            // Callbacks are posted to the main looper, so the callback can update UI directly.
            new Handler(Looper.getMainLooper()).post(new ButtonImageErrorRunnable(this, e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        String logName = "RFormUtil.getButtonImage";
        String action = "GetButtonImage";
        String logComment = String.format("reportCode: %s, field: %s", loadTask.reportCode, loadTask.fieldName);
        RFormUtil.logEventAt(startedAt, logName, action, logComment);
        try {
            InputStream stream = null;
            // Any status other than 200 leaves stream null, so image stays null and the callback
            // gets onResult(null) rather than an error.
            if(response.code() == 200) {
                stream = response.body().byteStream();
                if(stream != null) {
                    stream = new BufferedInputStream(stream);
                }
            }
            Bitmap image = null;
            if(stream != null) {
                image = BitmapFactory.decodeStream(stream);
            }
            // Caching is queued even when image is null; BitmapCacheWriter then skips the write.
            CacheBitmapTask task = new CacheBitmapTask(this, image);
            RealmUtil.getExecutorService().submit(task);
            if (loadTask.callback != null)
                new Handler(Looper.getMainLooper())
                    .post(new ButtonImageSuccessRunnable(this, image));
        } catch (Exception e) {
            RFormUtil.logException("RFormUtil.getLButtonImage", e);
            if (loadTask.callback != null)
                new Handler(Looper.getMainLooper())
                    .post(new ButtonImageExceptionRunnable(this, e));
        } finally {
            // Runs on every path, whether decoding succeeded or an exception was caught.
            response.body().close();
        }
    }
}
