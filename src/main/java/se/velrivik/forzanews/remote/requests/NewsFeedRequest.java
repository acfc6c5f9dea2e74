/*
 * Loads one news feed URL as JSON, with its team, tournament or language ids already filled in. It
 * converts each item's createdAt text to milliseconds and stores the items in NewsRepository under
 * that URL and the request's news type. The modified-since time looked up for the URL makes the
 * request incremental. NewsRefreshRequest fills the URI patterns defined here and runs one request
 * per resulting URL.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.NewsFeed;
import se.velrivik.forzanews.model.NewsItem;

public class NewsFeedRequest extends com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest<NewsFeed>
{
	/**
	 * The unmodified feed URL. It is the key for both the modified-since lookup and storage, so
	 * the appended parameter never enters the key.
	 */
	private String uri;
	private final NewsType newsType;

	public NewsFeedRequest(String uri, NewsType newsType)
	{
		super(NewsFeed.class);
		this.uri = uri;
		this.newsType = newsType;

	}

	/**
	 * An unparsable timestamp becomes the current time, so the item sorts as newest. The Z marks
	 * UTC, so the time is read in UTC.
	 */
	private long parseTime(String timeString)
	{
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		long creationTimeMillis;
		try
		{
			date = formatter.parse(timeString);
			creationTimeMillis = date.getTime();
		} catch (ParseException e)
		{
			e.printStackTrace();
			creationTimeMillis = System.currentTimeMillis();
		}
		return creationTimeMillis;
	}

	/**
	 * A pattern with one placeholder, the language id.
	 */
	public static String getPopularNewsUri()
	{
		return AppConstants.getApiBaseUrl() + "feed.json?type=popular&language=%s";
	}

	/**
	 * Placeholders in order: the team id, then the language id.
	 */
	public static String getTeamNewsUri()
	{
		return AppConstants.getApiBaseUrl() + "teams/%s/feed.json?language=%s";
	}

	/**
	 * Placeholders in order: the tournament id, then the language id.
	 */
	public static String getTournamentNewsUri()
	{
		return AppConstants.getApiBaseUrl() + "tournaments/%s/feed.json?language=%s";
	}

	@Override
	public NewsFeed loadDataFromNetwork() throws IOException
	{
		return loadNewsFeed();
	}

	public NewsFeed loadNewsFeed() throws IOException
	{
		ModifiedSince modifiedSince = NewsRepository.getModifiedSince(uri);
		String url = uri;
		if (modifiedSince != null)
		{
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// feed uris already carry a query string
			url += (uri.contains("?") ? "&modified_since=" : "?modified_since=") + formatter.format(new Date(modifiedSince.getDate()));
		}
		HttpRequest request = getHttpRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(url));
		request.getHeaders().setAccept("application/json");
		request.setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
		HttpResponse httpResponse = request.execute();
		NewsFeed result = httpResponse.parseAs(getResultType());
		// A null result or a missing feed stores an empty list; the null result itself is still
		// returned.
		List<NewsItem> newsItems = result != null && result.getFeed() != null ? result.getFeed() : new ArrayList<>();
		for (NewsItem item : newsItems)
			{
			// Each item gets its millisecond time before storage, so stored items carry a sortable
			// createdAtMs.
			long creationTimeMillis = parseTime(item.getCreatedAt());
			item.setCreatedAtMs(creationTimeMillis);
		}
		NewsRepository.storeNewsItems(uri, newsItems, newsType);
		return result;
	}
}
