/*
 * Team entity that is read from JSON, stored in the Teams table and passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must stay in lockstep: they
 * handle the same nine fields in the same order. Adding or reordering a field in one without the
 * other shifts every later value.
 */
package se.velrivik.forzanews.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Teams", id = "_id")
public class Team extends PublishedModel implements Parcelable {

    /**
     * Unique TeamId with REPLACE means saving a team whose id is already stored overwrites that
     * row rather than adding a duplicate.
     */
    @Column(name = "TeamId", index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Key("id")
    private Long teamId;
    @Column(name = "FaId")
    @Key("fa_id")
    private String faId;
    @Column(name = "Name")
    @Key
    private String name;
    @Column(name = "TournamentId")
    @Key("tournament_id")
    private Long tournamentId;
    @Column(name = "CountryId")
    @Key("country_id")
    private Long countryId;
    @Column(name = "CityId")
    @Key("city_id")
    private Long cityId;
    @Column(name = "Gender")
    @Key
    private String gender;
    @Column(name = "CrestUrl")
    @Key("crest_url")
    private String crestUrl;
    @Column(name = "Published")
    @Key
    private boolean published;

    public Long getTeamId() {
        return teamId;
    }

    public String getFaId() {
        return faId;
    }

    public String getName() {
        return name;
    }

    public Long getTournamentId() {
        return tournamentId;
    }

    public Team() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The four Long ids go through
     * getLongOrNull because they were written as primitive longs.
     */
    protected Team(Parcel in) {
        teamId = getLongOrNull(in);
        faId = in.readString();
        name = in.readString();
        tournamentId = getLongOrNull(in);
        countryId = getLongOrNull(in);
        cityId = getLongOrNull(in);
        gender = in.readString();
        crestUrl = in.readString();
        published = in.readByte() != 0;
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {

        public Team createTeam(Parcel in) {
            return new Team(in);
        }

        public Team[] createTeamArray(int size) {
            return new Team[size];
        }

        @Override
        public Team createFromParcel(Parcel source) {
            return createTeam(source);
        }

        @Override
        public Team[] newArray(int size) {
            return createTeamArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCrestUrl() {
        return crestUrl;
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public Long remoteId() {
        return teamId;
    }

    @Override
    public String remoteIdName() {
        return "TeamId";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong takes a primitive, so each nullable Long is replaced by -1 instead of being
        // unboxed, which would throw NullPointerException on null.
        dest.writeLong(teamId != null ? teamId : -1);
        dest.writeString(faId);
        dest.writeString(name);
        dest.writeLong(tournamentId != null ? tournamentId : -1);
        dest.writeLong(countryId != null ? countryId : -1);
        dest.writeLong(cityId != null ? cityId : -1);
        dest.writeString(gender);
        dest.writeString(crestUrl);
        // The boolean travels as one byte, 1 or 0, which the constructor turns back into a boolean
        // with its != 0 check.
        dest.writeByte((byte) (published ? 1 : 0));
    }
}
