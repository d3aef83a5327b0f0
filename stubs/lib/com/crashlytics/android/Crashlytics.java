/*
 * Stand-in for the crash reporter's client library, which no registry serves. The reporting
 * service itself is not rebuilt: what the app hands over is kept in memory and written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    public static final Map<String, String> keys = new LinkedHashMap<>();
    public static Throwable lastException;
    public static String userIdentifier;

    /**
     * Here the throwable is only kept and logged; the real client also queues it as a non-fatal
     * report for upload.
     */
    public static synchronized void logException(Throwable throwable) {
        lastException = throwable;
        Log.w(TAG, "logged exception", throwable);
    }

    public static synchronized void log(String message) {
        Log.i(TAG, message);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user " + identifier);
    }
}
