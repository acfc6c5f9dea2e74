/*
 * JSON wrapper whose languages key is mapped into a list of Language.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Languages {
    @Key
    private List<Language> languages;

    public List<Language> getLanguages() {
        return languages;
    }

}
