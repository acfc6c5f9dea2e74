/*
 * Reports that a feed entry was opened by posting the entry id, its source, the time spent and the
 * ids of the user's followed teams to the feed opens endpoint. The entry data is captured in an
 * OpenPayload when the request is constructed. The followed teams are read from NewsRepository
 * only when sendOpen runs, so they reflect the state at send time rather than at construction.
 */
package se.velrivik.forzanews.remote.requests;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;
import java.util.List;

import se.velrivik.forzanews.misc.AppConstants;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Team;

public class FeedOpenRequest extends GoogleHttpClientSpiceRequest {

    private OpenPayload payload;

    public FeedOpenRequest(Long entryId, String type, long timeOpen, long timeSince) {
        super(Void.class);
        payload = new OpenPayload(entryId, type, timeOpen, timeSince);
    }

    private String buildUrl() {
        return AppConstants.getApiBaseUrl() + "feed/opens.json";
    }

    /**
     * Copies each followed team's id, in list order, into a primitive array; an empty followed
     * list yields an empty array, which adds no favorite_teams entries to the body.
     */
    private long[] getFollowedTeamIds() {
        List<Team> followedTeams = NewsRepository.getFollowedTeams();
        long[] ids = new long[followedTeams.size()];

        for (int i = 0; i < followedTeams.size(); i++) {
            Team t = followedTeams.get(i);
            ids[i] = t.getTeamId();
        }
        return ids;
    }

    @Override
    public Object loadDataFromNetwork() throws IOException {
        return sendOpen();
    }

    public Void sendOpen() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();

        // Overwrites the empty array set by the OpenPayload constructor; this has to happen before
        // toString builds the body.
        payload.setFollowedTeams(getFollowedTeamIds());

        ByteArrayContent stringContent = ByteArrayContent.fromString(null, payload.toString());
        GenericUrl url = new GenericUrl(buildUrl());
        requestFactory.buildPostRequest(url, stringContent).execute();
        return null;
    }

    private class OpenPayload {

        long entryId;
        String source;
        long timeOpen;
        long timeSince;
        long[] favoriteTeams;

        public OpenPayload(long entryId, String type, long timeOpen, long timeSince) {
            this.entryId = entryId;
            this.source = type;
            this.timeOpen = timeOpen;
            this.timeSince = timeSince;

            // Starts as an empty array rather than null, so toString can loop safely even if
            // setFollowedTeams is never called.
            favoriteTeams = new long[0];
        }

        public void setFollowedTeams(long[] ids) {
            this.favoriteTeams = ids;
        }

        // Form-encoded body; timeSince is not part of it.
        @Override
        public String toString() {
            // Example: entry 12, source "team", timeOpen 3000 and followed teams 4 and 9 give
            // "entry_id=12&source=team&time_spent=3000&favorite_teams[]=4&favorite_teams[]=9".
            StringBuilder sb = new StringBuilder();

            sb.append("entry_id=").append(entryId);
            sb.append("&source=").append(source);
            sb.append("&time_spent=").append(timeOpen);

            for (long id : favoriteTeams) {
                sb.append("&favorite_teams[]=").append(id);
            }
            return sb.toString();
        }
    }
}
