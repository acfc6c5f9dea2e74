/*
 * Wraps the error object of a server JSON response. It exposes the error's reason, its developer
 * message, and a user message chosen by language. Every getter returns null when the response
 * carried no error object.
 */
package se.velrivik.forzanews.model;

import com.google.api.client.util.Key;

import java.util.Map;

import se.velrivik.forzanews.misc.AppConstants;

public class ServerMessage {

    @Key
    public ServerError error;

    public String getReason() {
        return error != null ? error.reason : null;
    }

    public String getUserMessage(String lang) {
        String msg = null;
        // The emptiness check ensures the map holds at least one entry, so the final
        // iterator().next() cannot throw NoSuchElementException.
        if (error != null && error.userMessage != null && !error.userMessage.isEmpty()) {
            msg = error.userMessage.get(lang);
            // Fall back to the first supported language with a message, then to any message
            if (msg == null) {
                for (String s : AppConstants.supportedLanguages) {
                    msg = error.userMessage.get(s);
                    if (msg != null) {
                        break;
                    }
                }
            }
            if (msg == null) {
                // As a last resort this takes whichever value the map yields first. For example,
                // if "de" was requested, only "fr" is present, and no supported language matches,
                // the French text is returned.
                msg = error.userMessage.values().iterator().next();
            }
        }
        return msg;
    }

    public String getMessage() {
        return error != null ? error.message : null;
    }

    @Override
    public String toString() {
        return "ServerMessage{" +
                "reason='" + getReason() + '\'' +
                ", message='" + getMessage() + '\'' +
                ", userMessage=" + (error != null ? error.userMessage : null) +
                '}';
    }

    public static class ServerError {
        @Key
        private String message;
        @Key
        private String reason;
        @Key("user_message")
        private Map<String, String> userMessage;
    }

}
