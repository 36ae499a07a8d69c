/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics), written
 * for this project: the Firebase services cannot be had here. Only the members the project calls
 * are provided. Nothing is sent anywhere; keys, the user id and recorded exceptions are kept in
 * memory and written to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new HashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    /**
     * A null throwable is still logged here; Crashlytics ignores it and logs only a warning.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }
}
