/*
 * Builds the fallback language list from AppConstants.supportedLanguages in that order (sv, en,
 * de), each as a fresh Language holding only its code and id 0, so no two calls share objects.
 */
package se.velrivik.forzanews.misc;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.model.Language;

public class DefaultLanguages {
    /**
     * New, unsaved Language objects for the supported codes, with id 0 (not yet available from the
     * API). A new list is built on every call, since callers modify the objects.
     */
    public static List<Language> getDefaultLanguages() {
        List<Language> languages = new ArrayList<Language>();
        for (String code : AppConstants.supportedLanguages) {
            Language language = new Language();
            language.setLanguageId(0L);
            language.setCode(code);
            languages.add(language);
        }
        return languages;
    }
}
