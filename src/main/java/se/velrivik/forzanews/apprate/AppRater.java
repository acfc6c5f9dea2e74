/*
 * Decides on each launch whether to offer a feedback dialog, keeping its counters in the
 * "apprate_prefs" preferences. A caller builds an instance around an Activity, sets the launch and
 * day thresholds through the chaining setters, and calls maybeShowPrompt. That method bumps the
 * launch count and records the first-launch time. When the prompt is enabled and version 19 is not
 * yet marked, it calls showFeedbackDialog, whose buttons and cancel come back to this object's
 * onClick and onCancel.
 */
package se.velrivik.forzanews.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.EmailIntentHelper;
import se.velrivik.forzanews.misc.ForzaLogger;

/**
 * This class is used to show the feedback prompt to the user.
 */
public class AppRater implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private Activity activity;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder = null;
    private SharedPreferences preferences;
    private long minLaunches = 0; // Minimum launch count before prompting
    /**
     * Days that must pass after the stored first-launch time before the dialog may appear; 0 means
     * no wait.
     */
    private long minDays = 0;
    private DialogInterface.OnClickListener listener;
    /**
     * When false, a stored crash flag blocks the prompt and maybeShowPrompt installs the crash
     * handler.
     */
    private boolean showIfHasCrashed = true;


    public AppRater(Activity activity) {
        this.activity = activity;
        // AppRaterCrashHandler opens the same preference file name, so the crash flag it writes is
        // read here.
        preferences = activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    private void installCrashHandler() {
        ForzaLogger.logDebug("AppRater","Init AppRate ExceptionHandler");
        Thread.UncaughtExceptionHandler oldhandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips wrapping when a handler of this type is already the default, so repeated calls do
        // not chain several handlers.
        if (!(oldhandler instanceof AppRaterCrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new AppRaterCrashHandler(oldhandler, activity));
        }
    }

    private void showFeedbackDialog() {
        ForzaLogger.logDebug("AppRater","Create feedback dialog.");

        // Store the app version number so the prompt is not shown again for this version
        SharedPreferences.Editor editor = preferences.edit();
        // Written before the random draw below, so a launch that loses the draw also counts as
        // shown for version 19, and maybeShowPrompt will not try again.
        editor.putInt("pref_last_shown_version", 19).apply();

        // With the default of 0, Math.random(), which ranges from 0 inclusive to 1 exclusive, is
        // above it on practically every draw. The dialog therefore appears only after
        // setUserFraction has stored a larger value.
        float userFraction = preferences.getFloat("pref_user_fraction_to_show", 0);
        double randomDouble = Math.random();

        ForzaLogger.logDebug("AppRater", "Show user fraction " + userFraction + " random: " + randomDouble);
        // Example: a fraction of 0.25 with a draw of 0.31 skips, and a draw of 0.12 shows, so
        // roughly a quarter of eligible launches see the dialog.
        boolean skip = randomDouble > userFraction;
        if (skip) {
            return;
        }

        String message = activity.getString(R.string.missingASource);
        String yes = activity.getString(R.string.giveFeedback);
        String no = activity.getString(R.string.no);

        // Show the dialog
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(yes, this)
                .setNegativeButton(no, this)
                .setOnCancelListener(this)
                .create();

        // The dialog is kept in a field so onClick can tell its own dialog apart from any other
        // that reports to this listener.
        dialog.show();
    }

    public AppRater setMinLaunchCount(long minLaunchCount) {
        this.minLaunches = minLaunchCount;
        return this;
    }

    public void maybeShowPrompt() {
        // Init AppRate
        ForzaLogger.logDebug("AppRater", "Init AppRate");

        // Skip when opted out, or after a crash unless showIfHasCrashed is set
        if (preferences.getBoolean("dont_show_again", false) || (preferences.getBoolean("pref_app_has_crashed", false) && !showIfHasCrashed)) {
            ForzaLogger.logDebug("AppRater","Init AppRate2");
            return;
        }

        if (!showIfHasCrashed){
            installCrashHandler();
        }

        // Increment launch counter
        SharedPreferences.Editor editor = preferences.edit();
        // The count goes up on every call that gets past the opt-out check, even when no dialog
        // follows.
        long launchCount = preferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Get date of first launch
        Long dateFirstLaunch = preferences.getLong("date_firstlaunch", 0);
        ForzaLogger.logDebug("AppRater",launchCount + " > " + minLaunches + " " + dateFirstLaunch + " > " + minDays);
        // 0 is the stored default, so the first qualifying launch records the current time; later
        // launches keep that value until onCancel resets it.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }

        // apply updates the in-memory values at once, so the reads below already see the new count
        // and date.
        editor.apply(); // Save values to disk

        ForzaLogger.logDebug("AppRater", "Show? " + preferences.getBoolean("show_review_popup", false) + " " + dialogBuilder + " " +
                launchCount);

        // Wait at least n days before opening
        if (preferences.getBoolean("show_review_popup", false)
                && preferences.getInt("pref_last_shown_version",0) != 19) {
            // Both thresholds must hold. Example: with setMinLaunchCount(5) and setMinDays(3), the
            // fifth launch shows the dialog only if 3 × 86,400,000 = 259,200,000 ms have passed
            // since the first launch; minDays is a long, so the product is computed in long
            // arithmetic.
            if (launchCount >= minLaunches) {
                if (System.currentTimeMillis() >= dateFirstLaunch +
                        (minDays * 24 * 60 * 60 * 1000)) {
                    showFeedbackDialog();
                }
            }
        }
    }

    /**
     * Stores the chance that an eligible launch shows the dialog; showFeedbackDialog reads it. A
     * value of 1 or more shows it every time, and 0 or less practically never.
     */
    public void setUserFraction(float userFraction) {
        SharedPreferences.Editor editor = preferences.edit();
        ForzaLogger.logDebug("AppRater", "User fraction: " + userFraction);
        editor.putFloat("pref_user_fraction_to_show", userFraction);
        editor.apply(); // Save values to disk
    }

    /**
     * Master switch checked in maybeShowPrompt; it is persisted, so it holds across restarts until
     * set again.
     */
    public void setPromptEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        ForzaLogger.logDebug("AppRater", "Show enabled: " + enabled);
        editor.putBoolean("show_review_popup", enabled);
        editor.apply(); // Save values to disk
    }

    public AppRater setMinDays(long minDays) {
        this.minDays = minDays;
        return this;
    }

    /**
     * Cancelling restarts the waiting period by setting the first-launch time to now and the
     * launch count to 0.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.putLong("launch_count", 0);
        editor.apply();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only this class's own dialog triggers the email. The positive button opens an email to
        // the feedback address, and the negative button does nothing more.
        if (dialog.equals(this.dialog)) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                        EmailIntentHelper.sendEmail(activity, "feedback@mail.example");
                    break;

                default:
                    break;
            }
        }
        // Dismissal and forwarding to the optional listener happen for any dialog and any button.
        dialog.dismiss();

        if (this.listener != null) {
            this.listener.onClick(dialog, which);
        }
    }
}
