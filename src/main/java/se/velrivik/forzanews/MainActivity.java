/*
 * Runs the main news screen: a three-page ViewPager of popular, tournament and team news
 * fragments, with a filter spinner shown only on the team and tournament pages. Lifecycle
 * callbacks start and stop a RoboSpice SpiceManager that refreshes news and reference data, while
 * AsyncTasks do repository work off the main thread and AmazonHelper receives analytics events.
 * The fragments call back through the NewsListener methods to open, mark, share, report or load
 * entries. Opening an entry goes either to a custom tab, whose navigation callbacks time the visit
 * for the opened item, or to NewsActivity. The filter choice of each page is kept in settings,
 * saved and restored whenever the page changes.
 */
package se.velrivik.forzanews;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.apprate.AppRater;
import se.velrivik.forzanews.filter.NewsFilterAdapter;
import se.velrivik.forzanews.fragments.FirstRunFragment;
import se.velrivik.forzanews.fragments.PopularFragment;
import se.velrivik.forzanews.fragments.TeamFragment;
import se.velrivik.forzanews.fragments.TournamentFragment;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.misc.ShareReceiver;
import se.velrivik.forzanews.misc.Utils;
import se.velrivik.forzanews.model.Countries;
import se.velrivik.forzanews.model.Feed;
import se.velrivik.forzanews.model.Feeds;
import se.velrivik.forzanews.model.Languages;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.model.Sources;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Teams;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.model.Tournaments;
import se.velrivik.forzanews.news.CustomTabsHelper;
import se.velrivik.forzanews.news.NewsActivity;
import se.velrivik.forzanews.notifications.NotificationService;
import se.velrivik.forzanews.remote.ErrorReportingTypes;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.remote.requests.CountriesRequest;
import se.velrivik.forzanews.remote.requests.FeedDisplayRequest;
import se.velrivik.forzanews.remote.requests.FeedOpenRequest;
import se.velrivik.forzanews.remote.requests.FeedsRequest;
import se.velrivik.forzanews.remote.requests.LanguagesRequest;
import se.velrivik.forzanews.remote.requests.NewsRefreshRequest;
import se.velrivik.forzanews.remote.requests.ReportErrorRequest;
import se.velrivik.forzanews.remote.requests.SourcesRequest;
import se.velrivik.forzanews.remote.requests.TeamsRequest;
import se.velrivik.forzanews.remote.requests.TournamentsRequest;
import se.velrivik.forzanews.settings.SettingsActivity;

public class MainActivity extends BaseActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener, NewsListener, CustomTabsHelper.ConnectionListener {
	/**
	 * Age limit used by cleanUpOldNews: seven days is 604,800,000 ms, so news older than now minus
	 * that value is deleted.
	 */
	private static final long ONE_WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);

	/**
	 * These indexes must match the order of the addTab calls in the TabPagerAdapter constructor
	 * (popular, tournament, team), because the adapter getters cast the item at each index to the
	 * fragment class it expects.
	 */
	public static int POPULAR_TAB_INDEX = 0;
	public static int TOURNAMENT_TAB_INDEX = 1;
	public static int TEAM_TAB_INDEX = 2;

	private TabPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private Spinner filterSpinner;
	private NewsFilterAdapter filterAdapter;
	/**
	 * Set in openEntry only when an unread item is opened in a custom tab; reportNavigationTiming
	 * sends timing only while this is non-null.
	 */
	private NewsItem openedItem;

	private CustomTabsHelper newsTabLauncher;
	/**
	 * The selected page as a NewsType. Read from settings in onCreate, updated in onPageSelected
	 * and written back in onDestroy, so the next launch opens on the same page.
	 */
	private NewsType currentNewsType;

	/**
	 * Started in onStart and asked to stop in onStop; every network request in this activity goes
	 * through it, and its listeners are invoked back on the activity.
	 */
	private SpiceManager spiceManager = new SpiceManager(ForzaNewsSpiceService.class);

	// Filter lists
	private List<Team> teams = new ArrayList<>();
	/**
	 * Both lists are replaced as a whole from a background thread in loadFilterLists, then read on
	 * the main thread by updateFilterForPage once that task has finished.
	 */
	private List<Tournament> tournaments = new ArrayList<>();

	@Override protected AmazonHelper.Screen getScreen() {
		// The analytics screen depends on the first-run flag, so the intro and the news list are
		// reported as different screens.
		return getSettings().isFirstRunComplete() ? AmazonHelper.Screen.NEWS_LIST : AmazonHelper.Screen.FIRST_RUN_INTRO;
	}

	@Override public void onBackPressed() {
		// The tag must match the one used when onCreate adds the first-run fragment; while that
		// fragment is present, back steps through its pages instead of leaving or popping it.
		FirstRunFragment fragment = (FirstRunFragment) getSupportFragmentManager().findFragmentByTag("FirstRunFragment");
		if (fragment != null) {
			fragment.goToPreviousPage();
		} else {
			super.onBackPressed();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) { actionBar.setDisplayShowTitleEnabled(false); } // Hide title

		newsTabLauncher = new CustomTabsHelper();
		newsTabLauncher.setConnectionListener(this);

		// On recreation the FragmentManager has already rebuilt the pager fragments; fetching them
		// by the class-name keys written in onSaveInstanceState makes the pager reuse those
		// instances instead of creating duplicates.
		if (savedInstanceState != null) {
			popularFragment = (PopularFragment) getSupportFragmentManager().getFragment(savedInstanceState, PopularFragment.class.getName());
			tournamentFragment = (TournamentFragment) getSupportFragmentManager().getFragment(savedInstanceState, TournamentFragment.class.getName());
			teamFragment = (TeamFragment) getSupportFragmentManager().getFragment(savedInstanceState, TeamFragment.class.getName());
		}
		// Any fragment not restored is created fresh. This must happen before setupViewPager,
		// because the TabPagerAdapter constructor reads these three fields.
		if (popularFragment == null) { popularFragment = new PopularFragment(); }
		if (tournamentFragment == null) { tournamentFragment = new TournamentFragment(); }
		if (teamFragment == null) { teamFragment = new TeamFragment(); }

		setupFilterSpinner();
		setupViewPager();
		getSettings().setLastLaunchTime(System.currentTimeMillis());

		// Starts NotificationService with an intent whose data URI is "app_start", on every
		// creation of the activity.
		Intent intent = new Intent(this, NotificationService.class);
		intent.setData(Uri.parse("app_start"));
		startService(intent);

		// A null bundle here means a fresh launch, which reportAppLaunch counts as coming from a
		// closed app.
		reportAppLaunch(savedInstanceState);

		// Until first run is complete, the intro fragment replaces the container content and is
		// put on the back stack under the tag onBackPressed looks for.
		if (!getSettings().isFirstRunComplete()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, new FirstRunFragment(), "FirstRunFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}

		// The rating prompt is configured with at least one day and ten launches; maybeShowPrompt
		// decides from these settings whether to show it now.
		AppRater appRater = new AppRater(this).setMinDays(1).setMinLaunchCount(10);
		appRater.setPromptEnabled(true);
		appRater.setUserFraction(1.0f);
		appRater.maybeShowPrompt();

		// Reopens the page saved in onDestroy; the page position is taken to be the NewsType
		// value, the same mapping onPageSelected uses in reverse.
		currentNewsType = getSettings().getCurrentNewsType();
		viewPager.setCurrentItem(currentNewsType.getValue());
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	private PopularFragment popularFragment;
	private TournamentFragment tournamentFragment;
	private TeamFragment teamFragment;

	@Override protected void onDestroy() {
		super.onDestroy();
		// Saves the current page for the next onCreate and releases the custom tabs connection
		// made in onStart.
		getSettings().setCurrentNewsType(currentNewsType);
		newsTabLauncher.unbind(this);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean returnValue;
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			returnValue = true;
		} else {
			// Mark-all-read starts its work asynchronously and then still falls through to the
			// superclass result below, like any other unhandled item.
			if (id == R.id.action_read_all) {
				Collection<Pair<String, String>> attributes = new ArrayList<>();
				attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.MARK_ALL_AS_READ.getName()));
				attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), AmazonHelper.Value.MARKED.getName()));
				AmazonHelper.sendEvent(this, AmazonHelper.Event.BUTTON_TAP, attributes);

				// The task marks every item of the current page as read in the background and
				// keeps the returned ids, so the snackbar's undo can make exactly those ids unread
				// again.
				new AsyncTask<Void, Void, Void>() {
					Fragment fragment;
					// Stays empty when the current page is none of the three fragment types, in
					// which case nothing is marked.
					Long[] ids = new Long[0];

					@Override protected void onPreExecute() {
						super.onPreExecute();
						// The current page is looked up in onPreExecute, which runs on the main
						// thread, so the ViewPager is not read from the background thread.
						fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
					}

					@Override protected Void doInBackground(Void... params) {
						if (fragment instanceof PopularFragment) { ids = ((PopularFragment) fragment).markAllRead(true); }
						else if (fragment instanceof TournamentFragment) { ids = ((TournamentFragment) fragment).markAllRead(true); }
						else if (fragment instanceof TeamFragment) { ids = ((TeamFragment) fragment).markAllRead(true); }
						// All three pages reload after marking, not only the page that was marked.
						pagerAdapter.getPopularFragment().reloadNews();
						pagerAdapter.getTeamFragment().reloadNews();
						pagerAdapter.getTournamentFragment().reloadNews();
						return null;
					}

					@Override protected void onPostExecute(Void aVoid) {
						Snackbar.make(findViewById(R.id.viewpager), R.string.marked_all_items_as_read, Snackbar.LENGTH_LONG)
								.setAction(R.string.undo, new View.OnClickListener() {
									@Override public void onClick(View view) {
										Collection<Pair<String, String>> attributes = new ArrayList<>();
										attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.MARK_ALL_AS_READ.getName()));
										attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), AmazonHelper.Value.UNMARKED.getName()));
										AmazonHelper.sendEvent(MainActivity.this, AmazonHelper.Event.BUTTON_TAP, attributes);
										new AsyncTask<Void, Void, Void>() {
											@Override protected Void doInBackground(Void... params) {
												// Undo reverts only the ids that markAllRead
												// returned, then onPostExecute reloads just the page
												// that was marked.
												NewsRepository.setNewsRead(ids, false);
												return null;
											}

											@Override protected void onPostExecute(Void aVoid) {
												super.onPostExecute(aVoid);
												if (fragment instanceof PopularFragment) { ((PopularFragment) fragment).reloadNews(); }
												else if (fragment instanceof TournamentFragment) { ((TournamentFragment) fragment).reloadNews(); }
												else if (fragment instanceof TeamFragment) { ((TeamFragment) fragment).reloadNews(); }
											}
										}.execute();
									}
								}).show();

					}
				}.execute();
			}
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override public void onPageScrollStateChanged(int state) {

	}

	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Order matters: the spinner's choice is saved while the adapter still holds the old page's
	 * type, then the adapter is switched to the new page, then that page's stored id is selected.
	 * Example: going from the team page to the tournament page saves the team filter id, loads the
	 * tournament list into the spinner and selects the stored tournament filter id.
	 */
	@Override public void onPageSelected(int position) {
		saveFilterSelection();
		updateFilterForPage(position);
		restoreFilterSelection();
		currentNewsType = NewsType.valueOf(position);
	}

	@Override protected void onPause() {
		super.onPause();
		// The listener and share receiver registered for the visible activity are removed here,
		// and whatever each page currently shows is reported as viewed.
		getSettings().unregisterPreferenceListener(this);
		ShareReceiver.unregister(this);

		markVisibleEntriesViewed();
	}

	@Override protected void onRestart() {
		super.onRestart();
		reportAppLaunch(null);
	}

	@Override protected void onResume() {
		super.onResume();
		// Registered on resume and removed on pause, so preference changes are handled only while
		// the activity is in the foreground.
		getSettings().registerPreferenceListener(this);
		loadFilterLists();

		// Dismisses the app's notification and refreshes all three news types; each refresh
		// reloads its page only if new items arrived. refreshCaches also runs in onStart, so a
		// start followed by a resume issues it twice.
		NotificationService.cancelNotification(getApplication());
		loadNewsOfType(NewsType.POPULAR);
		loadNewsOfType(NewsType.TEAM);
		loadNewsOfType(NewsType.TOURNAMENT);
		cleanUpOldNews();

		refreshCaches();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// putFragment needs the fragment to be attached to the manager, so only added fragments
		// are saved, under the same class-name keys onCreate reads back.
		if (pagerAdapter.getPopularFragment().isAdded()) {
			getSupportFragmentManager().putFragment(outState, PopularFragment.class.getName(), pagerAdapter.getPopularFragment());
		}
		if (pagerAdapter.getTournamentFragment().isAdded()) {
			getSupportFragmentManager().putFragment(outState, TournamentFragment.class.getName(), pagerAdapter.getTournamentFragment());
		}
		if (pagerAdapter.getTeamFragment().isAdded()) {
			getSupportFragmentManager().putFragment(outState, TeamFragment.class.getName(), pagerAdapter.getTeamFragment());
		}
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key strings must match those the settings store writes. Popular news is reloaded
		// only when at least one language remains selected.
		if ("settings.selected_languages".equals(key)) {
			if (!getSettings().getSelectedLanguages().isEmpty()) {
				loadNewsOfType(NewsType.POPULAR);
			}
		} else if ("settings.selected_team_id_filter".equals(key) || "settings.selected_tournament_id_filter".equals(key)) {
			// A filter id changed elsewhere is applied to the spinner; the spinner's listener
			// ignores this programmatic selection.
			restoreFilterSelection();
		} else if ("setting.has_finished_guide".equals(key)) {
			popularFragment.reloadNews();
		}
	}

	@Override public void onStart() {
		super.onStart();
		// The manager is started before refreshCaches, because those requests run through it.
		spiceManager.start(this);
		refreshCaches();
		newsTabLauncher.bind(this);
	}

	@Override public void onStop() {
		// shouldStop is called only when the manager was started, then the activity stops.
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	// Misc methods

	private void setupFilterSpinner() {
		// A single listener object handles both touch and selection, so it can tell a selection
		// made by the user from one made by code.
		filterAdapter = new NewsFilterAdapter(this);
		filterSpinner = (Spinner) findViewById(R.id.filter_spinner);
		filterSpinner.setAdapter(filterAdapter);
		FilterSpinnerListener listener = new FilterSpinnerListener();
		filterSpinner.setOnTouchListener(listener);
		filterSpinner.setOnItemSelectedListener(listener);
	}

	private void setupViewPager() {
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getResources());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(this);
		// With three pages and a limit of three, switching tabs does not tear down any page.
		viewPager.setOffscreenPageLimit(3);
	}

	private void markVisibleEntriesViewed() {
		// Mark items on screen
		markEntriesViewed(pagerAdapter.getPopularFragment().getVisibleIds(), NewsType.POPULAR);
		markEntriesViewed(pagerAdapter.getTeamFragment().getVisibleIds(), NewsType.TEAM);
		markEntriesViewed(pagerAdapter.getTournamentFragment().getVisibleIds(), NewsType.TOURNAMENT);
	}

	/**
	 * Loads filter lists
	 */
	private void loadFilterLists() {
		// The followed lists are read in the background; onPostExecute runs on the main thread,
		// where the spinner is rebuilt for the current page and its saved choice reselected.
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				teams = NewsRepository.getFollowedTeams();
				tournaments = NewsRepository.getFollowedTournaments();
				return null;
			}

			@Override protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				updateFilterForPage(viewPager.getCurrentItem());
				restoreFilterSelection();
			}
		}.execute();
	}

	private void cleanUpOldNews() {
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				NewsRepository.deleteOldNews(System.currentTimeMillis() - ONE_WEEK_MILLIS);
				return null;
			}
		}.execute();
	}

	/**
	 * Id 0 is treated as the first choice, the "all followed" entry, and any other id as a single
	 * team or tournament. On the popular page no event is sent.
	 */
	private void reportFilterTap() {
		long id = filterSpinner.getSelectedItemId();
		NewsType newsType = filterAdapter.getNewsType();
		Collection<Pair<String, String>> attributes = new ArrayList<>();
		if (NewsType.TEAM == newsType) {
			attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.FOLLOWED_TEAMS_NEWS_FILTER.getName()));
			String action = id == 0 ? AmazonHelper.Value.ALL_FOLLOWED_TEAMS.getName() : AmazonHelper.Value.SINGLE_TEAM.getName();
			attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), action));
			AmazonHelper.sendEvent(this, AmazonHelper.Event.BUTTON_TAP, attributes);
		} else if (NewsType.TOURNAMENT == newsType) {
			attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.FOLLOWED_TOURNAMENTS_NEWS_FILTER.getName()));
			String action = id == 0 ? AmazonHelper.Value.ALL_FOLLOWED_TOURNAMENTS.getName() : AmazonHelper.Value.SINGLE_TOURNAMENT.getName();
			attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), action));
			AmazonHelper.sendEvent(this, AmazonHelper.Event.BUTTON_TAP, attributes);
		}
	}

	private void updateFilterForPage(int position) {
		// The spinner content is chosen by the page's fragment class; the later save and restore
		// calls act on whatever news type the adapter then reports.
		Fragment fragment = pagerAdapter.getItem(position);
		if (fragment instanceof TeamFragment) {
			filterSpinner.setVisibility(View.VISIBLE);
			filterAdapter.setTeams(teams);
		} else if (fragment instanceof TournamentFragment) {
			filterSpinner.setVisibility(View.VISIBLE);
			filterAdapter.setTournaments(tournaments);
		} else {
			filterSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores filter selection for the selected view pager page
	 */
	private void restoreFilterSelection() {
		int index;
		NewsType newsType = filterAdapter.getNewsType();
		// Stays 0 when the adapter's type is neither team nor tournament, so indexOfId is asked
		// for id 0.
		long id = 0;
		if (NewsType.TEAM == newsType) {
			id = getSettings().getTeamFilterId();
		} else if (NewsType.TOURNAMENT == newsType) {
			id = getSettings().getTournamentFilterId();
		}
		index = filterAdapter.indexOfId(id);

		// Selection is applied only when the adapter has entries, so an empty list leaves the
		// spinner untouched.
		if (filterAdapter.getCount() > 0) {
			filterSpinner.setSelection(index);
		}
	}

	/**
	 * Saves filter selection for the selected view pager page
	 */
	private void saveFilterSelection() {
		// The spinner's current row id is stored under the setting for the adapter's type; for any
		// other type nothing is stored.
		long id = filterSpinner.getSelectedItemId();
		NewsType newsType = filterAdapter.getNewsType();
		if (NewsType.TEAM == newsType) {
			getSettings().setTeamFilterId(id);
		} else if (NewsType.TOURNAMENT == newsType) {
			getSettings().setTournamentFilterId(id);
		}
	}

	/**
	 * Report since the app was launched, might be called multiple times
	 */
	private void reportAppLaunch(Bundle savedInstanceState) {
		// Without a referral extra the value is "referral_default", which counts as not coming
		// from a push notification.
		Bundle extras = getIntent().getExtras();
		String referral = extras != null ? extras.getString("referral", "referral_default") : "referral_default";
		boolean fromPushNotification = "referral_push".equals(referral);
		// onRestart passes null, so returning to a stopped activity also counts as launching from
		// a closed app.
		boolean fromClosedApp = savedInstanceState == null;

		// The event is sent when either flag holds. Example: opening from a push while a saved
		// state exists sends from_closed_app false and from_push_notification true; a plain
		// rotation with no push extra sends nothing.
		if (fromClosedApp || fromPushNotification) {
			Collection<Pair<String, String>> attributes = new ArrayList<>();
			attributes.add(new Pair<>(AmazonHelper.Attribute.FROM_CLOSED_APP.getName(), String.valueOf(fromClosedApp)));
			attributes.add(new Pair<>(AmazonHelper.Attribute.FROM_PUSH_NOTIFICATION.getName(), String.valueOf(fromPushNotification)));
			AmazonHelper.sendEvent(this, AmazonHelper.Event.APP_LAUNCH, attributes);
		}
	}

	// Report blocked source

	private void reportSourceBlocked(Long sourceId) {
		// Called from the background task in showEntryMenu, only when blocking returned a positive
		// source id.
		Collection<Pair<String, String>> attributes = new ArrayList<>();
		attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.BLOCKED.getName()));
		attributes.add(new Pair<>(AmazonHelper.Attribute.SOURCE_ID.getName(), String.valueOf(sourceId)));
		AmazonHelper.sendEvent(this, AmazonHelper.Event.BLOCK_SOURCE, attributes);
	}

	// Report entry actions

	private void reportEntryAction(AmazonHelper.Value value, NewsItem item, NewsType type) {
		// The source lookup needs the repository, so it and the event sending run in a background
		// task.
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				Source source = NewsRepository.getSourceOfNews(item.getNewsId(), type);
				Collection<Pair<String, String>> attributes = new ArrayList<>();
				attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), value.getName()));
				attributes.add(new Pair<>(AmazonHelper.Attribute.ENTRY_ID.getName(), String.valueOf(item.getNewsId())));
				attributes.add(new Pair<>(AmazonHelper.Attribute.FEED_ID.getName(), String.valueOf(item.getFeedId())));
				attributes.add(new Pair<>(AmazonHelper.Attribute.SOURCE_ID.getName(), String.valueOf(source.getSourceId())));
				AmazonHelper.sendEvent(MainActivity.this, AmazonHelper.Event.REPORT_ENTRY, attributes);
				return null;
			}
		}.execute();
	}

	private void reportOpenEntry(final NewsItem item, final NewsType type, final boolean articleHasBeenOpenedBefore) {
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				// Only the first opening of an unread article is reported; the entry's feed,
				// source and team are looked up to fill the event attributes.
				if (item != null && !articleHasBeenOpenedBefore) {
					Source source = NewsRepository.getSourceOfNews(item.getNewsId(), type);
					Feed feed = NewsRepository.getFeed(item.getFeedId());
					Team team = NewsRepository.getTeam(item.getTeamId());
					Collection<Pair<String, String>> attributes = new ArrayList<>();
					attributes.add(new Pair<>(AmazonHelper.Attribute.TAB.getName(), AmazonHelper.Value.TEAM_NEWS.getName()));
					attributes.add(new Pair<>(AmazonHelper.Attribute.ENTRY_ID.getName(), String.valueOf(item.getNewsId())));
					attributes.add(new Pair<>(AmazonHelper.Attribute.ENTRY_TITLE.getName(), item.getTitle()));
					attributes.add(new Pair<>(AmazonHelper.Attribute.FEED_ID.getName(), String.valueOf(feed.getFeedId())));
					attributes.add(new Pair<>(AmazonHelper.Attribute.FEED_TITLE.getName(), feed.getTitle()));
					attributes.add(new Pair<>(AmazonHelper.Attribute.SOURCE_ID.getName(), String.valueOf(source.getSourceId())));
					attributes.add(new Pair<>(AmazonHelper.Attribute.SOURCE_NAME.getName(), source.getName()));
					attributes.add(new Pair<>(AmazonHelper.Attribute.TEAM_ID.getName(), String.valueOf(team.getTeamId())));
					attributes.add(new Pair<>(AmazonHelper.Attribute.TEAM_FA_ID.getName(), String.valueOf(team.getFaId())));
					attributes.add(new Pair<>(AmazonHelper.Attribute.TEAM_NAME.getName(), team.getName()));
					AmazonHelper.sendEvent(MainActivity.this, AmazonHelper.Event.OPEN_ENTRY, attributes);
				}
				return null;
			}
		}.execute();
	}

	// News item actions (not related to the report functionality)

	private void markEntriesViewed(Long[] newsIds, NewsType type) {
		// Each tab maps to its analytics value; any other type returns before any event or request
		// is sent.
		AmazonHelper.Value value = null;
		switch (type) {
			case POPULAR:
				value = AmazonHelper.Value.POPULAR_NEWS;
				break;
			case TEAM:
				value = AmazonHelper.Value.TEAM_NEWS;
				break;
			case TOURNAMENT:
				value = AmazonHelper.Value.TOURNAMENT_NEWS;
				break;
			default:
				return;
		}
		// One VIEW_ENTRY event is sent per id, then a single FeedDisplayRequest carries all the
		// ids; its failures are only logged.
		for (Long newsId : newsIds) {
			Collection attributes = new ArrayList<>();
			attributes.add(new Pair<>(AmazonHelper.Attribute.TAB.getName(), value.getName()));
			attributes.add(new Pair<>(AmazonHelper.Attribute.ENTRY_ID.getName(), String.valueOf(newsId)));
			AmazonHelper.sendEvent(this, AmazonHelper.Event.VIEW_ENTRY, attributes);
		}
		spiceManager.execute(new FeedDisplayRequest(type, newsIds), new MarkReadListener());
	}

	// NewsListener implementation
	@Override public void openNewsUri(Uri uri, List<Bundle> options) {
		// Passes the URI and option bundles to the custom tab helper's mayLaunchUrl.
		newsTabLauncher.mayLaunchUrl(uri, null, options);
	}

	@Override public void setNewsType(NewsType type) {
		// Moving the pager fires onPageSelected, which saves and swaps the filter and updates
		// currentNewsType.
		viewPager.setCurrentItem(type.getValue());
	}

	@Override public void setEntryMarked(Long id, boolean read) {
		Collection<Pair<String, String>> attributes = new ArrayList<>();
		// The TYPE attribute carries marked or unmarked, while ACTION is MARKED in both cases; the
		// repository write runs on the caller's thread.
		String value = read ? AmazonHelper.Value.MARKED.getName() : AmazonHelper.Value.UNMARKED.getName();
		attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), value));
		attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), AmazonHelper.Value.MARKED.getName()));
		AmazonHelper.sendEvent(this, AmazonHelper.Event.BUTTON_TAP, attributes);

		NewsRepository.setNewsRead(new Long[] { id }, read);
	}

	@Override public void shareEntry(String newsTitle, String link) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, newsTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, link));

		// When ShareReceiver is supported it handles the share; otherwise the system chooser is
		// shown and the share event is sent from here.
		if (ShareReceiver.isSupported()) {
			ShareReceiver.share(this, shareIntent);
		} else {
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
			AmazonHelper.sendValueAttributeEvent(this, AmazonHelper.Event.SHARE_ENTRY, AmazonHelper.Attribute.TYPE, AmazonHelper.Value.ANDROID);
		}
	}

	@Override public void loadNewsOfType(NewsType type) {
		// Each type gets its own listener, which shows an error for a -1 result and reloads the
		// matching page when the result is positive.
		switch (type) {
			case POPULAR:
				spiceManager.execute(new NewsRefreshRequest(getApplication(), spiceManager, NewsType.POPULAR), new PopularFollowListener());
				break;
			case TEAM:
				spiceManager.execute(new NewsRefreshRequest(getApplication(), spiceManager, NewsType.TEAM), new TeamFollowListener());
				break;
			case TOURNAMENT:
				spiceManager.execute(new NewsRefreshRequest(getApplication(), spiceManager, NewsType.TOURNAMENT), new TournamentFollowListener());
				break;
		}
	}

	@Override public void showEntryMenu(final NewsItem item, final NewsType type) {
		// The sheet ids 0 to 3 used here are the values the click listener switches on.
		new BottomSheet.Builder(this).title(R.string.report_error)
				 .sheet(0, R.string.duplicate_news)
				 .sheet(1, getString(R.string.wrong_object, item.getTeamName()))
				 .sheet(2, R.string.news_low_quality)
				 .sheet(3, getString(R.string.block_source, item.getSourceName()))
				 .listener(new DialogInterface.OnClickListener() {
					 @Override public void onClick(DialogInterface dialog, int which) {
						 switch (which) {
							 case 0:
								 // Cases 0 to 2 send the matching error report to the server and
								 // an analytics event; the listener thanks the user on success.
								 spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.DUPLICATE, item.getNewsId()), new ReportErrorListener());
								 reportEntryAction(AmazonHelper.Value.DUPLICATE, item, type);
								 break;
							 case 1:
								 spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.WRONG_TEAM, item.getNewsId()), new ReportErrorListener());
								 reportEntryAction(AmazonHelper.Value.WRONG_TEAM, item, type);
								 break;
							 case 2:
								 spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.BAD_QUALITY, item.getNewsId()), new ReportErrorListener());
								 reportEntryAction(AmazonHelper.Value.BAD_QUALITY, item, type);
								 break;
							 case 3:
								 new AsyncTask<Void, Void, Void>() {
									 @Override protected Void doInBackground(Void... params) {
										 // Blocking needs the repository, so it runs in the
										 // background; the event is sent only for a positive
										 // returned source id.
										 Long sourceId = NewsRepository.blockSourceForNews(item.getNewsId(), type);
										 if (sourceId > 0) {
											 reportSourceBlocked(sourceId);
										 }
										 return null;
									 }
								 }.execute();

								 break;
						 }
					 }
				 }).show();
	}

	@Override public void openEntry(Long[] newsIds, final int index, boolean readBefore, final NewsType newsType) {
		final boolean articleHasBeenReadBefore;
		// The item is read from the repository on the caller's thread; the intent carries the
		// whole id list and index for the article screen.
		final NewsItem newsItem = NewsRepository.getNewsItem(newsIds[index], true, newsType);
		// ReportActivity is the target while custom tabs are used; both fallback paths switch the
		// class to NewsActivity.
		final Intent intent = new Intent(this, ReportActivity.class);
		intent.putExtra("NewsType", newsType);
		intent.putExtra("NewsIdList", newsIds);
		intent.putExtra("IdListIndex", index);
		intent.putExtra("ArticleHasBeenReadBefore", readBefore);

		if (getSettings().isCustomTabsEnabled()) {
			intent.putExtra("NewsItem", newsItem);
			// An unread item is marked read here and becomes openedItem, so only a first opening
			// gets timing; for an already read item openedItem is left as it was.
			if (!newsItem.isRead()) {
				NewsRepository.markNewsRead(newsItem.getNewsId());
				articleHasBeenReadBefore = false;
				openedItem = newsItem;
			} else {
				articleHasBeenReadBefore = true;
			}

			// Report open entry
			reportOpenEntry(newsItem, newsType, articleHasBeenReadBefore);
			// The timers are cleared before launch so the new tab's navigation events start from
			// zero.
			resetEventVariables();

			CustomTabsHelper.launchCustomTab(this, newsTabLauncher.buildIntent(this, intent), Uri.parse(newsItem.getUrl()), new CustomTabsHelper.FallbackListener() {
				@Override public void onFallback(Activity activity, Uri uriToFallback) {
					// NewsActivity gets the same extras except the NewsItem object, which is only
					// added on the custom tab path.
					intent.removeExtra("NewsItem");
					intent.setClass(MainActivity.this, NewsActivity.class);
					startActivity(intent);
				}
			});
		} else {
			intent.setClass(this, NewsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Each request uses its URI as cache key with a one-hour expiry; the listeners do nothing on
	 * success and show an error on failure.
	 */
	public void refreshCaches() {
		// Success listeners do nothing; failures show an error.
		spiceManager.execute(new TeamsRequest(), TeamsRequest.getUri(), DurationInMillis.ONE_HOUR, new TeamsListener());
		spiceManager.execute(new TournamentsRequest(), TournamentsRequest.getUri(), DurationInMillis.ONE_HOUR, new TournamentsListener());
		spiceManager.execute(new SourcesRequest(), SourcesRequest.getUri(), DurationInMillis.ONE_HOUR, new SourcesListener());
		spiceManager.execute(new FeedsRequest(), FeedsRequest.getUri(), DurationInMillis.ONE_HOUR, new FeedsListener());
		spiceManager.execute(new LanguagesRequest(), LanguagesRequest.getUri(), DurationInMillis.ONE_HOUR, new LanguagesListener());
		spiceManager.execute(new CountriesRequest(), CountriesRequest.getUri(), DurationInMillis.ONE_HOUR, new CountriesListener());
	}

	// CustomTabsHelper.ConnectionListener implementation
	@Override public void onConnected() {
		// The timing callback is installed once the custom tabs service is connected, so
		// navigation events reach TimingCallback.
		newsTabLauncher.setCallback(new TimingCallback());
	}

	@Override public void onDisconnected() {

	}

	// Timing of custom tab navigation

	private long navStartMillis = 0;
	/**
	 * A value of 0 means the moment has not been recorded yet; resetEventVariables sets all four
	 * back to 0 before each custom tab launch.
	 */
	private long pageStartMillis = 0;
	private long pageEndMillis = 0;
	private long navFinishMillis = 0;

	private class TimingCallback extends CustomTabsCallback {
		/**
		 * The first NAVIGATION_STARTED sets navStart and pageStart. NAVIGATION_FINISHED sets
		 * navFinish and reports, but with pageEnd still 0 the load time is negative and nothing is
		 * sent. A later start or TAB_HIDDEN sets pageEnd and reports. Example: start at 1000,
		 * finish at 1800, hidden at 5000 gives pageLoadTime 4000 and pageShowTime 800.
		 */
		@Override public void onNavigationEvent(int navigationEvent, Bundle extras) {
			String eventName = "";
			switch (navigationEvent) {
				case NAVIGATION_STARTED:
					eventName = "NAVIGATION STARTED";
					if (navStartMillis == 0L) {
						navStartMillis = System.currentTimeMillis();
					} else if (pageEndMillis == 0L) {
						pageEndMillis = System.currentTimeMillis();
						reportNavigationTiming();
					}
					if (pageStartMillis == 0L) { pageStartMillis = System.currentTimeMillis(); }
					break;
				case NAVIGATION_FAILED:
					eventName = "NAVIGATION FAILED";
					break;
				case NAVIGATION_FINISHED:
					eventName = "NAVIGATION FINISHED";
					if (navFinishMillis == 0L) {
						navFinishMillis = System.currentTimeMillis();
						reportNavigationTiming();
					}
					break;
				case NAVIGATION_ABORTED:
					eventName = "NAVIGATION ABORTED";
					break;
				case TAB_HIDDEN:
					eventName = "TAB_HIDDEN";
					if (pageEndMillis == 0L) {
						pageEndMillis = System.currentTimeMillis();
						reportNavigationTiming();
					}
					break;
				default:
					eventName = "Unknown event: " + navigationEvent;
					break;
			}
			// Every event, including failed, aborted and unknown ones, is logged with its extras.
			ForzaLogger.logDebug("navigationevent", eventName + " extras: " + extras);
		}

		@Override public void extraCallback(String callbackName, Bundle args) {
			ForzaLogger.logDebug("navigationevent", "Extra callback: " + callbackName + " bundle: " + args);
		}
	}

	private void reportNavigationTiming() {
		if (openedItem != null) {
			// Only pageLoadTime is checked before sending; pageShowTime is sent as computed, even
			// when navFinish is still 0.
			long pageLoadTime = pageEndMillis - navStartMillis;
			long pageShowTime = navFinishMillis - pageStartMillis;

			if (pageLoadTime > 0) {
				spiceManager.execute(new FeedOpenRequest(openedItem.getNewsId(), "team", pageLoadTime, pageShowTime), new RequestListener<Void>() {
					@Override public void onRequestFailure(SpiceException spiceException) {
						// Timing failures are only logged to Crashlytics, without telling the
						// user.
						Crashlytics.logException(spiceException);
					}

					@Override public void onRequestSuccess(Void aVoid) {
					}
				});
			}
		}
	}

	private void resetEventVariables() {
		navStartMillis = 0;
		pageStartMillis = 0;
		pageEndMillis = 0;
		navFinishMillis = 0;
	}

	private class MarkReadListener implements RequestListener<Void> {
		/**
		 * Display-request failures are only logged, with no message to the user.
		 */
		@Override public void onRequestFailure(SpiceException spiceException) { Crashlytics.logException(spiceException); }
		@Override public void onRequestSuccess(Void aVoid) { }
	}

	// Report listeners

	private class ReportErrorListener implements RequestListener<String> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			// A failed error report shows the spice error; a successful one shows a short
			// thank-you toast.
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(String string) {
			Toast.makeText(MainActivity.this, R.string.thank_you_reporting, Toast.LENGTH_SHORT).show();
		}
	}

	// Cache refresh listeners

	private class TeamsListener implements RequestListener<Teams> {
		/**
		 * Failures of each cache request show the spice error; the success bodies here and in the
		 * listeners below do nothing.
		 */
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Teams teams) {
		}
	}

	private class TournamentsListener implements RequestListener<Tournaments> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Tournaments tournaments) {
		}
	}

	private class SourcesListener implements RequestListener<Sources> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Sources sources) {

		}
	}

	private class FeedsListener implements RequestListener<Feeds> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Feeds feeds) {

		}
	}

	private class LanguagesListener implements RequestListener<Languages> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Languages languages) {

		}
	}

	private class CountriesListener implements RequestListener<Countries> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Countries countries) {

		}
	}

	// News listeners

	private class PopularFollowListener implements RequestListener<Integer> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Integer integer) {
			// The result -1 shows the unknown-server-error toast, a positive count reloads the
			// popular page, and 0 or other negatives do nothing. Example: 5 reloads the page, 0
			// leaves it as it is.
			if (integer == -1) { // Unknown server error
				Toast.makeText(MainActivity.this, R.string.unknown_server_error, Toast.LENGTH_SHORT).show();
			} else if (integer > 0) {
				pagerAdapter.getPopularFragment().reloadNews();
			}
		}
	}

	private class TeamFollowListener implements RequestListener<Integer> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Integer integer) {
			// Same handling as the popular listener, reloading the team page on a positive count.
			if (integer == -1) { // Unknown server error
				Toast.makeText(MainActivity.this, R.string.unknown_server_error, Toast.LENGTH_SHORT).show();
			} else if (integer > 0) {
				pagerAdapter.getTeamFragment().reloadNews();
			}
		}
	}

	private class TournamentFollowListener implements RequestListener<Integer> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Utils.showSpiceError(MainActivity.this, spiceException);
		}

		@Override public void onRequestSuccess(Integer integer) {
			// Same handling as the popular listener, reloading the tournament page on a positive
			// count.
			if (integer == -1) { // Unknown server error
				Toast.makeText(MainActivity.this, R.string.unknown_server_error, Toast.LENGTH_SHORT).show();
			} else if (integer > 0) {
				pagerAdapter.getTournamentFragment().reloadNews();
			}
		}
	}

	// Inner classes

	private class FilterSpinnerListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
		/**
		 * Set by a touch on the spinner; onTouch returns false so the spinner still handles the
		 * touch itself.
		 */
		boolean userTouched = false;

		@Override public boolean onTouch(View view, MotionEvent motionEvent) {
			userTouched = true;
			return false;
		}

		@Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Only a selection that follows a touch is saved, reported and applied, so
			// setSelection calls from restoreFilterSelection pass through without effect; the flag
			// is cleared after one handled selection.
			if (userTouched) {
				saveFilterSelection();

				reportFilterTap();

				NewsType newsType = filterAdapter.getNewsType();
				if (newsType == NewsType.TEAM) {
					pagerAdapter.getTeamFragment().reloadNews();
				} else if (newsType == NewsType.TOURNAMENT) {
					pagerAdapter.getTournamentFragment().reloadNews();
				}
				userTouched = false;
			}
		}

		@Override public void onNothingSelected(AdapterView<?> adapterView) { }
	}

	/**
	 * The order of the addTab calls fixes each page's position, which the tab index constants and
	 * NewsType values rely on. It reads the activity's fragment fields, so it must be built after
	 * onCreate has set them, and its getItem also serves the activity as a direct lookup of each
	 * page's fragment.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public TabPagerAdapter(FragmentManager fm, Resources resources) {
			super(fm);

			addTab(popularFragment, resources.getString(R.string.popular_tab));
			addTab(tournamentFragment, resources.getString(R.string.tournament_tab));
			addTab(teamFragment, resources.getString(R.string.team_tab));
		}

		public void addTab(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override public int getCount() {
			return fragments.size();
		}

		@Override public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		public PopularFragment getPopularFragment() {
			// The cast holds only while POPULAR_TAB_INDEX points at the popular page; a mismatched
			// index throws ClassCastException here and in the two getters below.
			return (PopularFragment) getItem(POPULAR_TAB_INDEX);
		}

		public TeamFragment getTeamFragment() {
			return (TeamFragment) getItem(TEAM_TAB_INDEX);
		}

		public TournamentFragment getTournamentFragment() {
			return (TournamentFragment) getItem(TOURNAMENT_TAB_INDEX);
		}
	}
}
