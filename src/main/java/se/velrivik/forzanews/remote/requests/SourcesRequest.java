/*
 * Fetches the list of news sources as JSON and stores it locally through NewsRepository. When a
 * fetch has been recorded before, it asks the server only for changes since then. fetchSources
 * reads the stored ModifiedSince for the endpoint, appends it as a UTC timestamp and parses the
 * reply into Sources. It then hands the list and an endpoint key to storePublishedModels.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.model.Sources;

public class SourcesRequest extends GoogleHttpClientSpiceRequest {

    public SourcesRequest() {
        super(Sources.class);
    }

    public static String getUri() {
        return AppConstants.getApiBaseUrl() + "sources.json";
    }

    @Override
    public Object loadDataFromNetwork() throws IOException {
        return fetchSources();
    }

    public Sources fetchSources() throws IOException {
        String url = getUri();

        // Only ask for changes since the last stored fetch
        ModifiedSince modSince = NewsRepository.getModifiedSince(url);
        if (modSince != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored millisecond value is rendered in UTC with a literal Z; for example, 0
            // becomes "1970-01-01T00:00:00Z". With no stored record, the plain URL fetches
            // everything.
            url += "?modified_since=" + formatter.format(new Date(modSince.getDate()));
        }

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        GenericUrl genericUrl = new GenericUrl(url);
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);
        request.getHeaders().setAccept("application/json");
        // A Gson parser is attached so parseAs can turn the JSON body into the result type passed
        // to the constructor.
        request.setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
        HttpResponse response = request.execute();
        Sources result = (Sources) response.parseAs(getResultType());

        // The storage key is the request URL's authority plus its raw path, which leaves out the
        // modified_since query. A null parse result stores an empty list, while the method still
        // returns null.
        NewsRepository.storePublishedModels(result == null ? new ArrayList<Source>() : result.getSources(), response.getRequest().getUrl().buildAuthority() + response.getRequest().getUrl().getRawPath());

        return result;
    }
}
