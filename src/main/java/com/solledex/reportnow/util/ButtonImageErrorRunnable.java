/*
 * Main-thread runnable that passes the IOException from a failed button image request, once
 * retries are used up, to the load task's callback.
 */
package com.solledex.reportnow.util;

import java.io.IOException;

class ButtonImageErrorRunnable implements Runnable {

    final ButtonImageCallback owner;
    final IOException error;

    ButtonImageErrorRunnable(ButtonImageCallback owner, IOException error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        owner.loadTask.callback.onError(error);
    }
}
