package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.d;
import com.google.api.client.http.l;
import com.google.api.client.http.m;
import com.google.api.client.http.o;
import com.octo.android.robospice.request.a.a_2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Teams;

/**
 * Fetches teams.json, hands the result to NewsRepository, then returns it.
 */
public class TeamsRequest extends a_2 {

    public TeamsRequest() {
        super(Teams.class);
    }

    public static String getUri() {
        return AppConstants.getApiBaseUrl() + "teams.json";
    }

    @Override
    public Object a() throws IOException {
        return fetchTeams();
    }

    public Teams fetchTeams() throws IOException {
        String url = getUri();

        // Only ask for changes since the last stored fetch
        ModifiedSince modSince = NewsRepository.getModifiedSince(url);
        if (modSince != null) {
            // Appends the stored date in the pattern yyyy-MM-ddTHH:mm:ss followed by a literal Z.
            // Without a stored date, the query is left off.
            url += "?modified_since=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).format(new Date(modSince.getDate()));
        }

        m requestFactory = getHttpRequestFactory();
        d genericUrl = new d(url);
        l request = requestFactory.a(genericUrl);
        request.e().a("application/json");
        request.a(new com.google.api.client.json.a.a_2().a());
        o response = request.i();
        Teams result = response.a(getResultType());

        // A null result is passed as an empty list, so storePublishedModels never receives a null
        // list from here.
        NewsRepository.storePublishedModels(result == null ? new ArrayList<Team>() : result.getTeams(), response.e().b().c() + response.e().b().f());

        return result;
    }
}
