// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.util;

/**
 * Writes to android.util.Log under one tag.
 */
public final class Log {

    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    /**
     * ActiveAndroid's Log writes only after logging is enabled and otherwise returns 0; this one
     * always writes.
     */
    public static int w(String msg) {
        return android.util.Log.w(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        return android.util.Log.e(TAG, msg, tr);
    }
}
