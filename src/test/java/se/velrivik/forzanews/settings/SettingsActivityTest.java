/*
 * Checks the Settings screen from the user's side: each test opens it the way MainActivity's menu
 * does, then clicks its cells and reads back counts, switches, started intents, toasts and
 * analytics lines. openSettings keeps both controllers in fields so a test can later pause and
 * resume either screen. Some tests register a browser and its tab service with the package
 * manager, since what the cells show or start depends on what resolves.
 */
package se.velrivik.forzanews.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.fragments.PopularFragment;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.model.BlockedSource;
import se.velrivik.forzanews.model.FollowedTeam;
import se.velrivik.forzanews.model.FollowedTournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings and its languages screen, opened from MainActivity's menu by a user who has been through
 * the guide (and chose Swedish, unless the test chose otherwise).
 */
public class SettingsActivityTest extends AppTestCase {
	/**
	 * Both controllers are set by openSettings and stay null until a test calls it.
	 */
	private ActivityController<MainActivity> main;
	private ActivityController<SettingsActivity> settings;

	private SettingsActivity openSettings() {
		AppSettings appSettings = AppSettings.getInstance(app);
		appSettings.setFinishedGuide();
		// Swedish is picked only when no language is chosen yet, so languages a test set before
		// opening are kept.
		if (appSettings.getSelectedLanguages().isEmpty()) appSettings.setLanguageCodes(Collections.singleton("sv"));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Shadows.shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		// Settings is built from the very intent MainActivity started, so whatever the menu puts
		// in it reaches the screen.
		settings = Robolectric.buildActivity(SettingsActivity.class, Shadows.shadowOf(main.get()).getNextStartedActivity()).setup();
		return settings.get();
	}

	/** A LargeCell takes its clicks on its first child. */
	private static void click(Activity activity, int cell) {
		tap(((ViewGroup) activity.findViewById(cell)).getChildAt(0));
	}

	private static String rightText(Activity activity, int cell) {
		TextView text = (TextView) activity.findViewById(cell).findViewById(R.id.right_text);
		// Reports hidden when the count is not visible, telling an absent count apart from one
		// that is shown.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "hidden";
	}

	private static boolean checked(View view, int id) {
		return ((Checkable) view.findViewById(id)).isChecked();
	}

	/** An installed browser that opens the address. */
	private void browserFor(String address) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		// Registered for ACTION_VIEW on exactly this address; other addresses still resolve to
		// nothing.
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), browser);
	}

	@Test public void showsTheCountsAgainOnReturn() {
		new FollowedTeam(101L).save();
		new FollowedTeam(201L).save();
		new FollowedTournament(10L).save();
		AppSettings.getInstance(app).setLanguageCodes(new HashSet<>(Arrays.asList("sv", "en")));
		SettingsActivity activity = openSettings();
		// Counts load in the background, so the test waits for both; the language count needs no
		// wait.
		idleUntil(() -> "2".equals(rightText(activity, R.id.my_teams)) && "1".equals(rightText(activity, R.id.my_tournaments)));
		// Two language codes were set above, so the cell reads 2.
		assertEquals("2", rightText(activity, R.id.select_languages));
		assertEquals("no blocked sources", "hidden", rightText(activity, R.id.blocked_sources));

		// Sources 3, 4 and 5 make three rows, saved while Settings is already open.
		for (long source = 3; source <= 5; source++) new BlockedSource(source).save();
		// Pause and resume must count again: the three show without reopening the screen.
		settings.pause().resume();
		idleUntil(() -> "3".equals(rightText(activity, R.id.blocked_sources)));
	}

	@Test public void switchesKeepTheirValuesAcrossARestart() {
		// The browser offers the Custom Tabs service, without which that switch is hidden.
		browserFor("http://www.example.com");
		ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.TabsService");
		Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
		// Both the service entry and its intent filter are registered so the service can be found.
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
		int[] cells = { R.id.notifications, R.id.show_only_unread, R.id.use_custom_tabs };
		// Expected start values: the first two off, the tabs switch on.
		boolean[] before = { false, false, true };

		SettingsActivity activity = openSettings();
		for (int i = 0; i < cells.length; i++) {
			assertEquals(before[i], checked(activity.findViewById(cells[i]), R.id.switch_button));
			// Each click flips its switch; the later check on a freshly built screen shows every
			// value was stored, not just drawn.
			click(activity, cells[i]);
		}
		settings.pause().stop().destroy();

		// Built without the menu intent after the first screen is destroyed, so its values can
		// come only from storage.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < cells.length; i++) {
			assertEquals(!before[i], checked(again.findViewById(cells[i]), R.id.switch_button));
		}
	}

	@Test public void contactShareRateAndFollowUs() {
		SettingsActivity activity = openSettings();
		click(activity, R.id.contact_us);
		Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@company.example", mail.getDataString());

		click(activity, R.id.share);
		Intent share = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=se.velrivik.forzanews", share.getStringExtra(Intent.EXTRA_TEXT));

		// From here on only what is installed starts: no store, no Facebook app, a browser.
		Shadows.shadowOf(app).checkActivities(true);
		String facebookPage = "http://www.facebook.com/pages/ExamplePage/100000000000000";
		browserFor(facebookPage);
		click(activity, R.id.rate);
		// No store app resolves, so the rate cell shows this toast instead of starting anything.
		assertEquals("Could not open Google Play", ShadowToast.getTextOfLatestToast());

		click(activity, R.id.follow_us);
		// The sheet is a dialog, so its grid is searched for in the dialog's own window.
		GridView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		assertEquals("Facebook and Twitter", 2, sheet.getAdapter().getCount());
		sheet.performItemClick(null, 0, 0);
		// With no Facebook app resolvable, the first item opens the page address through the
		// registered browser.
		assertEquals(facebookPage, Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static <V> V find(View view, Class<V> type) {
		// Depth first, the first view of the type wins; null when there is none.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test public void theLastLanguageCannotBeUnchecked() {
		SettingsActivity activity = openSettings();
		// Waits until the language list has been requested before opening the picker.
		idleUntil(() -> requests("GET /languages.json") > 0);
		click(activity, R.id.select_languages);
		ActivityController<SelectLanguagesActivity> languages = Robolectric.buildActivity(SelectLanguagesActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
		RecyclerView list = (RecyclerView) languages.get().findViewById(R.id.recycler_view);
		// Three child views mean all three language rows are laid out.
		idleUntil(() -> list.getChildCount() == 3);
		// Swedish, English, German; the first row is a header that takes clicks on its lower part.
		View swedish = list.getChildAt(0).findViewById(R.id.item);

		tap(swedish);
		// Only Swedish is chosen, so unchecking it is refused with a toast and it stays ticked.
		assertEquals("You must select at least one language", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(swedish, R.id.name));
		tap(list.getChildAt(1));
		// Ticking the other two makes three chosen, so Swedish may now go.
		tap(list.getChildAt(2));
		tap(swedish);
		assertFalse("one of three may go", checked(swedish, R.id.name));

		languages.pause().stop().destroy();
		// Destroying the picker leaves en and de stored.
		assertEquals(new HashSet<>(Arrays.asList("en", "de")), AppSettings.getInstance(app).getSelectedLanguages());
		settings.pause().resume();
		// The count cell shows the new selection once Settings is paused and resumed.
		assertEquals("2", rightText(activity, R.id.select_languages));
	}

	@Test public void screensAndActionsLeaveAnalyticsLines() {
		SettingsActivity activity = openSettings();
		// Opening Settings alone logs the app launch and both screen views.
		assertTrue(logged("event: app_launch attributes: {from_closed_app=true, from_push_notification=false}"));
		assertTrue(logged("event: screen_view attributes: {screen=news_list}"));
		assertTrue(logged("event: screen_view attributes: {screen=settings}"));
		click(activity, R.id.show_only_unread);
		assertTrue(logged("event: button_tap attributes: {type=hide_read_entries, action=enabled}"));

		// News on screen when the list is left is reported as viewed, a line for each entry.
		idleUntil(() -> requests("GET /languages.json") > 0);
		main.pause().resume();
		PopularFragment popular = (PopularFragment) main.get().getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof PopularFragment).findFirst().get();
		idleUntil(() -> popular.getVisibleIds().length > 0);
		main.pause();
		// The second pause reports each visible entry; the test checks the line for the first
		// visible id.
		assertTrue(logged("event: view_entry attributes: {tab=popular_news, entry_id=" + popular.getVisibleIds()[0] + "}"));
	}
}
