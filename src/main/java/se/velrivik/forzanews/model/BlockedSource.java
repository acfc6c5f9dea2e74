/*
 * Stores a blocked source id as a row in BlockedSources; the empty constructor lets the ORM create
 * instances when it loads rows.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "BlockedSources", id = "_id")
public class BlockedSource extends Model {

    @Column(name = "SourceId")
    private Long sourceId;

    public BlockedSource() {

    }

    public BlockedSource(Long sourceId) {
        this.sourceId = sourceId;
    }
}
