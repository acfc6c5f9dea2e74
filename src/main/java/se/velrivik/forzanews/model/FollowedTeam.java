/*
 * Stores a followed team id as a row in FollowedTeams. TeamId is unique with REPLACE, so following
 * the same team twice leaves one row.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FollowedTeams", id = "_id")
public class FollowedTeam extends Model {
    @Column(name = "TeamId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private Long teamId;

    public FollowedTeam() {

    }

    public FollowedTeam(Long teamId) {
        this.teamId = teamId;
    }

}
