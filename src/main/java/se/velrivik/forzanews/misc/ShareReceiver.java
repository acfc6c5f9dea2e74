/*
 * Opens the system share chooser and reports which app the user picked. share registers a fresh
 * receiver for a per-package action. It then hands the chooser a one-shot PendingIntent broadcast
 * that carries the receiver's hash code. When the chooser fires it, onReceive unregisters the
 * receiver and, if the token matches, sends a SHARE_ENTRY event with the chosen package name. The
 * static receiver and lock are shared by share, unregister and onReceive, and each share replaces
 * any earlier receiver.
 */
package se.velrivik.forzanews.misc;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import se.velrivik.forzanews.R;

/**
 * Receiver for sharing. Works only on lollipop and later
 */
public class ShareReceiver extends BroadcastReceiver {
    /**
     * The receiver now registered; it is replaced on each share and cleared when it fires or
     * unregister runs.
     */
    private static ShareReceiver receiver;
    /**
     * Built once, e.g. "<package>/se.velrivik.forzanews.misc.ShareReceiver_ACTION", so each
     * app gets its own action.
     */
    private static String shareAction;
    /**
     * Guards receiver and shareAction across share and onReceive.
     */
    private static final Object lock = new Object();

    public static void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void share(Context context, Intent intent) {
        synchronized (lock) {
            if (shareAction == null)
                shareAction = context.getPackageName() + '/' + ShareReceiver.class.getName() + "_ACTION";
            // Drops any earlier receiver so only the latest share's callback is handled.
            if (receiver != null)
                context.unregisterReceiver(receiver);
            receiver = new ShareReceiver();
            context.registerReceiver(receiver, new IntentFilter(shareAction));
        }
        Intent callback = new Intent(shareAction);
        callback.setPackage(context.getPackageName());
        // Token that lets onReceive tell its own callback apart; an intent without this extra
        // reads as 0.
        callback.putExtra("receiver_token", receiver.hashCode());
        // FLAG_CANCEL_CURRENT replaces any pending intent for this action with one carrying the
        // new token, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, callback,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        // The createChooser overload that takes an IntentSender needs API 22, hence the TargetApi;
        // the sender is fired with EXTRA_CHOSEN_COMPONENT once a target is picked.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title), pendingIntent.getIntentSender()));
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (lock) {
            // A receiver that is no longer the current one ignores the broadcast.
            if (receiver != this) {
                return;
            }
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (intent.getIntExtra("receiver_token", 0) == hashCode()) {
            ComponentName name = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // A broadcast without a chosen component reports nothing.
            if (name != null)
                AmazonHelper.sendStringAttributeEvent(context, AmazonHelper.Event.SHARE_ENTRY, AmazonHelper.Attribute.TYPE, name.getPackageName());
        }
    }
}
