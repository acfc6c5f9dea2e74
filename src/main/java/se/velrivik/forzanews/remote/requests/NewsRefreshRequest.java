/*
 * Refreshes every feed for one news type. It gathers the followed teams or tournaments and the
 * selected languages, and builds one feed URL per combination. It runs a NewsFeedRequest for each
 * URL through the shared SpiceManager and waits for all of them on a latch. The result is the
 * total number of items the feeds returned, or -1 when any feed failed, timed out or could not be
 * started. For popular news it also records which ids appeared during the refresh. The success
 * flag is shared by all callbacks and is only ever set to false.
 */
package se.velrivik.forzanews.remote.requests;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import se.velrivik.forzanews.language.LanguageSelectedHolder;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.misc.Utils;
import se.velrivik.forzanews.model.NewsFeed;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;

public class NewsRefreshRequest extends com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest<Integer>
{
	private Application application;
	private SpiceManager spiceManager;
	private boolean success;
	private NewsType newsType;


	public NewsRefreshRequest(Application application, SpiceManager spiceManager, NewsType newsType)
	{
		super(Integer.class);
		this.application = application;
		this.spiceManager = spiceManager;
		this.success = true;
		this.newsType = newsType;
	}

	/**
	 * Languages form the outer loop. POPULAR gives one URL per language. TEAM and TOURNAMENT give
	 * one per entity per language, so 2 teams and 3 languages make 6 URLs. No selected languages,
	 * or no followed entities for TEAM or TOURNAMENT, gives an empty list.
	 */
	private List<String> buildUrls(List<String> entityIds, List<String> followedLanguageIds) {
		List<String> urls = new ArrayList<String>();
		String baseUri = getUri();
		for (String languageId : followedLanguageIds) {
			if (NewsType.POPULAR == newsType) {
				urls.add(String.format(Locale.US, baseUri, languageId));
			} else {
				for (String entityId : entityIds) {
					urls.add(String.format(Locale.US, baseUri, entityId, languageId));
				}
			}
		}
		return urls;
	}

	private List<String> getFollowedLanguageIds()
	{
		List<String> followedIds = new ArrayList<>();
		List<LanguageSelectedHolder> selectedLanguages = NewsRepository.getLanguageSelections(application, false);
		for (LanguageSelectedHolder language : selectedLanguages)
		{
			if (language.getSelected())
			{
				followedIds.add(String.valueOf(language.getLanguage().getLanguageId()));
			}
		}
		return followedIds;
	}

	/**
	 * POPULAR has no entities; its URLs depend only on the language.
	 */
	private List<String> getEntityIds()
	{
		List<String> entityIds = new ArrayList<>();
		switch (newsType) {
			case POPULAR:
				break;
			case TEAM:
				List<Team> followedTeams = NewsRepository.getFollowedTeams();
				for (Team team : followedTeams)
				{
					entityIds.add(String.valueOf(team.getTeamId()));
				}
				break;
			case TOURNAMENT:
				List<Tournament> followedTournaments = NewsRepository.getFollowedTournaments();
				for (Tournament tournament : followedTournaments) {
					entityIds.add(String.valueOf(tournament.getTournamentId()));
				}
				break;
			default:
				break;
		}
		return entityIds;
	}

	@Override
	public Integer loadDataFromNetwork() throws InterruptedException
	{
		return fetchNewNewsCount();
	}

	public Integer fetchNewNewsCount() throws InterruptedException
	{
		final AtomicInteger count = new AtomicInteger(0);
		List<Long> existingNewsIds = new ArrayList<>();
		//get existing popular news before insert, so that we can check which new ones arrive
		if (NewsType.POPULAR == newsType) {
			existingNewsIds = NewsRepository.getPopularNewsIds(application);
		}

		final List<Long> finalExistingNewsIds = existingNewsIds;

		List<String> entityIds = getEntityIds();
		List<String> followedLanguageIds = getFollowedLanguageIds();

		List<String> urls = buildUrls(entityIds, followedLanguageIds);

		// One count per URL. With no URLs the latch starts at zero and await returns at once, so
		// the result is 0.
		final CountDownLatch countDownLatch = new CountDownLatch(urls.size());

		for (final String url : urls) {
			// When spiceManager.isStarted() is false, the URL counts as failed. The latch is still counted
			// down so await is not held for it.
			if (spiceManager.isStarted())
			{
				// The URL is also the cache key, and ALWAYS_EXPIRED treats any cached copy as
				// stale, so each feed is fetched again.
				spiceManager.execute(new NewsFeedRequest(url, newsType), url, DurationInMillis.ALWAYS_EXPIRED, new com.octo.android.robospice.request.listener.RequestListener<NewsFeed>()
				{
					@Override public void onRequestFailure(SpiceException e)
					{
						ForzaLogger.logException("News request failure", e);
						success = false;
						countDownLatch.countDown();
					}

					@Override public void onRequestSuccess(NewsFeed newsFeed)
					{
						// Adds the number of items this feed returned; a null feed or missing item
						// list adds 0.
						count.addAndGet(newsFeed != null && newsFeed.getFeed() != null ? Utils.sizeOf(newsFeed.getFeed()) : 0);
						countDownLatch.countDown();
					}
				});
			} else {
				success = false;
				countDownLatch.countDown();
			}
		}

		// Waits at most 40 s. Results still pending after that are not added to count, and the
		// refresh counts as failed.
		if (!countDownLatch.await(40, TimeUnit.SECONDS)) {
			success = false;
		}
		// Runs only after a fully successful refresh and when isFirstNewsRequest() is false. It
		// marks old news as read and then calls markFirstNewsRequest.
		if (success && !AppSettings.getInstance(application).isFirstNewsRequest())
		{
			NewsRepository.markOldNewsAsRead(application);
			AppSettings.getInstance(application).markFirstNewsRequest();
		}
		// Runs whether or not the refresh succeeded. Ids present now but not in the earlier
		// snapshot are saved as the new popular news.
		if (NewsType.POPULAR == newsType) {
			List<NewsItem> updatedNewsItems = NewsRepository.getPopularNews(application);
			List<Long> updatedPopularNewsIds = new LinkedList<Long>();
			for (NewsItem newsItem : updatedNewsItems)
			{
				if (!finalExistingNewsIds.contains(newsItem.getNewsId()))
				{
					updatedPopularNewsIds.add(newsItem.getNewsId());
				}
			}
			NewsRepository.saveNewPopularNews(updatedPopularNewsIds);
		}

		// Example: three feeds returning 5, 0 and 2 items give 7; if any one failed, the caller
		// gets -1.
		return success ? count.get() : -1;
	}

	/**
	 * Returns the URI pattern for the news type; an unlisted type falls back to the popular
	 * pattern.
	 */
	public String getUri()
	{
		String baseUri;
		switch(newsType)
		{
			case POPULAR:
				baseUri = NewsFeedRequest.getPopularNewsUri();
				break;
			case TEAM:
				baseUri = NewsFeedRequest.getTeamNewsUri();
				break;
			case TOURNAMENT:
				baseUri = NewsFeedRequest.getTournamentNewsUri();
				break;
			default:
				baseUri = NewsFeedRequest.getPopularNewsUri();
				break;
		}
		return baseUri;
	}
}
