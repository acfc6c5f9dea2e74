/*
 * Checks the feedback prompt by launching MainActivity repeatedly and editing the counters it
 * keeps in the `apprate_prefs` preferences. These are `launch_count` and `date_firstlaunch`. Each
 * test either shifts the stored first-launch time back or writes both values directly through
 * launchesSoFar. It then asserts whether a launch shows the dialog and what each button does.
 */
package se.velrivik.forzanews.apprate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback prompt as MainActivity sets it up: at least ten launches and a day since the first. */
public class AppRaterTest extends AppTestCase {
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	@Test public void tenthLaunchADayAfterTheFirstAsksForFeedback() {
		launch();
		// A day passes.
		SharedPreferences preferences = app.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
		// The first launch wrote `date_firstlaunch`. Moving it back one day stands for a day
		// passing.
		preferences.edit().putLong("date_firstlaunch", preferences.getLong("date_firstlaunch", 0) - DAY).commit();
		// Eight more launches make nine in all, one short of the threshold, so no dialog may
		// appear yet.
		for (int i = 2; i < 10; i++) {
			launch();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The tenth launch meets both conditions.
		MainActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Is a news source missing? Tell us which one.", shadowOf(dialog).getMessage());
		// The positive button opens a mail intent addressed to the feedback address.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
	}

	@Test public void waitsADayAndAsksOncePerVersion() {
		// Twenty launches are counted, but the first was only an hour ago, so the time condition
		// blocks the prompt.
		launchesSoFar(20, TimeUnit.HOURS.toMillis(1));
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Nine launches counted two days after the first; the next launch makes ten and prompts.
		launchesSoFar(9, 2 * DAY);
		MainActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining starts no activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Cleared so that a null below means no new dialog rather than the old one.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The launches counted before, the first of them the given time ago. */
	private void launchesSoFar(long count, long sinceFirst) {
		// Writes the counters straight into the prompt's preferences, skipping real launches and
		// waiting.
		app.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", count).putLong("date_firstlaunch", System.currentTimeMillis() - sinceFirst).commit();
	}
}
