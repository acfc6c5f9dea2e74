/*
 * Checks NotificationService, which plans its own alarms and posts a notification about new team
 * entries. startApp launches MainActivity and runs the service start it requests. fireAlarm fires
 * the pending alarm and runs the service start that follows. Both collect starts through
 * nextServiceStart and run them through runService, which waits until the service stops itself.
 * startAppAndFollowTeams sets up conditions under which an alarm notifies, and each test changes
 * one condition. Most times are checked only to within a minute.
 */
package se.velrivik.forzanews.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.language.LanguageSelectedHolder;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends AppTestCase {
	private static final long HOUR = TimeUnit.HOURS.toMillis(1);
	private AppSettings settings;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before public void setUp() {
		settings = AppSettings.getInstance(app);
		// The shadow lets the test read and fire the alarms the service sets.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test public void appStartSchedulesOneAlarmAndKeepsIt() {
		startApp();
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The alarm's pending intent carries "alarm" as its data.
		assertEquals("alarm", shadowOf(alarm.operation).getSavedIntent().getDataString());
		// A plain start plans the next check six hours ahead.
		assertNear(System.currentTimeMillis() + 6 * HOUR, alarm.triggerAtTime);

		// A second start leaves the existing alarm in place rather than moving it.
		startApp();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test public void bootSchedulesAlarmByTimeSinceLastNotification() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With no notification sent yet, the boot start plans the alarm 20 minutes ahead.
		runService(nextServiceStart());
		assertNear(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20), alarms.peekNextScheduledAlarm().triggerAtTime);

		// Two hours since the last notification leaves 6 − 2 = 4 hours until the next one.
		settings.setLastNotificationSent(System.currentTimeMillis() - 2 * HOUR);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runService(nextServiceStart());
		// The boot start replaced the earlier alarm instead of adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertNear(System.currentTimeMillis() + 4 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test public void alarmNotifiesOfTeamEntriesNotStoredBefore() {
		startAppAndFollowTeams();
		fireAlarm();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		// One notification sums up both new entries.
		assertEquals("2 new articles", shadowOf(posted.get(0)).getContentText());
		assertEquals("Latest: Malmö FF vände och vann derbyt mot Hammarby", shadowOf(posted.get(0)).getContentTitle());
		// Tapping it opens MainActivity with the referral extra set.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("referral_push", open.getStringExtra("referral"));
		// After notifying, the next alarm is six hours ahead.
		assertNear(System.currentTimeMillis() + 6 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	/** Each case starts from conditions that notify and changes one of them. */
	@Test public void alarmRefreshesOnlyWhenItShouldNotify() {
		startAppAndFollowTeams();
		long now = System.currentTimeMillis();
		// With notifications off, the alarm fetches nothing and posts nothing.
		settings.setNotificationsEnabled(false);
		assertRefreshes(false);
		assertEquals(0, shadowOf(notifications).size());
		settings.setNotificationsEnabled(true);

		// A period that starts an hour from now does not cover the present.
		setPeriod(now + HOUR, now + 2 * HOUR);
		assertRefreshes(false);
		setPeriod(now - HOUR, now + HOUR);

		// An app launch half an hour ago stops the refresh.
		settings.setLastLaunchTime(now - HOUR / 2);
		assertRefreshes(false);

		// The last launch was five days ago; a notification one day ago still stops the refresh,
		// one four days ago does not.
		settings.setLastLaunchTime(now - 5 * 24 * HOUR);
		settings.setLastNotificationSent(now - 24 * HOUR);
		assertRefreshes(false);
		settings.setLastNotificationSent(now - 4 * 24 * HOUR);
		assertRefreshes(true);
	}

	private void assertRefreshes(boolean expected) {
		// A refresh shows up as a new request for team 102's feed.
		long before = requests("GET /teams/102/feed.json");
		fireAlarm();
		assertEquals(expected, requests("GET /teams/102/feed.json") > before);
	}

	/** Launches MainActivity as the launcher does and runs the service start it asks for. */
	private void startApp() {
		launch();
		runService(nextServiceStart());
	}

	/**
	 * A reader of Swedish news who followed Malmö FF and saw its news in the app, then also followed
	 * AIK and turned notifications on; the last start was two hours ago.
	 */
	private void startAppAndFollowTeams() {
		settings.setLanguageCodes(Collections.singleton("sv"));
		startApp();
		// Waits until reference data is stored and a language is selected, so that following a
		// team is possible.
		idleUntil(() -> settings.isFirstNewsRequest() && NewsRepository.getTeam(101L) != null && NewsRepository.getFeed(12L) != null
				&& NewsRepository.getSource(2L) != null && NewsRepository.getLanguageSelections(app, false).stream().anyMatch(LanguageSelectedHolder::getSelected));
		// Following Malmö FF first and starting again stores its entries, so they count as old
		// news later.
		NewsRepository.saveFollowedTeams(Collections.singletonList(NewsRepository.getTeam(101L)));
		startApp();
		// Malmö FF's two entries and the four popular ones are stored.
		idleUntil(() -> NewsRepository.getAllNews(app, true, -1).size() == 6);
		// AIK is added after Malmö FF's news is stored, so only AIK's entries will be new.
		NewsRepository.saveFollowedTeams(Arrays.asList(NewsRepository.getTeam(101L), NewsRepository.getTeam(102L)));
		long now = System.currentTimeMillis();
		// Two hours since the last launch, notifications on, and a period covering the present:
		// together these make an alarm notify.
		settings.setLastLaunchTime(now - 2 * HOUR);
		settings.setNotificationsEnabled(true);
		setPeriod(now - HOUR, now + HOUR);
	}

	/** Fires the pending alarm as AlarmManager would, runs the service start it makes and finds the next alarm set. */
	private void fireAlarm() {
		// After the service runs, exactly one alarm must be set again.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runService(nextServiceStart());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	private Intent nextServiceStart() {
		// An array, so the lambda can set it.
		Intent[] start = new Intent[1];
		idleUntil(() -> {
			// Drains every queued service start and keeps the last one for NotificationService;
			// other services' starts are dropped.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (NotificationService.class.getName().equals(intent.getComponent().getClassName())) start[0] = intent;
			}
			return start[0] != null;
		});
		return start[0];
	}

	/** As Android runs an IntentService: onHandleIntent on its worker thread while the main looper turns. */
	private void runService(Intent intent) {
		// Starts the service with start id 1 and waits until it stops itself, then destroys it as
		// Android would.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	private void setPeriod(long start, long end) {
		// Writes the period as start hour;minute;end hour;minute, the format TimeWindow parses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings.notification_period", clock(start) + ";" + clock(end)).apply();
	}

	private static String clock(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Hour and minute without zero padding, for example 9:05 gives "9;5".
		return c.get(Calendar.HOUR_OF_DAY) + ";" + c.get(Calendar.MINUTE);
	}

	private static void assertNear(long expected, long actual) {
		// A minute's margin allows for time passing between scheduling and the check.
		assertTrue("expected about " + expected + ", was " + actual, Math.abs(expected - actual) < TimeUnit.MINUTES.toMillis(1));
	}
}
