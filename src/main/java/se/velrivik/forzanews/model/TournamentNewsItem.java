/*
 * Same field-by-field copy as the team variant, but mapped to the TournamentNewsItems table. It
 * still copies the team id, crest and team name, since the source NewsItem carries them.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Table;

@Table(name = "TournamentNewsItems", id = "_id")
public class TournamentNewsItem extends NewsItem {

    public TournamentNewsItem(NewsItem newsItem) {
        // These getter and setter pairs must cover every NewsItem field; any field left out keeps
        // its default value in the copy.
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

    public TournamentNewsItem() {
        super();
    }

}
