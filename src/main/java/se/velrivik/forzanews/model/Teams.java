/*
 * JSON envelope whose "teams" array is parsed into Team objects.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Teams {

    @Key
    private List<Team> teams;

    public List<Team> getTeams() {
        return teams;
    }

}
