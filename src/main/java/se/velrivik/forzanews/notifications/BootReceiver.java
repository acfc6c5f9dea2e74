/*
 * Starts NotificationService when the boot-completed broadcast arrives and ignores any other
 * action. It marks the cause of the start by setting the intent's data to a URI parsed from
 * device_start.
 */
package se.velrivik.forzanews.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a device reboot to NotificationService, which schedules its alarm again.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			Intent serviceIntent = new Intent(context, NotificationService.class);
			serviceIntent.setData(Uri.parse("device_start"));
			context.startService(serviceIntent);
		}
	}
}
