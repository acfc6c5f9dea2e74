/*
 * JSON wrapper whose feeds key is mapped into a list of Feed.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Feeds {
    @Key
    private List<Feed> feeds;

    public List<Feed> getFeeds() {
        return feeds;
    }
}
