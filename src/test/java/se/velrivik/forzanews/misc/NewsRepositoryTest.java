/*
 * Checks NewsRepository's queries over news MainActivity fetched from the test API server. The
 * first test stores news in Swedish and English, then narrows the chosen languages, blocks a
 * source and flips read flags. It then checks each query's ids in order, so sort order is tested
 * as well. The second test refetches a feed after deleting its ModifiedSince records, and checks
 * that a stored read flag survives.
 */
package se.velrivik.forzanews.misc;

import com.activeandroid.query.Delete;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import se.velrivik.forzanews.AppTestCase;
import se.velrivik.forzanews.MainActivity;
import se.velrivik.forzanews.NewsTabsTest;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.NewsItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * NewsRepository's rules over the news MainActivity stored from the API stand-in.
 */
public class NewsRepositoryTest extends AppTestCase {

	@Test public void storedNewsFollowsTheChosenLanguagesAndLeavesOutBlockedSources() {
		// Chooses Swedish and English, so news in both languages gets stored.
		ActivityController<MainActivity> main = NewsTabsTest.start(app, "sv", "en");
		NewsTabsTest.followTournaments(20L); // Premier League
		NewsTabsTest.teamTab(main, 101L, 201L);
		// Twelve tournament entries show that every feed has been stored.
		idleUntil(() -> NewsRepository.getTournamentNews(app, false, 0).size() == 12);

		// The queries filter by the chosen languages at read time, so narrowing them needs no
		// refetch.
		AppSettings.getInstance(app).setLanguageCodes(Collections.singleton("en"));
		assertEquals(Arrays.asList(1015L, 1017L, 1025L, 1020L), ids(NewsRepository.getPopularNews(app)));
		assertEquals(Arrays.asList(1015L, 1021L, 1026L), ids(NewsRepository.getTeamNews(app, false, 0)));
		// Returns the blocked source's id, 4. After that, entry 1026 drops out of the team news.
		assertEquals(4L, (long) NewsRepository.blockSourceForNews(1026L, NewsType.TEAM)); // The Guardian
		assertEquals(Arrays.asList(1015L, 1021L), ids(NewsRepository.getTeamNews(app, false, 0)));
		assertEquals(Arrays.asList(1015L, 1017L, 1019L, 1021L, 1023L, 1027L), ids(NewsRepository.getTournamentNews(app, false, 0)));
		NewsRepository.setNewsRead(new Long[] { 1015L }, true);
		// The true argument asks for unread news only. 1015 was just marked read.
		assertEquals(Arrays.asList(1021L), ids(NewsRepository.getTeamNews(app, true, 0)));
		// Stored unread as 0 rather than NULL, a Malmö FF entry of the blocked source stays out of Arsenal's unread news.
		NewsRepository.setNewsRead(new Long[] { 1026L, 1016L }, false);
		// The last argument limits the result to one team, Arsenal (201). Zero, as above, means no
		// such limit.
		assertEquals(Arrays.asList(1021L), ids(NewsRepository.getTeamNews(app, true, 201L)));
		assertEquals(Arrays.asList(1017L, 1019L, 1021L, 1023L, 1027L), ids(NewsRepository.getTournamentNews(app, true, 20L)));

		// The first refresh marks what is over a day old read, in its own table.
		NewsRepository.markOldNewsAsRead(app);
		// 1023 and 1027 are now read, being more than a day old, so they leave the unread
		// tournament list.
		assertEquals(Arrays.asList(1017L, 1019L, 1021L), ids(NewsRepository.getTournamentNews(app, true, 0)));
	}

	@Test public void anEntryStoredAgainKeepsItsReadFlag() {
		ActivityController<MainActivity> main = NewsTabsTest.start(app, "en");
		NewsTabsTest.teamTab(main, 201L);
		NewsRepository.setNewsRead(new Long[] { 1015L }, true);
		new Delete().from(ModifiedSince.class).execute(); // the next load fetches every entry again
		// Runs the same load the team tab uses, which now fetches every entry again.
		main.get().loadNewsOfType(NewsType.TEAM);
		// The feed's ModifiedSince record returns once the answer is stored.
		idleUntil(() -> NewsRepository.getModifiedSince(server.getBaseUrl() + "teams/201/feed.json?language=2") != null);
		assertTrue(NewsRepository.getNewsItem(1015L, false, NewsType.TEAM).isRead());
		assertFalse(NewsRepository.getNewsItem(1021L, false, NewsType.TEAM).isRead());
	}

	/**
	 * Keeps the repository's order, so the assertions also check sorting.
	 */
	private static List<Long> ids(List<NewsItem> news) {
		return news.stream().map(NewsItem::getNewsId).collect(Collectors.toList());
	}
}
