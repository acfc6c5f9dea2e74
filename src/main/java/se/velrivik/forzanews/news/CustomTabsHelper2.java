package se.velrivik.forzanews.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

/**
 * Finds an installed browser that offers the Custom Tabs service.
 */
public class CustomTabsHelper2 {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * The package of the first browser (among the apps that view http URLs) that answers the
     * Custom Tabs service action, or null when there is none.
     */
    public static String getCustomTabsPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> browsers = packageManager.queryIntentActivities(viewIntent, flags);
        if (browsers == null) {
            return null;
        }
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
}
