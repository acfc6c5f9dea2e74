/*
 * Feed record parsed from JSON and stored in the Feeds table. It carries its title, language,
 * type, URL and the ids of its country and source. FeedId is unique and indexed with REPLACE, so
 * saving a feed with a known id overwrites its row.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Feeds", id = "_id")
public class Feed extends PublishedModel {

    /**
     * Unlike Country, published here has a column, so it survives a round trip through the table.
     */
    @Column(name = "Published")
    @Key
    private boolean published;


    @Column(name = "FeedId", index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @Key("id")
    private Long feedId;

    @Key()
    @Column(name = "Title")
    private String title;

    @Key
    @Column(name = "Language")
    private String language;

    @Key("feed_type")
    @Column(name = "FeedType")
    private String feedType;

    @Column(name = "CountryId")
    @Key("country_id")
    private Long countryId;

    @Column(name = "SourceId")
    @Key("source_id")
    private Long sourceId;

    @Column(name = "Url")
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
        // Equals the @Column name of feedId.
        return "FeedId";
    }

    @Override
    public Long remoteId() {
        return feedId;
    }
}
