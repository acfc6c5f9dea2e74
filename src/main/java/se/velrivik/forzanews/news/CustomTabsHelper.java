/*
 * Connects to a browser's Custom Tabs service, keeps one session on it, and opens pages in a
 * Custom Tab or hands them to a fallback when no installed browser offers the service. bind looks
 * up a supporting browser package and starts an asynchronous connection; its callback stores the
 * client, warms it up, notifies the ConnectionListener and creates the session. getSession lazily
 * makes that session from the client using the stored callback, and both mayLaunchUrl and
 * createBuilder go through it, so before the connection arrives they work without a session.
 * unbind drops client and session, and the static getCustomTabsPackage is shared by bind and
 * launchCustomTab.
 */
package se.velrivik.forzanews.news;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;

import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.ForzaLogger;

public class CustomTabsHelper {
    /**
     * Intent action a browser's Custom Tabs service answers; getCustomTabsPackage resolves it once
     * per candidate browser package.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * Non-null only while connected; when it is null, getSession also clears the cached session.
     */
    private CustomTabsClient client;
    /**
     * Cached session, created lazily by getSession and reset whenever the client is gone.
     */
    private CustomTabsSession session;
    /**
     * Passed to newSession, so it only reaches sessions created after setCallback; an existing
     * cached session is reused unchanged.
     */
    private CustomTabsCallback callback;

    private ConnectionListener connectionListener;
    private CustomTabsServiceConnection serviceConnection;

    public void setCallback(final CustomTabsCallback callback) {
        this.callback = callback;
    }

    public void setConnectionListener(final ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Returns true only when connected and the session accepts the hint; otherwise false.
     * priorityUrl must be non-null because its string is logged before any check.
     */
    public boolean mayLaunchUrl(final Uri priorityUrl, final Bundle extras, final List<Bundle> otherLikelyBundles) {
        boolean result = false;
        ForzaLogger.logDebug("maylaunch", "prio: " + priorityUrl.toString() + " others: " + otherLikelyBundles);
        if (client != null) {
            // This local shadows the field; getSession creates the session here if the connection
            // exists but none was made yet.
            CustomTabsSession session = getSession();
            if (session != null) {
                ForzaLogger.logDebug("maylaunch2", "maylaunch session: " + session);
                result = session.mayLaunchUrl(priorityUrl, extras, otherLikelyBundles);
            }
        }

        return result;
    }

    public CustomTabsIntent buildIntent(final Context context, final Intent reportIntent) {
        return createBuilder(context, reportIntent).build();
    }

    /**
     * Before the connection arrives getSession returns null, and that null is what the builder
     * receives. The report item's PendingIntent uses the current time, truncated to int, as its
     * request code, so each builder's PendingIntent gets its own request code.
     */
    public CustomTabsIntent.Builder createBuilder(final Context context, final Intent reportIntent) {
        ForzaLogger.logDebug("likez", "intent session: " + getSession());
        return new CustomTabsIntent.Builder(getSession())
                .setToolbarColor(ContextCompat.getColor(context, R.color.primary))
                .addDefaultShareMenuItem()
                .addMenuItem(context.getString(R.string.report),
                        PendingIntent.getActivity(context, (int) System.currentTimeMillis(), reportIntent, 0))
                .setShowTitle(true);
    }

    /**
     * Does nothing when already connected or when no Custom Tabs browser is found; the client is
     * only set later, inside the connection callback.
     */
    public void bind(final Activity activity) {
        ForzaLogger.logDebug("maylaunch", "bind: " + client);
        if (client == null) {
            String packageName = getCustomTabsPackage(activity);
            ForzaLogger.logDebug("maylaunch", "bind package: " + packageName);
            if (packageName != null) {
                serviceConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                        client = customTabsClient;
                        // Flags 0 are passed; the browser is asked to prepare itself before any
                        // launch.
                        client.warmup(0);
                        ForzaLogger.logDebug("maylaunch", "CONNECTED");

                        if (connectionListener != null) {
                            connectionListener.onConnected();
                        }

                        // Creates the session at once so later mayLaunchUrl calls find one ready.
                        getSession();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        // The session field is left as is, but the next getSession call clears it
                        // because the client is null.
                        client = null;

                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                    }
                };

                CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
            }
        }
    }

    /**
     * Client and session are cleared here directly, since Android does not deliver
     * onServiceDisconnected for a deliberate unbind.
     */
    public void unbind(final Activity activity) {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            client = null;
            session = null;
        }
    }

    public CustomTabsSession getSession() {
        ForzaLogger.logDebug("likez", "get session: " + session);
        if (client == null) {
            session = null;

        } else if (session == null) {
            session = client.newSession(callback);
        }
        return session;
    }

    /**
     * With no Custom Tabs browser, the URL goes to fallbackListener, or nothing happens if that is
     * null. Setting the package pins the launch to the browser found here rather than the user's
     * default handler.
     */
    public static void launchCustomTab(final Activity activity, final CustomTabsIntent intent, final Uri contentUri, final FallbackListener fallbackListener) {
        String packageName = getCustomTabsPackage(activity);
        ForzaLogger.logDebug("grid", packageName + " " + fallbackListener + " " + contentUri.toString());
        if (packageName == null) {
            if (fallbackListener != null) {
                fallbackListener.onFallback(activity, contentUri);
            }

        } else {
            intent.intent.setPackage(packageName);
            intent.launchUrl(activity, contentUri);
        }
    }

    /**
     * The package of the first browser (among the apps that view http URLs) that answers the
     * Custom Tabs service action, or null when there is none.
     */
    public static String getCustomTabsPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // This intent only serves to list installed apps that view web pages.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // From Marshmallow on, MATCH_ALL returns every handler, not just those matching the
        // default filter.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> browsers = packageManager.queryIntentActivities(viewIntent, flags);
        if (browsers == null) {
            return null;
        }
        // Candidates are tried in the order PackageManager returns them, and the first one with
        // the service wins.
        for (ResolveInfo info : browsers) {
            if (info.activityInfo == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Receives the activity and the URL from launchCustomTab when no browser supports Custom Tabs.
     */
    public interface FallbackListener {
        void onFallback(final Activity activity, final Uri uri);
    }

    /**
     * Notified by the connection made in bind: onConnected before the session is created,
     * onDisconnected after the client is cleared.
     */
    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

}
