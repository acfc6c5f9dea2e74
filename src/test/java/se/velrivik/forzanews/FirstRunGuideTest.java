/*
 * Drives the first-run guide through the real UI of a freshly launched MainActivity, finding the
 * guide fragment by its tag and idling the main looper after each click. The guide's pages go
 * intro, languages, notifications, and the next button is enabled only once the current page has a
 * choice. Finishing the guide removes the fragment and stores the choices in AppSettings, which a
 * second launch then reads.
 */
package se.velrivik.forzanews;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import se.velrivik.forzanews.fragments.FirstRunFragment;
import se.velrivik.forzanews.misc.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first-run guide as a new user meets it: MainActivity started as the launcher starts it.
 */
public class FirstRunGuideTest extends AppTestCase {
	private MainActivity start() {
		MainActivity activity = launch().get();
		// The extra idle runs the fragment transaction and anything else posted during setup.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Fragment guide(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("FirstRunFragment");
	}

	private static void click(MainActivity activity, int id) {
		tap(activity.findViewById(id));
	}

	private static boolean nextEnabled(MainActivity activity) {
		return activity.findViewById(R.id.next_button).isEnabled();
	}

	private static int page(MainActivity activity) {
		return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
	}

	@Test public void newUserGoesThroughTheGuideOnce() {
		MainActivity activity = start();
		Fragment guide = guide(activity);
		assertTrue(guide instanceof FirstRunFragment && guide.isVisible());
		assertEquals(R.id.fragment_container, guide.getId());
		assertTrue(logged("event: screen_view attributes: {screen=first_run_intro}"));
		assertTrue(nextEnabled(activity));

		click(activity, R.id.next_button);
		// The second page holds the language check boxes, and next stays disabled while none of
		// them is checked.
		assertFalse("no language chosen yet", nextEnabled(activity));
		click(activity, R.id.language_check_box_sv);
		assertTrue(nextEnabled(activity));
		click(activity, R.id.language_check_box_sv);
		assertFalse("the only language unchecked again", nextEnabled(activity));
		click(activity, R.id.language_check_box_de);
		// sv was unchecked again, so de is the only choice and the count reads 1 of 3.
		assertEquals("1 of 3 languages selected", ((TextView) activity.findViewById(R.id.total_selected_languages_text)).getText().toString());
		assertTrue(nextEnabled(activity));

		click(activity, R.id.next_button);
		assertFalse("no notifications choice yet", nextEnabled(activity));
		click(activity, R.id.radio_yes);
		assertTrue(nextEnabled(activity));
		// The notifications choice is stored as soon as a radio button is clicked, not when the
		// guide ends.
		assertTrue(AppSettings.getInstance(app).isNotificationsEnabled());
		click(activity, R.id.radio_no);

		activity.onBackPressed();
		// Back goes from the notifications page (index 2) to the languages page (index 1), and the
		// earlier language choice keeps next enabled.
		assertEquals("Back steps back a page", 1, page(activity));
		assertTrue(nextEnabled(activity));
		// The first next returns to the notifications page, and the second finishes the guide.
		click(activity, R.id.next_button);
		click(activity, R.id.next_button);

		assertNull(guide(activity));
		assertEquals("the tabs show", 0, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
		AppSettings settings = AppSettings.getInstance(app);
		assertEquals(Collections.singleton("de"), settings.getSelectedLanguages());
		assertFalse(settings.isNotificationsEnabled());

		// A second launch in the same test sees the stored settings, so it goes straight to the
		// news list.
		MainActivity next = start();
		assertNull("the guide does not come back", guide(next));
		assertTrue(logged("event: screen_view attributes: {screen=news_list}"));
	}

	@Test public void aRotatedGuideShowsItsPages() {
		ActivityController<MainActivity> controller = launch();
		click(controller.get(), R.id.next_button);
		MainActivity activity = controller.recreate().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		click(activity, R.id.next_button);
		// isShown requires the check box and all its ancestors to be visible, so it passes only if
		// the recreated pager shows real page content.
		assertTrue(activity.findViewById(R.id.language_check_box_sv).isShown());
	}

	@Test public void backOnTheIntroClosesTheApp() {
		MainActivity activity = start();
		activity.onBackPressed();
		// Back on the intro page finishes the activity instead of paging.
		assertTrue(activity.isFinishing());
	}
}
