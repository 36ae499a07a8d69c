/*
 * Runnable posted to the main looper that passes an exception thrown while handling a logo
 * response to the original downloader's callback through onError.
 */
package com.solledex.reportnow.util;

class LogoErrorNotifier implements Runnable {
    final LogoResponseCallback responseCallback;
    final Exception error;

    LogoErrorNotifier(LogoResponseCallback pResponseCallback, Exception pError) {

        responseCallback = pResponseCallback;
        error = pError;
    }

    @Override
    public void run() {

        responseCallback.downloader.callback.onError(error);
    }
}
