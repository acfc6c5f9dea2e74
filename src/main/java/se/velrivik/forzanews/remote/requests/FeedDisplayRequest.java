/*
 * Reports a batch of feed entries that were shown to the user by posting their ids and the feed
 * kind as a form-style body to the feed displays endpoint. The constructor builds the whole body
 * once. loadDataFromNetwork then runs sendDisplay, which either posts that body or makes no
 * network call at all when no body was built.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsType;

public class FeedDisplayRequest extends GoogleHttpClientSpiceRequest {

    /**
     * Prebuilt request body, or null when there is nothing to report; sendDisplay treats null as
     * "skip".
     */
    private final String query;

    public FeedDisplayRequest(NewsType type, Long[] entryIds) {
        super(Void.class);

        String source = null;
        // Only TEAM, TOURNAMENT and POPULAR map to a source parameter; any other type leaves
        // source null, so no body is built.
        switch (type) {
            case TEAM:
                source = "&source=team";
                break;
            case TOURNAMENT:
                source = "&source=tournament";
                break;
            case POPULAR:
                source = "&source=popular";
                break;
        }

        // Nothing to report for other types or without entries
        if (source == null || entryIds == null || entryIds.length == 0) {
            query = null;
            return;
        }

        StringBuilder sb = new StringBuilder(source);

        // Example: TEAM with ids {5, 7} gives "&source=team&entry_ids[]=5&entry_ids[]=7", keeping
        // the leading ampersand from the source string.
        for (Long entryId : entryIds) {
            sb.append("&").append("entry_ids[]=").append(entryId);
        }
        query = sb.toString();
    }

    private static String buildUrl() {
        return AppConstants.getApiBaseUrl() + "feed/displays.json";
    }

    @Override
    public Object loadDataFromNetwork() throws IOException {
        return sendDisplay();
    }

    public Void sendDisplay() throws IOException {
        // Returns before any HTTP call, so the request still completes with a null result.
        if (query == null) {
            return null;
        }

        HttpRequestFactory requestFactory = getHttpRequestFactory();

        ByteArrayContent stringContent = ByteArrayContent.fromString(null, query);

        GenericUrl url = new GenericUrl(buildUrl());
        requestFactory.buildPostRequest(url, stringContent).execute();

        return null;
    }
}
