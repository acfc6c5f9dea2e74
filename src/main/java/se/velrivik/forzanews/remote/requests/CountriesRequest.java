/*
 * Fetches the country list as JSON. When a modified-since time is stored for the URI, it asks only
 * for changes since then. The parsed countries go to NewsRepository before they are returned.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Countries;
import se.velrivik.forzanews.model.ModifiedSince;

public class CountriesRequest extends com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest<Countries>
{

    public CountriesRequest()
    {
        super(Countries.class);
    }

    public static String getUri()
    {
        return AppConstants.getApiBaseUrl() + "countries.json";
    }

    @Override
    public Countries loadDataFromNetwork() throws IOException
    {
        return loadCountries();
    }

    public Countries loadCountries() throws IOException
    {
        String uri = getUri();
        ModifiedSince modifiedSince = NewsRepository.getModifiedSince(uri);
        if (modifiedSince != null)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The time is formatted in UTC with a literal Z: a stored time of 0 ms would give
            // ?modified_since=1970-01-01T00:00:00Z.
            uri += "?modified_since=" + formatter.format(new Date(modifiedSince.getDate()));
        }
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(uri));
        request.getHeaders().setAccept("application/json");
        // parseAs on the response decodes the body through this Gson parser.
        request.setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
        HttpResponse httpResponse = request.execute();
        Countries result = httpResponse.parseAs(getResultType());
        // A null parse result stores an empty list. The storage key is the response URL's scheme,
        // host and path without the query, so the modified_since parameter never becomes part of
        // it.
        NewsRepository.storePublishedModels(result == null ? new ArrayList<>() : result.getCountries(), httpResponse.getRequest().getUrl().buildAuthority() + httpResponse.getRequest().getUrl().getRawPath());

        return result;
    }
}
