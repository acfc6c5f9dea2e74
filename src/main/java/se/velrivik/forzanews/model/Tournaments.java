/*
 * JSON envelope whose "tournaments" array is parsed into Tournament objects and returned by
 * getTournaments.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Tournaments {

    @Key
    private List<Tournament> tournaments;

    public List<Tournament> getTournaments() {
        return tournaments;
    }
}
