/*
 * Runs the following and blocking screens end to end. Reference data reaches the database through
 * the app's own requests, each screen is started from the intent its predecessor fired, and rows
 * are found and tapped by the text they show. The screens keep picks in memory and write them to
 * NewsRepository only when left or paused, so tests assert the stored counts on both sides of that
 * moment. Background loads and saves are awaited with idleUntil, and some tests hold AsyncTask
 * work in a list to choose when it runs. The helpers walk the view tree, so they see only rows
 * that are laid out and shown.
 */
package se.velrivik.forzanews.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Update;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.filter.NewsFilterAdapter;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Country;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.remote.requests.CountriesRequest;
import se.velrivik.forzanews.remote.requests.SourcesRequest;
import se.velrivik.forzanews.remote.requests.TeamsRequest;
import se.velrivik.forzanews.remote.requests.TournamentsRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Following teams and tournaments, and blocked sources: the screens reached from
 * Settings, against the news API stand-in. A tall screen keeps every row of the lists laid out.
 */
@Config(qualifiers = "h2000dp")
public class FollowingTest extends AppTestCase {

	/**
	 * Follows a new user from the main screen through Settings, My teams and the team picker and
	 * back out again, checking at each stop that the two picked teams have arrived, ending at the
	 * team filter on the main screen.
	 */
	@Test public void newUserFollowsTwoTeamsFromSettings() {
		AppSettings settings = AppSettings.getInstance(app);
		settings.setFinishedGuide();
		settings.setLanguageCodes(new HashSet<>(Arrays.asList("sv", "en", "de")));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Nothing in this test loads the reference data itself, so this waits for the main
		// screen's start to have stored all 20 teams and 4 tournaments before the picker reads
		// them.
		idleUntil(() -> NewsRepository.getTeams(false).size() == 20 && NewsRepository.getTournaments(false).size() == 4);
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		ActivityController<SettingsActivity> settingsScreen = open(main, SettingsActivity.class);
		((ViewGroup) settingsScreen.get().findViewById(R.id.my_teams)).getChildAt(0).performClick();
		ActivityController<MyTeamsActivity> myTeams = open(settingsScreen, MyTeamsActivity.class);
		myTeams.get().findViewById(R.id.add_teams).performClick();
		ActivityController<SelectTeamActivity> select = open(myTeams, SelectTeamActivity.class);

		// Each tournament is a group holding its own teams.
		RecyclerView list = (RecyclerView) select.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "Premier League") != null);
		// Groups start collapsed, so only each tournament's name and its ticked/total count show,
		// and the texts alternate name, count; the totals 5 + 6 + 5 + 4 make the 20 teams waited
		// for above.
		assertEquals(Arrays.asList("Bundesliga", "0/5", "Premier League", "0/6", "Allsvenskan", "0/5", "Damallsvenskan", "0/4"), texts(list));
		// Tapping a group's header expands it, which is what lays out its team rows so the next
		// taps can find them.
		tap(list, "Premier League");
		tap(list, "Arsenal");
		tap(list, "Chelsea");
		assertTrue(((Checkable) find(list, "Chelsea")).isChecked());
		// Two of the group's six teams ticked reads 2/6 in the header.
		assertEquals("2/6", countOf(list, "Premier League"));
		assertEquals("nothing is saved before the screen is left", 0, (int) NewsRepository.countFollowedTeams());

		select.get().onBackPressed();
		// Back only calls finish; leave waits for that, pauses the picker, resumes My teams and
		// then destroys the picker, the order Android uses.
		leave(select, myTeams);
		RecyclerView myList = (RecyclerView) myTeams.get().findViewById(R.id.recycler_view);
		// The adapter counts two items while three texts show, so the Teams heading is not an item
		// of its own.
		idleUntil(() -> myList.getAdapter().getItemCount() == 2);
		assertEquals(Arrays.asList("Teams", "Arsenal", "Chelsea"), texts(myList));
		// Up from the toolbar, the other way out, must return to Settings just as back did.
		shadowOf(myTeams.get()).clickMenuItem(android.R.id.home);
		leave(myTeams, settingsScreen);
		TextView teamCount = (TextView) settingsScreen.get().findViewById(R.id.my_teams).findViewById(R.id.right_text);
		// The count cell turns to 2 only once Settings, resumed by leave, reads the followed teams
		// again.
		idleUntil(() -> "2".contentEquals(teamCount.getText()));

		settingsScreen.get().onBackPressed();
		leave(settingsScreen, main);
		((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(MainActivity.TEAM_TAB_INDEX);
		NewsFilterAdapter spinner = (NewsFilterAdapter) ((Spinner) main.get().findViewById(R.id.filter_spinner)).getAdapter();
		// Three entries for two teams: position 0 holds some other entry, and the teams sit at 1
		// and 2.
		idleUntil(() -> spinner.getCount() == 3);
		assertEquals(Arrays.asList("Arsenal", "Chelsea"), Arrays.asList(spinner.getTitle(1), spinner.getTitle(2)));
	}

	/** The search box keeps the teams whose name holds the text, ignoring case and spaces around it. */
	@Test public void searchNarrowsGroupsToMatchingTeamsAndKeepsTicks() throws InterruptedException {
		loadReferenceData();
		new Update(Country.class).set("RoundedFlagUrl = ''").where("CountryId = 3").execute(); // Bundesliga's flag link is empty
		// Every AsyncTask the picker starts is held in this list instead of run, so the search
		// text can be typed before any list exists; the executor is reset in finally so a failing
		// setup cannot leave later tests with tasks that never run.
		List<Runnable> loads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<SelectTeamActivity> select;
		try {
			select = Robolectric.buildActivity(SelectTeamActivity.class).setup();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		RecyclerView list = (RecyclerView) select.get().findViewById(R.id.recycler_view);
		MenuItem search = ((Toolbar) select.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_team);
		MenuItemCompat.expandActionView(search);
		TextView box = (TextView) MenuItemCompat.getActionView(search).findViewById(android.support.v7.appcompat.R.id.search_src_text);
		box.setText("man"); // typed before the lists have loaded
		settle();
		// Running the held loads only now means the filter typed earlier has to be applied to
		// lists that arrive after it.
		loads.forEach(Runnable::run);
		idleUntil(() -> find(list, "Premier League") != null);

		box.setText(" MANCH ");
		idleUntil(() -> find(list, "Bundesliga") == null);
		tap(list, "Premier League");
		// Only the two teams whose names hold the text remain, and the header reads 0/2: while
		// filtering, the count is out of the teams shown, not the group's six.
		assertEquals(Arrays.asList("Premier League", "0/2", "Manchester City", "Manchester United"), texts(list));
		// This tick must survive the next search, which hides its team.
		tap(list, "Manchester City");
		box.setText("hammarby");
		idleUntil(() -> find(list, "Premier League") == null);
		// The first group drops out entirely because none of its teams match, and each remaining
		// group counts its single match.
		assertEquals(Arrays.asList("Allsvenskan", "0/1", "Damallsvenskan", "0/1"), texts(list));

		box.setText("");
		idleUntil(() -> find(list, "Premier League") != null);
		// With the box empty the count is out of all six again, and the tick made while filtered
		// shows as 1/6.
		assertEquals("1/6", countOf(list, "Premier League"));
		tap(list, "Premier League");
		assertTrue(((Checkable) find(list, "Manchester City")).isChecked());
		shadowOf(select.get()).clickMenuItem(android.R.id.home);
		idleUntil(() -> select.get().isFinishing());
		// Up saves too, and the stored list is exactly the one team ticked while the search was
		// active.
		assertEquals(Arrays.asList("Manchester City"), teamNames());
	}

	/** Back finishes at once, so Android may destroy the screen before the background save runs. */
	@Test public void backSavesTheTicksEvenWhenTheScreenIsDestroyedBeforeTheSaveRuns() {
		loadReferenceData();
		ActivityController<SelectTeamActivity> select = Robolectric.buildActivity(SelectTeamActivity.class).setup();
		RecyclerView list = (RecyclerView) select.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "Premier League") != null);
		tap(list, "Premier League");
		tap(list, "Liverpool");
		// With tasks held, back can only queue its save; the screen is then paused, stopped and
		// destroyed before the queued save runs, so the save has to work from what it captured
		// when back was pressed.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			select.get().onBackPressed();
			select.pause().stop().destroy();
			held.forEach(Runnable::run);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		assertEquals(Arrays.asList("Liverpool"), teamNames());
	}

	@Test public void choosingTournamentsShowsTheFollowedOnesTickedAndSavesOnBack() {
		loadReferenceData();
		// One tournament is followed beforehand so the picker has a stored follow to show ticked.
		NewsRepository.saveFollowedTournaments(Arrays.asList(tournament("Allsvenskan")));
		ActivityController<SelectTournamentActivity> select = Robolectric.buildActivity(SelectTournamentActivity.class).setup();
		RecyclerView list = (RecyclerView) select.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "Allsvenskan") != null);
		assertTrue(((Checkable) find(list, "Allsvenskan")).isChecked());
		assertFalse(((Checkable) find(list, "Bundesliga")).isChecked());

		tap(list, "Bundesliga");
		tap(list, "Allsvenskan");
		// Two new ticks and one untick leave two picks, while the store keeps its single follow
		// until back.
		tap(list, "Premier League");
		assertEquals("nothing is saved before the screen is left", 1, (int) NewsRepository.countFollowedTournaments());
		// A rotation keeps the picks.
		RecyclerView rotated = (RecyclerView) select.recreate().get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(rotated, "Allsvenskan") != null);
		assertFalse(((Checkable) find(rotated, "Allsvenskan")).isChecked());
		select.get().onBackPressed();
		// The save runs in the background, hence the wait; names are compared as a set because the
		// stored order is not asserted.
		idleUntil(() -> NewsRepository.countFollowedTournaments() == 2);
		assertEquals(new HashSet<>(Arrays.asList("Bundesliga", "Premier League")), new HashSet<>(tournamentNames()));
	}

	/** A removal is kept in the list until the screen pauses; the favourite is cleared as soon as its team goes. */
	@Test public void myTeamsRemoveWithUndoSavedOnPause() {
		loadReferenceData();
		// Three followed teams, the second of them the favourite.
		NewsRepository.saveFollowedTeams(Arrays.asList(NewsRepository.getTeam(201L), NewsRepository.getTeam(202L), NewsRepository.getTeam(203L)));
		AppSettings.getInstance(app).setFavouriteTeamId(202L);
		// The third team loses its crest link, giving one row with no crest.
		new Update(Team.class).set("CrestUrl = NULL").where("TeamId = 203").execute();
		ActivityController<MyTeamsActivity> myTeams = Robolectric.buildActivity(MyTeamsActivity.class).setup();
		RecyclerView list = (RecyclerView) myTeams.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "Liverpool") != null);
		// Chelsea's row, showing its crest, is bound again to Liverpool, which has none.
		RecyclerView.ViewHolder row = list.findContainingViewHolder(find(list, "Chelsea"));
		ImageView logo = (ImageView) row.itemView.findViewById(R.id.team_logo);
		Drawable crest = new ColorDrawable(Color.RED);
		logo.setImageDrawable(crest);
		// Rebinding the crested row to the crestless team has to replace the old drawable rather
		// than leave it in place; assertNotSame shows it was replaced.
		list.getAdapter().onBindViewHolder(row, list.findContainingViewHolder(find(list, "Liverpool")).getAdapterPosition());
		assertNotSame(crest, logo.getDrawable());
		list.getAdapter().notifyDataSetChanged();
		// The forced rebind left that row showing the wrong team, so the whole list is bound again
		// and idled before the taps.
		shadowOf(Looper.getMainLooper()).idle();

		tap(list, "Arsenal");
		assertEquals("another team's removal keeps the favourite", 202L, AppSettings.getInstance(app).getFavouriteTeamId());
		tap(list, "Chelsea");
		// Removing the favourite's team sets the favourite back to 0 straight away, before
		// anything is saved.
		assertEquals(0L, AppSettings.getInstance(app).getFavouriteTeamId());
		assertEquals(Arrays.asList("Teams", "Liverpool"), texts(list));
		tap(list, "Liverpool");
		assertEquals(View.VISIBLE, myTeams.get().findViewById(R.id.empty_text).getVisibility());
		// Undo brings back only the last removal, so one row returns.
		undo(myTeams.get(), "Removed Liverpool");
		assertEquals(Arrays.asList("Teams", "Liverpool"), texts(list));
		assertEquals("nothing is saved before the screen is left", 3, (int) NewsRepository.countFollowedTeams());

		myTeams.pause();
		// Pausing writes the list as it stands, one of the three teams, in the background.
		idleUntil(() -> NewsRepository.countFollowedTeams() == 1);
		assertEquals(Arrays.asList("Liverpool"), teamNames());
	}

	@Test public void myTournamentsRemoveWithUndoSavedOnPause() {
		loadReferenceData();
		NewsRepository.saveFollowedTournaments(Arrays.asList(tournament("Allsvenskan"), tournament("Bundesliga")));
		AppSettings.getInstance(app).setFavouriteTournamentId(10L);
		ActivityController<MyTournamentsActivity> myTournaments = Robolectric.buildActivity(MyTournamentsActivity.class).setup();
		RecyclerView list = (RecyclerView) myTournaments.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "Bundesliga") != null);

		tap(list, "Allsvenskan");
		// The first removal already clears the favourite to 0.
		assertEquals(0L, AppSettings.getInstance(app).getFavouriteTournamentId());
		tap(list, "Bundesliga");
		// Undo restores only the second removal, and the store still holds both until pause.
		undo(myTournaments.get(), "Removed Bundesliga");
		assertEquals(Arrays.asList("Tournaments", "Bundesliga"), texts(list));
		assertEquals(2, (int) NewsRepository.countFollowedTournaments());

		myTournaments.pause();
		idleUntil(() -> NewsRepository.countFollowedTournaments() == 1);
		assertEquals(Arrays.asList("Bundesliga"), tournamentNames());
	}

	@Test public void blockedSourcesUnblockWithUndoSavedOnPause() {
		loadReferenceData();
		NewsRepository.saveBlockedSources(Arrays.asList(NewsRepository.getSource(3L), NewsRepository.getSource(4L)));
		ActivityController<BlockedSourcesActivity> blocked = Robolectric.buildActivity(BlockedSourcesActivity.class).setup();
		RecyclerView list = (RecyclerView) blocked.get().findViewById(R.id.recycler_view);
		idleUntil(() -> find(list, "The Guardian") != null);
		assertEquals(Arrays.asList("Blocked", "BBC Sport", "The Guardian"), texts(list));

		tap(list, "BBC Sport");
		tap(list, "The Guardian");
		assertEquals(View.VISIBLE, blocked.get().findViewById(R.id.empty_text).getVisibility());
		// Undo restores the second of the two unblocked rows, so after pause exactly one source
		// stays blocked.
		undo(blocked.get(), "Unblocked The Guardian");
		assertEquals(Arrays.asList("Blocked", "The Guardian"), texts(list));
		assertEquals(2, (int) NewsRepository.countBlockedSources());

		blocked.pause();
		idleUntil(() -> NewsRepository.countBlockedSources() == 1);
		assertEquals(Long.valueOf(4L), NewsRepository.getBlockedSources().get(0).getSourceId());
	}

	// The reference data reaches the database through the app's own requests.
	@SuppressWarnings("unchecked")
	private void loadReferenceData() {
		// Starts a SpiceManager on the app's own spice service and fires the four reference
		// requests with one shared listener. Each success adds one to the counter and a failure
		// throws, so a count of 4 means every request succeeded.
		SpiceManager spiceManager = new SpiceManager(ForzaNewsSpiceService.class);
		spiceManager.start(app);
		AtomicInteger done = new AtomicInteger();
		RequestListener listener = new RequestListener<Object>() {
			@Override public void onRequestFailure(SpiceException e) { throw new AssertionError(e); }
			@Override public void onRequestSuccess(Object result) { done.incrementAndGet(); }
		};
		spiceManager.execute(new TeamsRequest(), listener);
		spiceManager.execute(new TournamentsRequest(), listener);
		spiceManager.execute(new SourcesRequest(), listener);
		spiceManager.execute(new CountriesRequest(), listener);
		idleUntil(() -> done.get() == 4);
	}

	/** Starts the screen the last one asked for, pausing that one as Android would. */
	private <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
		// Takes the intent the previous screen started, so each call consumes exactly one start;
		// the class check fails at once if the tap opened some other screen.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The earlier screen is paused before the new one starts, as Android does, and stays
		// paused until leave resumes it.
		from.pause();
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void leave(ActivityController<?> closing, ActivityController<?> back) {
		// Waits until the closing screen has called finish, then pauses it, resumes the screen
		// beneath and only then stops and destroys it, the order Android uses; work the closing
		// screen starts on pause is therefore started before the one beneath resumes.
		idleUntil(() -> closing.get().isFinishing());
		closing.pause();
		back.resume();
		closing.stop().destroy();
	}

	/** A finger's tap on the row showing the text, as the list's touch handling receives it. */
	private static void tap(RecyclerView list, String text) {
		View row = find(list, text);
		int[] rowAt = new int[2], listAt = new int[2];
		// A text that is not shown gives null from find and a NullPointerException here, failing
		// the test.
		row.getLocationInWindow(rowAt);
		list.getLocationInWindow(listAt);
		// The row's centre in the list's own coordinates: a row at window y 300 and 100 tall, in a
		// list at window y 80, gives y = 300 - 80 + 50 = 270.
		float x = rowAt[0] - listAt[0] + row.getWidth() / 2f, y = rowAt[1] - listAt[1] + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart reach the list's touch handling as a tap;
		// performClick would bypass that handling entirely.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper lets anything the tap posted run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void undo(Activity activity, String message) {
		View root = activity.getWindow().getDecorView();
		// Waiting for the exact message ties the Undo press to that removal; the decor view is
		// searched because the message sits outside the list.
		idleUntil(() -> find(root, message) != null);
		find(root, "Undo").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String countOf(RecyclerView list, String tournament) {
		// The count sits in the same header as the tournament's name, so it is looked up from the
		// name view's parent.
		return ((TextView) ((View) find(list, tournament).getParent()).findViewById(R.id.header_selected_total)).getText().toString();
	}

	private static View find(View root, String text) {
		// The first match in tree order with exactly this text, or null when none is shown.
		return shownTexts(root).stream().filter(view -> text.contentEquals(view.getText())).findFirst().orElse(null);
	}

	/** The texts the screen or list shows, row after row. */
	private static List<String> texts(View root) {
		return shownTexts(root).stream().map(view -> view.getText().toString()).collect(Collectors.toList());
	}

	private static List<TextView> shownTexts(View view) {
		List<TextView> found = new ArrayList<>();
		// isShown is false when the view or any ancestor is hidden, so collapsed or hidden rows
		// never count; empty texts are skipped as well.
		if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) found.add((TextView) view);
		// Children are visited after their parent, depth first, so texts come in layout order for
		// lists laid out top to bottom.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	private static Tournament tournament(String name) {
		// Throws NoSuchElementException when no stored tournament has exactly this name.
		return NewsRepository.getTournaments(false).stream().filter(t -> name.equals(t.getName())).findFirst().get();
	}

	private static List<String> teamNames() {
		return NewsRepository.getFollowedTeams().stream().map(Team::getName).collect(Collectors.toList());
	}

	private static List<String> tournamentNames() {
		return NewsRepository.getFollowedTournaments().stream().map(Tournament::getName).collect(Collectors.toList());
	}
}
