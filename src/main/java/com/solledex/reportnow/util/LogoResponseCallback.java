/*
 * Handles the OkHttp result of a logo download started by LogoDownloader. A network failure is
 * logged and retried through RFormUtil with the attempt count raised by one until that count
 * reaches 10; after that the error goes to the caller on the main thread. A response is decoded
 * into a bitmap, handed to LogoCacheTask on the Realm executor, and delivered to the caller on the
 * main thread. Each notifier reaches the caller's callback through this object's downloader.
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

class LogoResponseCallback implements Callback {
    final LogoDownloader downloader;
    final Date date;

    LogoResponseCallback(LogoDownloader pDownloader, Date pDate) {

        downloader = pDownloader;
        date = pDate;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        // The stored start time lets this log the duration of the request begun in LogoDownloader.
        RFormUtil.logEventAt(date, "RFormUtil.getLogo", "GetRFormLogo",
                String.format("reportCode: %s, field: %s", downloader.reportCode, downloader.column));

        RFormUtil.logException("RFormUtil.getLogo", e);

        // retry if connection failed

        if (downloader.attempt < 10) {

            RFormUtil.loadLogoAsyncWithRetry(downloader.reportCode,
                    downloader.column,
                    downloader.width,
                    downloader.height,
                    downloader.callback,
                    downloader.attempt + 1);
        }
        else {

            if (downloader.callback != null) {

                new Handler(Looper.getMainLooper()).post(new LogoFailureNotifier(this, e));
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {

        RFormUtil.logEventAt(date, "RFormUtil.getLogo", "GetRFormLogo",
                String.format("reportCode: %s, field: %s", downloader.reportCode, downloader.column));

        try {

            Bitmap bitmap = null;

            BufferedInputStream bis = null;

            // Any status other than 200 leaves bis null, so the bitmap stays null. The cache task
            // then skips the write, and the caller still receives null through onSuccess.
            if (response.code() == 200) {

                InputStream responseStream = response.body().byteStream();

                if (responseStream != null) {

                    bis = new BufferedInputStream(responseStream);
                }
            }

            if (bis != null) {

                bitmap = BitmapFactory.decodeStream(bis);
            }

            RealmUtil.getExecutorService().submit(new LogoCacheTask(this, bitmap));

            if (downloader.callback != null) {

                new Handler(Looper.getMainLooper()).post(new LogoSuccessNotifier(this, bitmap));
            }
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.getLogo", e);

            if (downloader.callback != null) {

                new Handler(Looper.getMainLooper()).post(new LogoErrorNotifier(this, e));
            }
        }
        finally {

            // The body is closed in finally, after decoding has read the stream, whether decoding
            // succeeded or threw.
            response.body().close();
        }
    }
}
