/*
 * Copy of a NewsItem kept in its own PopularNewsItems table with the same inherited columns. The
 * copy constructor goes through setters field by field, including the fields that are not stored.
 * It leaves the ORM row id unset, so saving a copy adds or replaces a row by NewsId rather than
 * reusing the source's row.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Table;

@Table(name = "PopularNewsItems", id = "_id")
public class PopularNewsItem extends NewsItem {

    public PopularNewsItem() {
    }

    public PopularNewsItem(NewsItem newsItem) {
        setNewsId(newsItem.getNewsId());
        setTitle(newsItem.getTitle());
        setUrl(newsItem.getUrl());
        setPublished(newsItem.getPublished());
        setFeedId(newsItem.getFeedId());
        setCreatedAt(newsItem.getCreatedAt());
        setTeamId(newsItem.getTeamId());
        setCreatedAtMs(newsItem.getCreatedAtMs());
        // isRead turns a null flag into false, so the copy's read is never null.
        setRead(newsItem.isRead());
        setLanguageId(newsItem.getLanguageId());
        setSourceName(newsItem.getSourceName());
        setCrestUrl(newsItem.getCrestUrl());
        setTeamName(newsItem.getTeamName());
        setScore(newsItem.getScore());
    }
}
