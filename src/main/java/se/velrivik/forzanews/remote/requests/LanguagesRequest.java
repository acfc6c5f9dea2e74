package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.l;
import com.google.api.client.http.o;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Languages;
import se.velrivik.forzanews.model.ModifiedSince;

public class LanguagesRequest extends com.octo.android.robospice.request.a.a_2<Languages>
{

    public LanguagesRequest()
    {
        super(Languages.class);
    }

    public static String getUri()
    {
        return AppConstants.getApiBaseUrl() + "languages.json";
    }

    @Override
    public Languages a() throws IOException
    {
        return loadLanguages();
    }

    public Languages loadLanguages() throws IOException
    {
        // The languages URL has no query string, so modified_since is appended with "?".
        String uri = getUri();
        ModifiedSince modifiedSince = NewsRepository.getModifiedSince(uri);
        if (modifiedSince != null)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            uri += "?modified_since=" + formatter.format(new Date(modifiedSince.getDate()));
        }
        l request = getHttpRequestFactory().a(new com.google.api.client.http.d(uri));
        request.e().a("application/json");
        request.a(new com.google.api.client.json.a.a_2().a());
        o httpResponse = request.i();
        Languages result = httpResponse.a(getResultType());
        // A null result still calls storePublishedModels, with an empty list.
        NewsRepository.storePublishedModels(result == null ? new ArrayList<>() : result.getLanguages(), httpResponse.e().b().c() + httpResponse.e().b().f());

        return result;
    }
}
