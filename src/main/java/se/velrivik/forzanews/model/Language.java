/*
 * Language record parsed from JSON, stored in the Languages table and Parcelable for passing
 * between components. Only LanguageId and Code are columns; published and roundedFlagUrl live only
 * in memory and in the parcel. writeToParcel and the Parcel constructor use the same field order:
 * id, code, published, flag URL. A null id is written as -1 and read back as null by
 * getLongOrNull.
 */
package se.velrivik.forzanews.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Languages", id = "_id")
public class Language extends PublishedModel implements Parcelable {
    @Column(name = "LanguageId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, index = true)
    @Key("id")
    private Long languageId;

    @Key
    @Column(name = "Code")
    private String code;

    @Key
    private boolean published;

    private String roundedFlagUrl;

    public Language() {

    }

    /**
     * Reads in the exact order writeToParcel writes; changing one order without the other garbles
     * every later field.
     */
    protected Language(Parcel in) {
        languageId = getLongOrNull(in);
        code = in.readString();
        // Booleans travel as int: 1 for true and 0 for false.
        published = in.readInt() == 1;
        roundedFlagUrl = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public void setRoundedFlagUrl(String roundedFlagUrl) {
        this.roundedFlagUrl = roundedFlagUrl;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getRoundedFlagUrl() {
        return roundedFlagUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getLanguageId() {
        return languageId;
    }

    @Override
    public String remoteIdName() {
        return "LanguageId";
    }

    @Override
    public Long remoteId() {
        return languageId;
    }

    @Override
    public String toString() {
        return "Language{" +
                "languageId=" + languageId +
                ", code='" + code + '\'' +
                ", published=" + published +
                ", roundedFlagUrl='" + roundedFlagUrl + '\'' +
                '}';
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id becomes -1 here. For example, null goes to -1 and comes back as null, while 7
        // comes back as 7.
        dest.writeLong(languageId != null ? languageId : -1);
        dest.writeString(code);
        dest.writeInt(published ? 1 : 0);
        dest.writeString(roundedFlagUrl);
    }

    /**
     * Parcelable lookup point used to rebuild a Language, or an array of them, from a Parcel.
     */
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
