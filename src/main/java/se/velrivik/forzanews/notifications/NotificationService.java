/*
 * Runs as an IntentService and switches on each intent's data string. Device start and app start
 * set up a recurring check. Each "alarm" delivery decides whether to notify, refreshes team news,
 * counts the items whose ids were not stored before, and posts one notification. Every branch sets
 * the next alarm itself, because AlarmManager.set fires only once. The SpiceManager is created
 * with the service, started in onCreate and stopped in onDestroy. AppSettings holds the shared
 * state: last notification time, last app start, interval, enabled flag and period.
 */
package se.velrivik.forzanews.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.misc.Utils;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.remote.requests.NewsRefreshRequest;

public class NotificationService extends IntentService
{
	private SpiceManager spiceManager;
	/**
	 * Together with the "alarm" data URI, this identifies the one alarm PendingIntent, so a new
	 * schedule replaces it and the app-start check can find it.
	 */
	private static final Integer ALARM_REQUEST_CODE = 5001;
	/**
	 * A fixed id, so each new notification replaces the previous one and cancelNotification
	 * removes it.
	 */
	private static final Integer NOTIFICATION_ID = 5002;

	public NotificationService()
	{
		super("NotificationService");
		spiceManager = new SpiceManager(ForzaNewsSpiceService.class);

	}

	/**
	 * The data URI makes this intent match the PendingIntent looked up at app start, and it routes
	 * delivery to the "alarm" branch of onHandleIntent.
	 */
	private  Intent createAlarmIntent()
	{
		Intent intent = new Intent(getApplication(), NotificationService.class);
		intent.setData(Uri.parse("alarm"));
		return intent;
	}

	/**
	 * FLAG_CANCEL_CURRENT drops any pending alarm intent first, so at most one alarm stays
	 * scheduled. RTC uses wall-clock time and does not wake a sleeping device.
	 */
	private void scheduleAlarm(long delayMillis)
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, PendingIntent.getService(getApplication(), ALARM_REQUEST_CODE, createAlarmIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
	}

	public static void cancelNotification(Application context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}


	/**
	 * The stored item with the largest createdAtMs becomes the headline, and ties keep the first
	 * one seen. With no stored news nothing is posted and the last-sent time stays as it was.
	 */
	private void showNotification(Integer newArticles)
	{
		List<NewsItem> allNewsItems = NewsRepository.getAllNews(getApplication(), true, -1L);
		NewsItem latestItem = null;
		for (NewsItem item : allNewsItems)
		{
			if (latestItem == null)
			{
				latestItem = item;
			} else
			{
				latestItem = latestItem.getCreatedAtMs() < item.getCreatedAtMs() ? item : latestItem;
			}
		}
		if (latestItem != null)
		{
			String contentText = getResources().getQuantityString(R.plurals.new_articles2, newArticles, newArticles);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(getApplication().getString(R.string.latest_xxx, latestItem.getTitle()))
					.setContentText(contentText);

			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(getApplication().getString(R.string.latest_xxx, latestItem.getTitle()));
			// The expanded style swaps the roles: the count becomes the title and the latest
			// headline becomes the body text.
			style.setBigContentTitle(contentText);
			notificationBuilder.setStyle(style);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("referral", "referral_push");
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);

			notificationBuilder.setAutoCancel(true);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notificationBuilder.build());
			AppSettings settings = AppSettings.getInstance(getApplication());
			// This is recorded only after posting; shouldNotify compares it with the last app
			// start.
			settings.setLastNotificationSent(System.currentTimeMillis());
		}

	}

	// Notify only when enabled, inside the allowed period, at least an hour after the last app start,
	// and only if the app was started since the last notification or more than three days have passed
	private boolean shouldNotify(AppSettings appSettings)
	{
		Date now = new Date();
		return appSettings.isNotificationsEnabled() &&
				appSettings.getNotificationPeriod().contains(now) &&
				now.getTime() - appSettings.getLastAppStart() > TimeUnit.HOURS.toMillis(1) &&
				(appSettings.getLastAppStart() > appSettings.getLastNotificationSent() || Utils.daysBetween(new Date(appSettings.getLastNotificationSent()), now) > 3);
	}


	@Override public void onCreate()
	{
		super.onCreate();
		spiceManager.start(getApplication());
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		if(spiceManager.isStarted())
		{
			spiceManager.shouldStop();
		}
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String dataString = intent.getDataString();
			if("device_start".equals(dataString))
			{
				ForzaLogger.logDebug("NotificationService", "DEVICE REBOOT");
				// Example: with an interval of 4 h and the last notification 1 h ago, the alarm is
				// set 3 h out. If the last one was 5 h ago, it fires after 20 minutes.
				final long millisSinceLastNotification = System.currentTimeMillis() - AppSettings.getInstance(getApplication()).getLastNotificationSent();
				final long notifyInterval = AppSettings.getInstance(getApplication()).getNotificationInterval();
				if (millisSinceLastNotification < notifyInterval) {
					scheduleAlarm(notifyInterval - millisSinceLastNotification);
				} else {
					scheduleAlarm(TimeUnit.MINUTES.toMillis(20));
				}
			}
			else if("app_start".equals(dataString))
			{
				// FLAG_NO_CREATE returns null instead of creating an intent, so a new alarm is set
				// only when none is pending. An app start never pushes back an existing alarm.
				final PendingIntent notifyIntent = PendingIntent.getService(getApplication(), ALARM_REQUEST_CODE, createAlarmIntent(), PendingIntent.FLAG_NO_CREATE);
				if(notifyIntent == null) {
					ForzaLogger.logDebug("NotificationService", "IS SETTING A NEW ALARM");
					scheduleAlarm(AppSettings.getInstance(getApplication()).getNotificationInterval());
				}
			}
			else if("alarm".equals(dataString))
			{
				AppSettings appSettings = AppSettings.getInstance(getApplication());
				if (shouldNotify(appSettings))
				{
					// Snapshot of the ids of all stored news before the refresh; any id missing
					// from it afterwards counts as new.
					final Set<Long> newsIds = new HashSet<>();
					for (NewsItem item : NewsRepository.getAllNews(getApplication(), true, -1L)) {
						newsIds.add(item.getNewsId());
					}
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					// The refresh runs on the SpiceManager's threads and reports through this
					// listener. Each callback counts the latch down once.
					spiceManager.execute(new NewsRefreshRequest(getApplication(), spiceManager, NewsType.TEAM), new com.octo.android.robospice.request.listener.RequestListener<Integer>()
					{
						@Override public void onRequestFailure(SpiceException e)
						{
							ForzaLogger.logException("NotificationService", e);
							countDownLatch.countDown();
						}

						@Override public void onRequestSuccess(Integer integer)
						{
							// The refresh's own result is ignored and the count is redone from
							// storage. Example: 40 ids before, 43 stored after, 3 of them not in
							// the snapshot, gives 3. Items stored by feeds that succeeded still
							// count when the refresh as a whole returned -1.
							int count = 0;
							for (NewsItem item : NewsRepository.getAllNews(getApplication(), true, -1L)) {
								if (!newsIds.contains(item.getNewsId())) {
									count++;
								}
							}
							if (count > 0)
							{
								showNotification(count);
								sendUnreadCountMetric(count);
							}
							countDownLatch.countDown();
						}
					});

					// Scheduled before waiting, so the next check is set even if the refresh never
					// answers.
					scheduleAlarm(AppSettings.getInstance(getApplication()).getNotificationInterval());
					try
					{
						// Keeps onHandleIntent from returning for up to 60 s. Once it returns,
						// IntentService may stop, and onDestroy then stops the SpiceManager.
						countDownLatch.await(60, TimeUnit.SECONDS);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				} else {
					scheduleAlarm(AppSettings.getInstance(getApplication()).getNotificationInterval());
				}
			}
			else
			{
				// Any other data string, including none, only sets the next alarm.
				scheduleAlarm(AppSettings.getInstance(getApplication()).getNotificationInterval());
			}
		}
	}

	/**
	 * Sends the number of new items as the unread-count metric of a send-notification event.
	 */
	private void sendUnreadCountMetric(Integer unreadCount)
	{
		Collection<Pair<String, Double>> metrics = new ArrayList<>();
		metrics.add(new Pair<String, Double>(AmazonHelper.Metric.UNREAD_COUNT.getName(), (double) unreadCount.intValue()));
		AmazonHelper.sendEvent(this, AmazonHelper.Event.SEND_NOTIFICATION, metrics);

	}

}
