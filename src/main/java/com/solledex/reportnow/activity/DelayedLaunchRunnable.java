/*
 * Runnable posted by PasscodeClickListener after a correct passcode; when it runs, it reads the
 * listener's holders and field map and passes them to the entrance's showNavigation.
 */
package com.solledex.reportnow.activity;

class DelayedLaunchRunnable implements Runnable {
    DelayedLaunchRunnable(final PasscodeClickListener passcodeClickListener) {
        this.listener = passcodeClickListener;
    }

    final PasscodeClickListener listener;

    @Override
    public void run() {
        listener.entrance.showNavigation(listener.reportCodeHolder.get(),
                listener.favoriteCodeHolder.get(), listener.messageCodeHolder.get(), listener.fieldValues,
                listener.serverUrlHolder.get(), listener.registrationUrlHolder.get());
    }
}
