/*
 * Records in the shared "apprate_prefs" file that the app crashed, then hands the exception to the
 * handler it wrapped, so AppRater can read the flag on a later launch.
 */
package se.velrivik.forzanews.apprate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Invoked on crash to store the crash flag in shared prefs
 */
public class AppRaterCrashHandler implements Thread.UncaughtExceptionHandler {
    SharedPreferences preferences;
    private Thread.UncaughtExceptionHandler defaultHandler;
    public AppRaterCrashHandler(Thread.UncaughtExceptionHandler pDefaultHandler, Context context) {
        preferences = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
        defaultHandler = pDefaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // commit writes synchronously, unlike apply, so the flag reaches disk before the wrapped
        // handler runs.
        preferences.edit().putBoolean("pref_app_has_crashed", true).commit();
        defaultHandler.uncaughtException(t, e);
    }
}
