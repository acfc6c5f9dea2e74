/*
 * Tournament entity parsed from JSON, stored in the Tournaments table and parcelled between
 * Android components. Besides the persisted fields it carries extraInfo. That field has neither
 * @Column nor @Key, so it is never stored or parsed, and it keeps a value only through
 * setExtraInfo and the parcel.
 */
package se.velrivik.forzanews.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Tournaments", id = "_id")
public class Tournament extends PublishedModel implements Parcelable {

    /**
     * Unlike the team and source ids, this column is not declared indexed. It is still unique with
     * REPLACE, so re-saving a known TournamentId overwrites the existing row.
     */
    @Column(name = "TournamentId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Key("id")
    private Long tournamentId;

    @Column(name = "CountryId")
    @Key("country_id")
    private Long countryId;

    @Column(name = "Name")
    @Key
    private String name;

    @Column(name = "Gender")
    @Key
    private String gender;

    @Column(name = "Level")
    @Key
    private Long level;

    @Column(name = "Published")
    @Key
    private Boolean published;

    private String extraInfo;

    public Long getTournamentId() {
        return tournamentId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Long getCountryId() {
        return countryId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public Tournament() {
    }

    /**
     * Must mirror writeToParcel field for field: the three Longs via getLongOrNull, then the two
     * strings, the published byte, and extraInfo last.
     */
    protected Tournament(Parcel in) {
        tournamentId = getLongOrNull(in);
        countryId = getLongOrNull(in);
        name = in.readString();
        gender = in.readString();
        level = getLongOrNull(in);
        published = in.readByte() != 0;
        extraInfo = in.readString();
    }

    public static final Creator<Tournament> CREATOR = new Creator<Tournament>() {
        public Tournament createTournament(Parcel in) {
            return new Tournament(in);
        }

        public Tournament[] createTournamentArray(int size) {
            return new Tournament[size];
        }

        @Override
        public Tournament createFromParcel(Parcel source) {
            return createTournament(source);
        }

        @Override
        public Tournament[] newArray(int size) {
            return createTournamentArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getLevel() {
        return level;
    }

    public Boolean getPublished() {
        return published;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public Long remoteId() {
        return tournamentId;
    }

    @Override
    public String remoteIdName() {
        return "TournamentId";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null Longs are written as -1 because writeLong needs a primitive; unboxing a null here
        // would throw NullPointerException.
        dest.writeLong(tournamentId != null ? tournamentId : -1);
        dest.writeLong(countryId != null ? countryId : -1);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeLong(level != null ? level : -1);
        dest.writeByte((byte) (published ? 1 : 0));
        // extraInfo is written last, after the published byte, so the Parcel constructor must also
        // read it last or the fields shift.
        dest.writeString(extraInfo);
    }
}
