/*
 * JSON wrapper whose feed key is mapped into a list of NewsItem.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class NewsFeed {
    @Key
    private List<NewsItem> feed;

    public List<NewsItem> getFeed() {
        return feed;
    }
}
