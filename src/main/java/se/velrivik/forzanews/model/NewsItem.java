/*
 * News entry parsed from JSON and stored in the NewsItems table. NewsId is unique with REPLACE, so
 * a re-fetched item overwrites its row. published and createdAt come from JSON but are not stored.
 * createdAtMs and read are stored but not parsed. sourceName, crestUrl and teamName are neither
 * and are set only through setters. published() counts a missing flag as published.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

import java.io.Serializable;

@Table(name = "NewsItems", id = "_id")
public class NewsItem extends PublishedModel implements Serializable {

    @Key("score")
    @Column(name = "Score")
    private Double score;

    @Key
    @Column(name = "Title")
    private String title;

    @Column(name = "Url")
    @Key
    private String url;

    /**
     * Boxed so a JSON item without the key stays null, which published() treats as true.
     */
    @Key
    private Boolean published;

    @Column(name = "NewsId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Key("id")
    private Long newsId;

    @Column(name = "FeedId")
    @Key("feed_id")
    private Long feedId;

    /**
     * Set only through setCreatedAtMs; nothing here derives it from createdAt.
     */
    @Column(name = "CreatedAtMs")
    private Long createdAtMs;

    @Column(name = "TeamId")
    @Key("team_id")
    private Long teamId;

    /**
     * Null until setRead is called; isRead maps null to false.
     */
    @Column(name = "read")
    private Boolean read;

    /**
     * Raw created_at text from JSON; it has no column, so items loaded from the table have it
     * null.
     */
    @Key("created_at")
    private String createdAt;

    @Column(name = "LanguageId")
    @Key("language_id")
    private Long languageId;

    private String sourceName;

    private String crestUrl;

    private String teamName;

    /**
     * Placeholder whose fields are all non-null except teamId: ids are -1, strings are empty,
     * flags are false, createdAtMs is 0 and score is 0.0.
     */
    public static NewsItem createDummy() {
        NewsItem dummy = new NewsItem();
        dummy.newsId = -1L;
        dummy.title = "";
        dummy.url = "";
        dummy.published = false;
        dummy.feedId = -1L;
        dummy.createdAt = "";
        dummy.createdAtMs = 0L;
        dummy.read = false;
        dummy.languageId = -1L;
        dummy.sourceName = "";
        dummy.crestUrl = "";
        dummy.teamName = "";
        dummy.score = 0.0;
        return dummy;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Long getCreatedAtMs() {
        return createdAtMs;
    }

    public String getCrestUrl() {
        return crestUrl;
    }

    public Long getFeedId() {
        return feedId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public Long getNewsId() {
        return newsId;
    }

    public Boolean getPublished() {
        return published;
    }

    public Double getScore() {
        return score;
    }

    public String getSourceName() {
        return sourceName;
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A read flag that was never set counts as unread.
     */
    public boolean isRead() {
        return read == null ? false : read;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedAtMs(Long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public void setCrestUrl(String crestUrl) {
        this.crestUrl = crestUrl;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public void setNewsId(Long newsId) {
        this.newsId = newsId;
    }

    public void setPublished(Boolean published) {
        this.published = published;
    }

    /**
     * Takes a primitive, so once this is called read is never null again.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean published() {
        // A null flag counts as published; createDummy sets false, so a dummy reports unpublished.
        return published == null ? true : published;
    }

    @Override
    public String remoteIdName() {
        return "NewsId";
    }

    @Override
    public Long remoteId() {
        return newsId;
    }

    @Override
    public String toString() {
        return "NewsItem{" +
                "newsId=" + newsId +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", published=" + published +
                ", feedId=" + feedId +
                ", createdAt='" + createdAt + '\'' +
                ", teamId=" + teamId +
                ", createdAtMs=" + createdAtMs +
                ", read=" + read +
                ", languageId=" + languageId +
                ", sourceName='" + sourceName + '\'' +
                ", crestUrl='" + crestUrl + '\'' +
                ", teamName='" + teamName + '\'' +
                ", score=" + score +
                '}';
    }
}
