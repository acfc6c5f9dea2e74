/*
 * Country record parsed from JSON and stored in the Countries table. CountryId is unique with
 * REPLACE, so saving a country with a known id overwrites its row.
 */
package se.velrivik.forzanews.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.api.client.util.Key;

@Table(name = "Countries", id = "_id")
public class Country extends PublishedModel {
    @Key
    private boolean published;

    @Column(name = "RoundedFlagUrl")
    @Key("rounded_flag_url")
    private String roundedFlagUrl;

    /**
     * Holds the JSON "id"; remoteIdName returns this column's name.
     */
    @Column(name = "CountryId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Key("id")
    private Long countryId;

    @Column(name = "Name")
    @Key
    private String name;


    public String getRoundedFlagUrl() {
        return roundedFlagUrl;
    }

    @Override
    public boolean published() {
        return published;
    }

    @Override
    public String remoteIdName() {
        return "CountryId";
    }

    @Override
    public Long remoteId() {
        return countryId;
    }



}
