/*
 * Exercises the popular, team and tournament tabs end to end against the stub server, as a user
 * already past the guide. The public static helpers near the end (start, teamTab,
 * followTournaments, choose) are steps that other test classes reuse. start must run first because
 * teamTab and followTournaments look up teams and tournaments in the catalogs it waits for. Rows
 * are checked through NewsAdapter.getItems, which lists ids in row order and includes -1 for a
 * divider. The tall screen qualifier gives every row a child view, which getChildAt and readRows
 * rely on.
 */
package se.velrivik.forzanews;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.news.NewsActivity;
import se.velrivik.forzanews.news.NewsAdapter;
import se.velrivik.forzanews.settings.SelectTeamActivity;
import se.velrivik.forzanews.settings.SelectTournamentActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news tabs of MainActivity against the API stand-in, as a user past the first-run guide uses
 * them. The screen is tall enough to lay out every row.
 */
@Config(qualifiers = "h2000dp")
public class NewsTabsTest extends AppTestCase {
	/** The team tab with Arsenal (201) and Malmö FF (101) followed, in Swedish and English: newest first. */
	private static final Long[] TEAM_ROWS = { 1015L, 1001L, 1006L, 1021L, 1026L };

	@Test public void popularTabShowsTheChosenLanguagesByScoreAndMarksNewcomers() {
		MainActivity main = start(app, "sv").get();
		// With only sv chosen, a pull to refresh yields these four rows in this order.
		RecyclerView popular = pull(main, NewsType.POPULAR, R.id.popular_rv);
		assertArrayEquals(new Long[] { 1001L, 1007L, 1003L, 1011L }, ids(popular));
		AppSettings.getInstance(app).setLanguageCodes(new HashSet<>(Arrays.asList("sv", "en"))); // as SelectLanguagesActivity does
		// Changing the language setting alone reloads the tab without another pull; the wait ends
		// when eight rows are shown.
		idleUntil(() -> ids(popular).length == 8);
		assertArrayEquals(new Long[] { 1015L, 1001L, 1017L, 1025L, 1007L, 1003L, 1011L, 1020L }, ids(popular));
		assertEquals("Arsenal come from behind to beat Chelsea", ((TextView) popular.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// Only rows that arrived with the reload carry the new marker: 1015 is new, while 1001 was
		// already listed under sv alone.
		assertEquals(View.VISIBLE, popular.getChildAt(0).findViewById(R.id.new_marker).getVisibility());
		assertEquals(View.GONE, popular.getChildAt(1).findViewById(R.id.new_marker).getVisibility());
	}

	@Test public void followedTabsFillAndTheSpinnerNarrowsEachTabApart() {
		ActivityController<MainActivity> controller = start(app, "sv", "en");
		MainActivity main = controller.get();
		// Tournaments are stored before teamTab because its pause and resume is what makes
		// MainActivity load both followed lists.
		followTournaments(10L, 20L);
		RecyclerView teams = teamTab(controller, 101L, 201L);
		assertArrayEquals(TEAM_ROWS, ids(teams));
		tab(main, NewsType.TOURNAMENT);
		RecyclerView tournaments = (RecyclerView) main.findViewById(R.id.tournament_rv);
		assertEquals(21, ids(tournaments).length);

		// Position 2 of the spinner narrows the tournament tab from 21 rows to 12.
		filter(main, 2); // Premier League
		idleUntil(() -> ids(tournaments).length == 12);
		tab(main, NewsType.TEAM);
		filter(main, 1); // Arsenal
		idleUntil(() -> ids(teams).length == 2);
		tab(main, NewsType.TOURNAMENT);
		// Each tab keeps its own spinner position: switching back shows 2 for tournaments and 1
		// for teams, and the team rows stay narrowed.
		assertEquals(2, ((Spinner) main.findViewById(R.id.filter_spinner)).getSelectedItemPosition());
		tab(main, NewsType.TEAM);
		assertEquals(1, ((Spinner) main.findViewById(R.id.filter_spinner)).getSelectedItemPosition());
		assertArrayEquals(new Long[] { 1015L, 1021L }, ids(teams));
	}

	@Test public void emptyTabsOfferToAddTeamsAndTournaments() {
		MainActivity main = start(app, "sv").get();
		tab(main, NewsType.TEAM);
		tap(main.findViewById(R.id.add_team_button));
		assertEquals(SelectTeamActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tab(main, NewsType.TOURNAMENT);
		tap(main.findViewById(R.id.add_tournament_button));
		assertEquals(SelectTournamentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void tappingAnEntryOpensNewsActivityWithTheTabsEntriesButTheDividerTakesNoTap() {
		// With Custom Tabs turned off in the settings, opening a row starts NewsActivity instead.
		AppSettings.getInstance(app).setCustomTabsEnabled(false);
		ActivityController<MainActivity> main = start(app, "sv", "en");
		teamTab(main, 101L);
		// Following 101 first and then adding 201 makes 1015 arrive above the rows already shown,
		// so the divider row -1 is placed between it and them. teamTab waits only for a first row,
		// hence the further wait for all six.
		RecyclerView teams = teamTab(main, 101L, 201L); // Arsenal's newest entry comes in above Malmö FF's
		idleUntil(() -> ids(teams).length == 6);
		assertArrayEquals(new Long[] { 1015L, -1L, 1001L, 1006L, 1021L, 1026L }, ids(teams));
		teams.getChildAt(1).performClick();
		// The divider row has no listeners, so clicking it starts nothing.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		teams.getChildAt(2).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
		// The extra lists the row ids without the divider, and the clicked row 2, which has the
		// divider above it, is sent as index 1.
		assertArrayEquals(TEAM_ROWS, (Long[]) intent.getSerializableExtra("NewsIdList"));
		assertEquals(1, intent.getIntExtra("IdListIndex", -1));
		assertEquals(NewsType.TEAM, intent.getSerializableExtra("NewsType"));
	}

	@Test public void aCustomTabOpensTheArticleAndItsReportItemTheReportChoices() {
		// Registers a browser activity for http views and a service for the Custom Tabs action, so
		// the package manager reports a Custom Tabs provider; the opened tab must then carry that
		// browser's package.
		ShadowPackageManager packages = shadowOf(app.getPackageManager()); // a browser that offers Custom Tabs
		ComponentName browser = new ComponentName("org.example.browser", "Browser"), tabs = new ComponentName("org.example.browser", "Tabs");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		packages.addIntentFilterForActivity(packages.addActivityIfNotPresent(browser).getComponentName(), web);
		packages.addServiceIfNotPresent(tabs);
		packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
		ActivityController<MainActivity> main = start(app, "sv", "en");
		teamTab(main, 101L, 201L).getChildAt(0).performClick();

		Intent tab = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("org.example.browser", tab.getPackage());
		assertEquals("https://news.example.org/en/entries/1015", tab.getDataString());
		// Opening the article also marks the entry read in the repository.
		assertTrue(NewsRepository.getNewsItem(1015L, false, NewsType.TEAM).isRead());
		Bundle reportItem = tab.<Bundle>getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS).get(0);
		PendingIntent report = reportItem.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
		// The first menu item's pending intent is replayed as the launch intent of ReportActivity,
		// whose bottom sheet then offers the report types.
		Robolectric.buildActivity(ReportActivity.class, shadowOf(report).getSavedIntent()).setup();
		choose("Duplicate news");
		idleUntil(() -> ShadowToast.showedToast("Thank you for reporting!"));
		// Exactly one POST carries the type that belongs to the chosen label.
		assertEquals(1, requests("POST /entries/1015/reports\nreport[type]=duplicate"));
	}

	@Test public void theEntrySheetReportsAndBlocksTheSource() {
		ActivityController<MainActivity> main = start(app, "sv", "en");
		RecyclerView teams = teamTab(main, 101L, 201L);
		String[][] reports = { { "Duplicate news", "duplicate" }, { "Not about Arsenal", "wrong_team" }, { "Low quality news", "bad_quality" } };
		for (String[] report : reports) {
			// Each round long-presses the first row again and waits for that round's POST before
			// the next, so each label is matched to its type one at a time.
			teams.getChildAt(0).performLongClick();
			choose(report[0]);
			idleUntil(() -> requests("POST /entries/1015/reports\nreport[type]=" + report[1]) == 1);
		}
		idleUntil(() -> ShadowToast.showedToast("Thank you for reporting!"));
		teams.getChildAt(1).performLongClick();
		// Row 1 is entry 1001, whose source is blocked here.
		choose("Block Aftonbladet");
		idleUntil(() -> NewsRepository.countBlockedSources() == 1);
		main.pause().resume(); // back from Settings' blocked sources
		idleUntil(() -> ids(teams).length == 4);
		// After the reload, 1001 is gone and the other rows keep their order.
		assertArrayEquals(new Long[] { 1015L, 1006L, 1021L, 1026L }, ids(teams));
	}

	@Test public void aRowSharesItsArticle() {
		ActivityController<MainActivity> main = start(app, "sv", "en");
		// The share click goes to the adapter's click listener, which starts a chooser around a
		// send intent.
		teamTab(main, 101L, 201L).getChildAt(0).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(main.get()).getNextStartedActivity();
		main.pause(); // under the chooser
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Arsenal come from behind to beat Chelsea", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read this article: https://news.example.org/en/entries/1015", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void entriesAreMarkedReadOneByOneOrAllWithUndo() {
		ActivityController<MainActivity> main = start(app, "sv", "en");
		RecyclerView teams = teamTab(main, 101L, 201L);
		teams.getChildAt(4).findViewById(R.id.mark_read).performClick();
		// Row 4 is 1026; its toggle changes the stored read state at once.
		assertTrue(NewsRepository.getNewsItem(1026L, false, NewsType.TEAM).isRead());
		shadowOf(main.get()).clickMenuItem(R.id.action_read_all);
		idleUntil(() -> readRows(teams).equals(Arrays.asList(true, true, true, true, true)));
		// Undo restores each row's state from before read-all, so only 1026, which was already
		// read, stays checked.
		main.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
		idleUntil(() -> readRows(teams).equals(Arrays.asList(false, false, false, false, true)));
		teams.getChildAt(4).findViewById(R.id.mark_read).performClick();
		// A second click on the toggle marks 1026 unread again.
		assertFalse(NewsRepository.getNewsItem(1026L, false, NewsType.TEAM).isRead());
	}

	@Test public void rowsOnScreenAreReportedViewedWhenLeft() {
		ActivityController<MainActivity> main = start(app, "sv", "en");
		teamTab(main, 101L, 201L);
		main.pause();
		// Leaving the screen sends one display report that names the team tab and all five shown
		// ids in row order.
		idleUntil(() -> requests("POST /feed/displays.json\n&source=team&entry_ids[]=1015&entry_ids[]=1001&entry_ids[]=1006&entry_ids[]=1021&entry_ids[]=1026") == 1);
		assertTrue(logged("event: view_entry attributes: {tab=team_news, entry_id=1015}"));
	}

	// A user's steps, shared with the other test classes

	/** MainActivity past the first-run guide with the guide's language choice, once the catalogs it fetches are stored. */
	public static ActivityController<MainActivity> start(Application app, String... languages) {
		AppSettings settings = AppSettings.getInstance(app);
		settings.setFinishedGuide();
		settings.setLanguageCodes(new HashSet<>(Arrays.asList(languages)));
		// Built without a launch intent; because the guide is marked finished and the languages
		// are set first, no guide appears.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the catalogs are stored: a few ids must be found, with four tournaments and
		// three language selections. The later lookups by id depend on this.
		idleUntil(() -> NewsRepository.getTeam(404L) != null && NewsRepository.getTournaments(false).size() == 4 && NewsRepository.getFeed(32L) != null
				&& NewsRepository.getSource(6L) != null && NewsRepository.getLanguageSelections(app, false).size() == 3);
		return main;
	}

	/** Follows the teams as SelectTeamActivity stores them, comes back to MainActivity and shows its team tab. */
	public static RecyclerView teamTab(ActivityController<MainActivity> main, Long... teamIds) {
		// Every id must be in the stored team catalog, since each one is looked up through
		// getTeam.
		NewsRepository.saveFollowedTeams(Arrays.stream(teamIds).map(NewsRepository::getTeam).collect(Collectors.toList()));
		// Paused only: a SpiceManager started again at once, while its stopped runner thread is still ending, sends nothing.
		main.pause().resume();
		tab(main.get(), NewsType.TEAM);
		RecyclerView list = (RecyclerView) main.get().findViewById(R.id.team_rv);
		// Waits only for the first row; callers that need more rows wait again.
		idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	/** Follows the tournaments as SelectTournamentActivity stores them; MainActivity loads them when it resumes. */
	public static void followTournaments(Long... tournamentIds) {
		List<Long> ids = Arrays.asList(tournamentIds);
		// Ids missing from the stored catalog are dropped silently, and the catalog's order is
		// kept rather than the argument order.
		NewsRepository.saveFollowedTournaments(NewsRepository.getTournaments(false).stream().filter(t -> ids.contains(t.getTournamentId())).collect(Collectors.toList()));
	}

	/** Picks the labelled choice of the bottom sheet on screen. */
	public static void choose(String label) {
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString())) {
				// Clicks the grid item by position, with no view and an item id equal to the
				// position.
				grid.performItemClick(null, i, i);
				return;
			}
		}
		// A missing label fails the test instead of silently clicking nothing.
		throw new AssertionError("no choice " + label);
	}


	/**
	 * Uses the NewsType value as the tab index, so the TabLayout's tab order must match those
	 * values.
	 */
	private static void tab(MainActivity main, NewsType type) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(type.getValue()).select();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RecyclerView pull(MainActivity main, NewsType type, int listId) {
		tab(main, type);
		RecyclerView list = (RecyclerView) main.findViewById(listId);
		// Calls the SwipeRefreshLayout's listener directly, as a swipe would, by reading its
		// private field mListener; the list's parent must be that layout.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(list.getParent(), "mListener").onRefresh();
		idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	private static void filter(MainActivity main, int position) {
		Spinner spinner = (Spinner) main.findViewById(R.id.filter_spinner);
		// A touch-down reaches the spinner before setSelection, as it would in a real pick.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		spinner.setSelection(position);
	}

	private static Long[] ids(RecyclerView list) {
		return ((NewsAdapter) list.getAdapter()).getItems();
	}

	private static List<Boolean> readRows(RecyclerView list) {
		List<Boolean> read = new ArrayList<>();
		// Only on-screen children are read, so this covers every row only because the screen is
		// tall enough.
		for (int i = 0; i < list.getChildCount(); i++) read.add(((Checkable) list.getChildAt(i).findViewById(R.id.mark_read)).isChecked());
		return read;
	}
}
