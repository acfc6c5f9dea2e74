/*
 * JSON envelope whose "sources" array is parsed into Source objects.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Sources {

    @Key
    private List<Source> sources;

    public List<Source> getSources() {
        return sources;
    }

}
