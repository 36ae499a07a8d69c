/*
 * Main-thread runnable that hands the decoded bitmap to the load task's callback; the bitmap is
 * null when the status was not 200 or decoding failed.
 */
package com.solledex.reportnow.util;

import android.graphics.Bitmap;

class ButtonImageSuccessRunnable implements Runnable {

    final ButtonImageCallback owner;
    final Bitmap bitmap;

    ButtonImageSuccessRunnable(ButtonImageCallback owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        owner.loadTask.callback.onResult(bitmap);
    }
}
