/*
 * Fetches the tournament list as JSON and stores it through NewsRepository. When an earlier fetch
 * was recorded, it requests only changes since then. fetchTournaments adds the modified_since
 * parameter, runs a GET with a Gson parser and parses the reply into Tournaments. It then gives
 * the tournaments and an endpoint key to storePublishedModels and returns the parsed object.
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
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.model.Tournaments;

public class TournamentsRequest extends GoogleHttpClientSpiceRequest {

    public TournamentsRequest() {
        super(Tournaments.class);
    }

    public static String getUri() {
        return AppConstants.getApiBaseUrl() + "tournaments.json";
    }

    @Override
    public Object loadDataFromNetwork() throws IOException {
        return fetchTournaments();
    }

    public Tournaments fetchTournaments() throws IOException {
        String url = getUri();

        // Only ask for changes since the last stored fetch
        ModifiedSince modSince = NewsRepository.getModifiedSince(url);
        if (modSince != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored time, in milliseconds, is written as a UTC timestamp ending in a literal
            // Z, e.g. 0 gives "1970-01-01T00:00:00Z"; with no record, the query is left off and
            // the full list is requested.
            url += "?modified_since=" + formatter.format(new Date(modSince.getDate()));
        }

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        GenericUrl genericUrl = new GenericUrl(url);
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);
        request.getHeaders().setAccept("application/json");
        // Without this parser, parseAs below could not map the JSON body into the Tournaments
        // result type passed to the constructor.
        request.setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
        HttpResponse response = request.execute();
        Tournaments result = (Tournaments) response.parseAs(getResultType());

        // The key combines the executed request's authority and raw path, dropping the
        // modified_since query. When parsing yields null, an empty tournament list is stored and
        // null is returned.
        NewsRepository.storePublishedModels(result == null ? new ArrayList<Tournament>() : result.getTournaments(), response.getRequest().getUrl().buildAuthority() + response.getRequest().getUrl().getRawPath());

        return result;
    }
}
