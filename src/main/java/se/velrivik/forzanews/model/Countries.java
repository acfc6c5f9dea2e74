/*
 * JSON wrapper whose countries key is mapped by @Key into a list of Country.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Countries {

    @Key
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
