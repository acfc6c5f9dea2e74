/*
 * Starts a mail app with a new message to a single recipient, and logs the failure instead of
 * crashing when no app can handle it.
 */
package se.velrivik.forzanews.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class EmailIntentHelper {
    /**
     * Opens a mail app with a new message to the address. Without a mail app, this is only logged.
     */
    public static void sendEmail(Activity activity, String address) {
        // A mailto URI with ACTION_SENDTO is answered by mail apps; the address also goes in
        // EXTRA_EMAIL for apps that read it from there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ForzaLogger.logException("EmailIntentHelper", e);
        }
    }
}
