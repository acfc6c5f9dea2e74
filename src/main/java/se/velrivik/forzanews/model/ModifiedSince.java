/*
 * Stores one timestamp per request URL in the ModifiedSince table. UrlRequest is unique with
 * REPLACE, so saving again for the same URL overwrites the row instead of adding one. With no id
 * name given, the table uses the ORM's default id column.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ModifiedSince")
public class ModifiedSince extends Model {

    @Column(name = "UrlRequest", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String urlRequest;

    @Column(name = "Date")
    private Long date;

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }
}
