/*
 * Stores one news id per row in NewPopularNews. NewsId has no unique constraint, so the same id
 * can appear in several rows.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "NewPopularNews", id = "_id")
public class NewPopularNews extends Model {
    @Column(name = "NewsId")
    private Long newsId;

    public NewPopularNews() {

    }

    public Long getNewsId() {
        return newsId;
    }

    public NewPopularNews(Long newsId) {
        this.newsId = newsId;
    }
}
