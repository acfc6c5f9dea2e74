/*
 * Checks how MainActivity stores reference data, how it removes week-old news on start, and which
 * error toast it shows for each failing answer. Each test launches the activity against the shared
 * test API server, or against `failing`, a local HttpServer that answers every request with one
 * status. Tests wait on stored rows, ModifiedSince records or request logs through idleUntil,
 * because requests finish in the background. The default time zone is moved ten hours from UTC
 * before each test and put back after it. `failing` is stopped after each test.
 */
package se.velrivik.forzanews;

import android.app.Dialog;
import android.widget.GridView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.Country;
import se.velrivik.forzanews.model.Feed;
import se.velrivik.forzanews.model.Language;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.model.PopularNewsItem;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.TeamNewsItem;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.model.TournamentNewsItem;
import se.velrivik.forzanews.remote.ErrorReportingTypes;
import se.velrivik.forzanews.remote.requests.CountriesRequest;
import se.velrivik.forzanews.remote.requests.FeedsRequest;
import se.velrivik.forzanews.remote.requests.LanguagesRequest;
import se.velrivik.forzanews.remote.requests.SourcesRequest;
import se.velrivik.forzanews.remote.requests.TeamsRequest;
import se.velrivik.forzanews.remote.requests.TournamentsRequest;

import static org.junit.Assert.assertEquals;

/**
 * Reference data as MainActivity refreshes it, the removal of week-old news on start, and the
 * toasts of Utils.showSpiceError, against the news API stand-in (or a server of the test's own
 * for the failures the stand-in does not make up).
 */
public class ReferenceDataTest extends AppTestCase {
	/**
	 * Set only by serveStatus; null otherwise, so restore stops it only in the tests that started
	 * it.
	 */
	private HttpServer failing;
	/**
	 * Read when the instance is built, before farFromUtc runs, so restore puts back the zone the
	 * JVM had.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** A device ten hours behind UTC, in which the API's dates (UTC, marked Z) read otherwise. */
	@Before public void farFromUtc() {
		// Honolulu keeps no daylight saving time, so the offset stays at ten hours all year.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
	}

	@After public void restore() {
		TimeZone.setDefault(zone);
		// A delay of 0 stops the server at once, freeing its port before the next test.
		if (failing != null) failing.stop(0);
	}

	private static int count(Class<? extends Model> table) {
		return new Select().from(table).count();
	}

	/**
	 * True once each of the six lists has a ModifiedSince record, which the tests take to mean
	 * every list was fetched and stored at least once.
	 */
	private static boolean allFetched() {
		return Arrays.asList(TeamsRequest.getUri(), TournamentsRequest.getUri(), SourcesRequest.getUri(), FeedsRequest.getUri(),
				LanguagesRequest.getUri(), CountriesRequest.getUri()).stream().allMatch(uri -> NewsRepository.getModifiedSince(uri) != null);
	}

	/** Waits for the toast; an earlier test's late answers may show others before it. */
	private static void assertToast(String text) {
		// Looks through every toast shown so far rather than only the latest one.
		idleUntil(() -> ShadowToast.showedToast(text));
	}

	/** Points the app at a server that answers every request with the status and no body. */
	private void serveStatus(int status) throws IOException {
		// Port 0 lets the system pick a free port, read back below. Binding to loopback keeps the
		// server local.
		failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			// A length of -1 tells HttpServer to send no body at all.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		failing.start();
		// Must be set before launch() so the app's requests go to this server.
		System.setProperty("forzanews.api.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
	}

	/** Whether the stand-in, after its first requests, was asked for the list's changes only. */
	private boolean askedForChanges(int after, String list) {
		List<String> all = server.getRequests();
		// Requests up to `after` came before the step being checked, so only later ones count. A
		// `modified_since` query means an incremental fetch.
		return all.subList(after, all.size()).stream().anyMatch(r -> r.startsWith("GET /" + list + ".json?modified_since="));
	}

	/** RoboSpice keeps each answer for an hour in files under the cache folder: make them older. */
	private static void ageCache(File file) {
		// listFiles returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) for (File child : children) ageCache(child);
		// Two hours exceeds the one-hour lifetime, so the next request goes to the network instead
		// of the cache. Folders are aged after their contents.
		file.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
	}

	@Test public void refreshStoresTheListsThenOnlyWhatChanged() throws InterruptedException {
		ActivityController<MainActivity> controller = launch();
		// Every list must be stored before its row count is checked.
		idleUntil(ReferenceDataTest::allFetched);
		// onStart and onResume both refresh; RoboSpice may let the second reach the network too.
		settle();
		// These counts are what the server's full answers hold once stored.
		assertEquals(20, count(Team.class));
		assertEquals(4, count(Tournament.class));
		assertEquals("the unpublished source is left out", 6, count(Source.class));
		assertEquals(6, count(Feed.class));
		assertEquals(3, count(Language.class));
		assertEquals(3, count(Country.class));

		// The user comes back after the cached answers expired; the last fetch was 55 minutes ago.
		ageCache(app.getCacheDir());
		// Moves every stored fetch time back by 3,300,000 ms (55 minutes). The modified_since sent
		// next then falls before the team change made 50 minutes ago, and after the other changes.
		new Update(ModifiedSince.class).set("Date = Date - " + TimeUnit.MINUTES.toMillis(55)).execute();
		// Empties four lists, so any rows that reappear must come from the incremental answers.
		// Languages and countries are kept.
		for (Class<? extends Model> list : Arrays.asList(Team.class, Tournament.class, Source.class, Feed.class)) new Delete().from(list).execute();
		// Marks where the log stood before the refresh, for askedForChanges.
		int before = server.getRequests().size();
		controller.pause().resume();

		List<String> lists = Arrays.asList("teams", "tournaments", "sources", "feeds", "languages", "countries");
		// A stored team alone is not enough to wait for: all six incremental requests must also
		// have gone out.
		idleUntil(() -> count(Team.class) > 0 && lists.stream().allMatch(list -> askedForChanges(before, list)));
		List<Team> teams = new Select().from(Team.class).execute();
		assertEquals("only the team changed 50 minutes ago", "Hammarby IF", teams.get(0).getName());
		assertEquals(1, teams.size());
		// Lets any late answers land before the other lists are checked for emptiness.
		settle();
		assertEquals("no tournament, source or feed changed since", 0, count(Tournament.class) + count(Source.class) + count(Feed.class));
	}

	@Test public void startRemovesNewsOlderThanAWeekAndFeedsDoNotBringItBack() throws InterruptedException {
		// `minute` puts each item just on one side of the one-week limit.
		long weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7), minute = TimeUnit.MINUTES.toMillis(1);
		NewsItem[] items = { new TeamNewsItem(), new TeamNewsItem(), new TournamentNewsItem(), new TournamentNewsItem(), new PopularNewsItem(),
				new PopularNewsItem() };
		for (int i = 0; i < items.length; i++) {
			items[i].setNewsId((long) i);
			// Even indices get a time one minute older than a week, odd ones one minute newer.
			// That gives one old and one recent item in each table. Items 0, 2 and 4 should go and
			// 1, 3 and 5 stay.
			items[i].setCreatedAtMs(i % 2 == 0 ? weekAgo - minute : weekAgo + minute);
			items[i].save();
		}
		ActivityController<MainActivity> main = NewsTabsTest.start(app, "sv");
		// KIF Örebro's feed holds an entry 7 days 2 hours old (1041) and one 6 days 21 hours old (1042).
		NewsTabsTest.teamTab(main, 404L);
		// Stored entry 1042 shows the first feed answer has been handled.
		idleUntil(() -> NewsRepository.getNewsItem(1042L, false, NewsType.TEAM) != null);
		int before = server.getRequests().size();
		// Pausing and resuming makes the activity refresh again, this time sending the feed's
		// modified_since.
		main.pause().resume();
		// Language 1 is the one chosen through start(app, "sv").
		idleUntil(() -> server.getRequests().subList(before, server.getRequests().size()).stream()
				.anyMatch(r -> r.startsWith("GET /teams/404/feed.json?language=1&modified_since=")));
		settle();
		// Gathers the ids from all three news tables into one sorted list, so where an entry is
		// stored does not matter.
		List<Long> kept = Arrays.asList(TeamNewsItem.class, TournamentNewsItem.class, PopularNewsItem.class).stream()
				.flatMap(table -> new Select().from(table).<NewsItem>execute().stream()).map(NewsItem::getNewsId).sorted().collect(Collectors.toList());
		// Besides KIF Örebro's, the popular tab holds the four scored Swedish entries.
		assertEquals(Arrays.asList(1L, 3L, 5L, 1001L, 1003L, 1007L, 1010L, 1011L, 1042L), kept);
	}

	@Test public void goneShowsTheOutdatedApiToast() throws IOException {
		// A 410 answer maps to the outdated-API toast.
		serveStatus(410);
		launch();
		assertToast(app.getString(R.string.outdated_api));
	}

	@Test public void serverErrorShowsTheServerErrorToast() throws IOException {
		serveStatus(500);
		launch();
		assertToast(app.getString(R.string.server_error_string));
	}

	@Test public void unknownRouteShowsTheUnknownErrorToast() {
		// An address under which the API has no such paths: the stand-in answers 404 not_found.
		System.setProperty("forzanews.api.url", server.getBaseUrl() + "v0/");
		launch();
		assertToast(app.getString(R.string.unknown_server_error));
	}

	@Config(qualifiers = "de")
	@Test public void customMessageIsShownInTheDeviceLanguage() {
		MainActivity activity = launch().get();
		idleUntil(ReferenceDataTest::allFetched);
		// Sets the chosen languages to German so popular news in German is fetched.
		AppSettings.getInstance(app).setLanguageCodes(Collections.singleton("de"));
		idleUntil(() -> !NewsRepository.getPopularNews(app).isEmpty());
		NewsItem top = NewsRepository.getPopularNews(app).get(0);

		// An app whose report type the API no longer takes: the API answers 422 with its own message.
		ReflectionHelpers.setField(ErrorReportingTypes.BAD_QUALITY, "serverName", "clickbait");
		try {
			activity.showEntryMenu(top, NewsType.POPULAR);
			Dialog sheet = ShadowDialog.getLatestDialog();
			GridView rows = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
			// The test relies on the sheet's third row sending the report whose type was changed
			// above.
			rows.performItemClick(null, 2, 2);
			// The text comes from the API's 422 answer, not from the app's resources.
			assertToast("Diese Art von Meldung ist unbekannt.");
		} finally {
			ReflectionHelpers.setField(ErrorReportingTypes.BAD_QUALITY, "serverName", "bad_quality");
		}
	}
}
