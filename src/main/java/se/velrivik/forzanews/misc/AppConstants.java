/*
 * Holds the fixed list of language codes and resolves the API base URL from a system property,
 * using a local default when the property is unset or blank.
 */
package se.velrivik.forzanews.misc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppConstants {
    /**
     * Java system property holding the API's address, e.g. "http://10.0.2.2:8080/".
     */
    private static final String API_URL_PROPERTY = "forzanews.api.url";

    private static final String DEFAULT_API_URL = "http://127.0.0.1:8080/";

    /**
     * Codes of the languages the first-run guide offers, in fallback order.
     */
    public static final List<String> supportedLanguages = Collections.unmodifiableList(Arrays.asList("sv", "en", "de"));

    /**
     * Read on every call, so a changed property applies to the next request. Always ends with "/".
     */
    public static String getApiBaseUrl() {
        String url = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_API_URL;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }
}
