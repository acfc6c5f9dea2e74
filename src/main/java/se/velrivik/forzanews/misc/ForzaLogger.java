/*
 * Static logging helpers used across the app. Each method maps to one Log call at debug or error
 * level, with the tag and message made non-null first.
 */
package se.velrivik.forzanews.misc;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log. A null tag is replaced by the app tag and a null message
 * is logged as "null", since Log rejects a null message.
 */
public class ForzaLogger {
    private static final String DEFAULT_TAG = "ForzaNews";

    public static void logDebug(String tag, String msg) {
        Log.d(tagOrDefault(tag), String.valueOf(msg));
    }

    public static void logDebug(String msg) {
        logDebug(DEFAULT_TAG, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tagOrDefault(tag), String.valueOf(msg));
    }

    public static void logException(String tag, Throwable throwable) {
        // The logged message is the throwable's toString, with its stack trace attached; a null
        // throwable logs "null".
        Log.e(tagOrDefault(tag), String.valueOf(throwable), throwable);
    }

    private static String tagOrDefault(String tag) {
        return tag != null ? tag : DEFAULT_TAG;
    }
}
