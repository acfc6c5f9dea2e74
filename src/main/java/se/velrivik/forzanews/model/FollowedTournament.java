/*
 * Stores a followed tournament id as a row in FollowedTournaments. TournamentId is unique with
 * REPLACE, so saving the same id again leaves a single row.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FollowedTournaments", id = "_id")
public class FollowedTournament extends Model {

    @Column(name = "TournamentId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private Long tournamentId;

    public FollowedTournament() {

    }

    public FollowedTournament(Long tournamentId) {
        this.tournamentId = tournamentId;
    }

}
