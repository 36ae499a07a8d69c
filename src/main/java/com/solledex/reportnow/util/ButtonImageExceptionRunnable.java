/*
 * Main-thread runnable that reports an exception thrown while reading, decoding or caching a
 * button image response to the load task's callback.
 */
package com.solledex.reportnow.util;

class ButtonImageExceptionRunnable implements Runnable {

    final ButtonImageCallback owner;
    final Exception error;

    ButtonImageExceptionRunnable(ButtonImageCallback owner, Exception error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        owner.loadTask.callback.onError(error);
    }
}
