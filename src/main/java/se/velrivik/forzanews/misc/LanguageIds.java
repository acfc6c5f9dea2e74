/*
 * Maps the three supported language codes to fixed ids by exact, case-sensitive match, so "SV" or
 * null gives null.
 */
package se.velrivik.forzanews.misc;

public class LanguageIds {
    /**
     * The id of the country whose rounded flag stands for the language with the given code:
     * sv Sweden (1), en England (2), de Germany (3). Null for any other code.
     */
    public static Long getLanguageId(String code) {
        if ("sv".equals(code)) {
            return 1L;
        } else if ("en".equals(code)) {
            return 2L;
        } else if ("de".equals(code)) {
            return 3L;
        }
        return null;
    }
}
