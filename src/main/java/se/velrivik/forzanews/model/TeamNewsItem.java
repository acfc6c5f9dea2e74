/*
 * News item kept in its own TeamNewsItems table. The copy constructor clones another NewsItem
 * field by field through its setters, so the copy, not the original, is what belongs to this
 * table.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Table;

@Table(name = "TeamNewsItems", id = "_id")
public class TeamNewsItem extends NewsItem {

    public TeamNewsItem(NewsItem newsItem) {
        // Each field added to NewsItem needs a matching line here, or the copy silently keeps its
        // default value.
        setNewsId(newsItem.getNewsId());
        setTitle(newsItem.getTitle());
        setUrl(newsItem.getUrl());
        setPublished(newsItem.getPublished());
        setFeedId(newsItem.getFeedId());
        setCreatedAt(newsItem.getCreatedAt());
        setTeamId(newsItem.getTeamId());
        setCreatedAtMs(newsItem.getCreatedAtMs());
        setRead(newsItem.isRead());
        setLanguageId(newsItem.getLanguageId());
        setSourceName(newsItem.getSourceName());
        setCrestUrl(newsItem.getCrestUrl());
        setTeamName(newsItem.getTeamName());
        setScore(newsItem.getScore());
    }

    public TeamNewsItem() {
        super();
    }
}
