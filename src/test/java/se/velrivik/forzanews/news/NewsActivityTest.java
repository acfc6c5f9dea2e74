/*
 * Checks the article screen as MainActivity opens it from the team tab. open starts MainActivity
 * following Arsenal and Malmö FF and clicks a row. It builds NewsActivity from the intent
 * MainActivity started, then waits for the toolbar title. The tests walk entries with the toolbar
 * menu and check read flags and the open report sent to the server. They also use the report
 * button for both a report and a source block.
 */
package se.velrivik.forzanews.news;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.NewsTabsTest;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.settings.BlockedSourcesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article screen as MainActivity opens it from the team tab (Arsenal and Malmö FF followed)
 * when no browser offers Custom Tabs, against the API stand-in.
 */
@Config(qualifiers = "h2000dp")
public class NewsActivityTest extends AppTestCase {
	/**
	 * Toolbar titles of the team tab's first and second rows.
	 */
	private static final String ARSENAL_WIN = "Arsenal come from behind to beat Chelsea", MALMO_WIN = "Malmö FF vände och vann derbyt mot Hammarby";

	/**
	 * Returns only after the article's toolbar shows `title`, so callers see a loaded entry.
	 */
	private ActivityController<NewsActivity> open(int row, String title) {
		ActivityController<MainActivity> main = NewsTabsTest.start(app, "sv", "en");
		NewsTabsTest.teamTab(main, 101L, 201L).getChildAt(row).performClick();
		// Robolectric records the started intent but does not launch it, so the article activity
		// is built from that intent here.
		ActivityController<NewsActivity> article = Robolectric.buildActivity(NewsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		idleUntil(() -> title.equals(toolbar(article.get()).getTitle()));
		return article;
	}

	private static Toolbar toolbar(NewsActivity article) {
		return (Toolbar) article.findViewById(R.id.toolbar);
	}


	@Test public void nextAndPreviousWalkTheTabsEntriesWhichAreReadAfterwards() {
		NewsActivity article = open(0, ARSENAL_WIN).get();
		Menu menu = toolbar(article).getMenu();
		// The first entry has no previous one.
		assertFalse(menu.findItem(R.id.previous).isVisible());
		menu.performIdentifierAction(R.id.action_next, 0);
		idleUntil(() -> MALMO_WIN.equals(toolbar(article).getTitle()));
		// With no Custom Tabs available, the article loads in the screen's own WebView.
		assertEquals("https://news.example.org/sv/entries/1001", shadowOf((WebView) article.findViewById(R.id.news_web_view)).getLastLoadedUrl());
		menu.performIdentifierAction(R.id.previous, 0);
		idleUntil(() -> ARSENAL_WIN.equals(toolbar(article).getTitle()));
		// Both entries visited are now marked read.
		assertTrue(NewsRepository.getNewsItem(1015L, false, NewsType.TEAM).isRead());
		assertTrue(NewsRepository.getNewsItem(1001L, false, NewsType.TEAM).isRead());
		// Leaving an article first read here reports how long it was open.
		idleUntil(() -> requests("POST /feed/opens.json\nentry_id=1001&source=team&time_spent=") == 1);
		// The report lists the followed teams as well, 201 first.
		assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("POST /feed/opens.json\nentry_id=1001&") && r.endsWith("&favorite_teams[]=201&favorite_teams[]=101")));
	}

	@Test public void theReportButtonReportsTheArticleAndBlocksItsSource() {
		// Tapped while the first article is still loading, it offers nothing yet.
		List<Runnable> loads = new ArrayList<>();
		// Queued tasks are collected but never run, so the article's load cannot finish. The
		// finally block puts back the default executor for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		try {
			// Builds the article screen directly from the extras MainActivity would pass: one
			// entry id and the news type.
			tap(Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("NewsIdList", new Long[] { 1001L })
					.putExtra("NewsType", NewsType.TEAM)).setup().get().findViewById(R.id.fab_report));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// No dialog means the button offered nothing.
		assertNull(ShadowDialog.getLatestDialog());

		NewsActivity article = open(1, MALMO_WIN).get();
		tap(article.findViewById(R.id.fab_report));
		// A wrong-team report, named after the team the entry belongs to.
		NewsTabsTest.choose("Not about Malmö FF");
		idleUntil(() -> ShadowToast.showedToast("Thank you for reporting!"));
		// Exactly one report request carries that type.
		assertEquals(1, requests("POST /entries/1001/reports\nreport[type]=wrong_team"));
		tap(article.findViewById(R.id.fab_report));
		NewsTabsTest.choose("Block Aftonbladet");
		// Blocking runs in the background, so the test waits for the stored count.
		idleUntil(() -> NewsRepository.countBlockedSources() == 1);
		RecyclerView blocked = (RecyclerView) Robolectric.setupActivity(BlockedSourcesActivity.class).findViewById(R.id.recycler_view);
		// The list fills in after setup, so the test waits for its row.
		idleUntil(() -> blocked.getChildCount() == 1);
		assertEquals("Aftonbladet", ((TextView) blocked.getChildAt(0).findViewById(R.id.team_name)).getText().toString());
	}
}
