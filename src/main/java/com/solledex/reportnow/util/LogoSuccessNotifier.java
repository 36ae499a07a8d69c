/*
 * Runnable posted to the main looper that passes the logo bitmap to the downloader's callback
 * through onSuccess. The bitmap is null when the response was not 200 or could not be decoded.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

class LogoSuccessNotifier implements Runnable {
    final LogoResponseCallback responseCallback;
    final Bitmap bitmap;

    LogoSuccessNotifier(LogoResponseCallback pResponseCallback, Bitmap pBitmap) {

        responseCallback = pResponseCallback;
        bitmap = pBitmap;
    }

    @Override
    public void run() {

        responseCallback.downloader.callback.onSuccess(bitmap);
    }
}
