/*
 * Database entity for a news source that is also parsed from JSON. The server's "id" key fills the
 * SourceId column, and remoteId and remoteIdName report that value and column name as the row's
 * remote identity.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Sources", id = "_id")
public class Source extends PublishedModel {

    /**
     * Unique with REPLACE, so saving a source whose SourceId is already stored overwrites that row
     * instead of failing.
     */
    @Column(name = "SourceId", index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Key("id")
    private Long sourceId;
    @Column(name = "Name")
    @Key
    private String name;
    @Column(name = "Published")
    @Key
    private boolean published;

    public Long getSourceId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public Long remoteId() {
        return sourceId;
    }

    @Override
    public String remoteIdName() {
        return "SourceId";
    }

}
