// Stand-in for the Crashlytics SDK (not served by any registry), written from the app's calls.
package com.crashlytics.android;

/**
 * Nothing is reported anywhere: logged exceptions go to android.util.Log.
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * The real SDK records the throwable as a non-fatal issue for upload; only logcat gets it
     * here.
     */
    public static void logException(Throwable throwable) {
        android.util.Log.e(TAG, "logException", throwable);
    }
}
