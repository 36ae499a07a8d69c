/*
 * Runnable posted to the main looper once logo retries are used up, passing the final network
 * IOException to the downloader's callback through onError.
 */
package com.solledex.reportnow.util;

import java.io.IOException;

class LogoFailureNotifier implements Runnable {
    final LogoResponseCallback responseCallback;
    final IOException error;

    LogoFailureNotifier(LogoResponseCallback pResponseCallback, IOException pError) {

        responseCallback = pResponseCallback;
        error = pError;
    }

    @Override
    public void run() {

        responseCallback.downloader.callback.onError(error);
    }
}
