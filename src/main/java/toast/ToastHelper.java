/*
 * Creates toasts through one synchronized factory that remembers the last toast made. A global
 * queueing switch changes only through apply() on the Settings singleton.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes toasts. With queueing turned off, a new toast cancels the one shown before it, so quick
 * repeated messages replace each other instead of waiting in line.
 */
public final class ToastHelper {
    private static boolean allowQueue = true;
    /**
     * This is kept even while queueing is allowed, so turning queueing off later cancels the toast
     * made just before.
     */
    private static Toast lastToast;

    private ToastHelper() {
    }

    /**
     * Settings are collected here and take effect on apply().
     */
    public static final class Settings {
        private static Settings instance;
        private boolean allowQueue = true;

        /**
         * Synchronized on Settings, so concurrent first calls still share one instance.
         */
        public static synchronized Settings getInstance() {
            if (instance == null)
                instance = new Settings();
            return instance;
        }

        public Settings setAllowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            // Until this runs, setAllowQueue has no effect on makeToast.
            ToastHelper.allowQueue = allowQueue;
        }
    }

    public static synchronized Toast makeToast(Context context, CharSequence text, int duration) {
        if (!allowQueue && lastToast != null)
            lastToast.cancel();
        // makeText only builds the toast, so the caller still has to call show().
        lastToast = Toast.makeText(context, text, duration);
        return lastToast;
    }
}
