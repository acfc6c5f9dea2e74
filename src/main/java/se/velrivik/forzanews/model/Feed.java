package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

/**
 * Unlike in Country and Language, published is stored as a column here.
 */
@Table(a = "Feeds", b = "_id")
public class Feed extends PublishedModel {

    @Column(a = "Published")
    @Key
    private boolean published;


    /**
     * JSON "id" fills feedId. The other keys map to snake_case names such as "feed_type" and
     * "source_id".
     */
    @Column(a = "FeedId", k = true, h = Column.ConflictAction.REPLACE, g = true)
    @Key("id")
    private Long feedId;

    @Key()
    @Column(a = "Title")
    private String title;

    @Key
    @Column(a = "Language")
    private String language;

    @Key("feed_type")
    @Column(a = "FeedType")
    private String feedType;

    @Column(a = "CountryId")
    @Key("country_id")
    private Long countryId;

    @Column(a = "SourceId")
    @Key("source_id")
    private Long sourceId;

    @Column(a = "Url")
    @Key()
    private String url;




    public Long getFeedId() {
        return feedId;
    }

    public String getTitle() {
        return title;
    }

    public Long getSourceId() {
        return sourceId;
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public String remoteIdName() {
        // Must equal the column name of the field that remoteId returns.
        return "FeedId";
    }

    @Override
    public Long remoteId() {
        return feedId;
    }
}
