/*
 * Maps a language code to its display-name resource by exact, case-sensitive match; 0 is never a
 * valid resource id, so callers can test for it.
 */
package se.velrivik.forzanews.misc;

import se.velrivik.forzanews.R;

public class LanguageNameResources {
    /**
     * The string resource naming the language with the given code, or 0 for a code without one.
     */
    public static int getLanguageNameResId(String code) {
        if ("sv".equals(code)) {
            return R.string.language_sv;
        } else if ("en".equals(code)) {
            return R.string.language_en;
        } else if ("de".equals(code)) {
            return R.string.language_de;
        }
        return 0;
    }
}
