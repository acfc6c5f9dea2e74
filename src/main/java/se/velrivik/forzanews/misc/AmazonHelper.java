/*
 * Analytics reporting. The app used to send these events to Amazon Mobile Analytics. That
 * service is not reachable from this build and its client is not rebuilt here, so every call
 * only builds the event (name, attributes and metrics) and hands it to ForzaLogger.logDebug.
 */
package se.velrivik.forzanews.misc;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The enums supply the fixed strings, and the static send methods turn them into an event name
 * plus attribute and metric maps, which all end in record.
 */
public class AmazonHelper {
    /**
     * Tag of every log line this class writes.
     */
    private static final String TAG = "AmazonHelper";

    /**
     * Screens passed to sendScreenView; getName is the value sent under the "screen" attribute.
     */
    public enum Screen {
        FIRST_RUN_INTRO("first_run_intro"),
        NEWS_LIST("news_list"),
        WEB_VIEW("web_view"),
        SETTINGS("settings"),
        LANGUAGE_SELECTION("language_selection"),
        TEAMS_SELECTION("teams_selection"),
        TEAMS_SELECTION_CHANGE("teams_selection_change"),
        TOURNAMENTS_SELECTION("tournaments_selection"),
        TOURNAMENTS_SELECTION_CHANGE("tournaments_selection_change"),
        BLOCKED_FEEDS("blocked_feeds");

        private final String name;

        Screen(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * getName is the string recorded as the event name, e.g. OPEN_ENTRY as "open_entry".
     */
    public enum Event {
        APP_LAUNCH("app_launch"),
        BUTTON_TAP("button_tap"),
        BLOCK_SOURCE("block_source"),
        REPORT_ENTRY("report_entry"),
        OPEN_ENTRY("open_entry"),
        CLOSE_ENTRY("close_entry"),
        VIEW_ENTRY("view_entry"),
        SHARE_ENTRY("share_entry"),
        SEND_NOTIFICATION("send_notification");

        private final String name;

        Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Attribute keys; sendStringAttributeEvent and sendValueAttributeEvent use getName as the map
     * key.
     */
    public enum Attribute {
        TYPE("type"),
        ACTION("action"),
        TAB("tab"),
        ENTRY_ID("entry_id"),
        ENTRY_TITLE("entry_title"),
        FEED_ID("feed_id"),
        FEED_TITLE("feed_title"),
        SOURCE_ID("source_id"),
        SOURCE_NAME("source_name"),
        TEAM_ID("team_id"),
        TEAM_FA_ID("team_fa_id"),
        TEAM_NAME("team_name"),
        FROM_CLOSED_APP("from_closed_app"),
        FROM_PUSH_NOTIFICATION("from_push_notification");

        private final String name;

        Attribute(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Fixed attribute values; sendValueAttributeEvent sends getName, e.g. DUPLICATE as
     * "duplicate".
     */
    public enum Value {
        ANDROID("android"),
        BLOCKED("blocked"),
        UNBLOCKED("unblocked"),
        MARKED("marked"),
        UNMARKED("unmarked"),
        MARK_ALL_AS_READ("mark_all_as_read"),
        ENABLED("enabled"),
        DISABLED("disabled"),
        HIDE_READ_ENTRIES("hide_read_entries"),
        QUICK_SWITCH("quick_switch"),
        POPULAR_NEWS("popular_news"),
        TEAM_NEWS("team_news"),
        TOURNAMENT_NEWS("tournament_news"),
        FOLLOWED_TEAMS_NEWS_FILTER("followed_teams_news_filter"),
        FOLLOWED_TOURNAMENTS_NEWS_FILTER("followed_tournaments_news_filter"),
        ALL_FOLLOWED_TEAMS("all_followed_teams"),
        ALL_FOLLOWED_TOURNAMENTS("all_followed_tournaments"),
        SINGLE_TEAM("single_team"),
        SINGLE_TOURNAMENT("single_tournament"),
        DUPLICATE("duplicate"),
        WRONG_TEAM("wrong_team"),
        BAD_QUALITY("bad_quality");

        private final String name;

        Value(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Keys for numeric values, which sendEvent records as metrics when a pair's value is a Number.
     */
    public enum Metric {
        UNREAD_COUNT("unread_count"),
        TIME_OPENED("time_opened");

        private final String name;

        Metric(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Sends an event with the given pairs, keyed by Attribute or Metric name. A Number value is
     * recorded as a metric, a Value as an attribute holding its name, anything else as a String
     * attribute. Takes Pair<String, String>, Pair<String, Double> or mixed (raw) collections.
     */
    public static void sendEvent(Context context, Event event, Collection<? extends Pair<String, ?>> pairs) {
        // Linked maps keep the pairs' order in the log line. A key given twice keeps its first
        // position but takes the last value.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        Map<String, Double> metrics = new LinkedHashMap<String, Double>();
        // A null collection records the event with empty attribute and metric maps.
        if (pairs != null) {
            for (Pair<String, ?> pair : pairs) {
                Object value = pair.second;
                if (value instanceof Number) {
                    // Any Number becomes a double, e.g. Integer 3 as 3.0.
                    metrics.put(pair.first, ((Number) value).doubleValue());
                } else {
                    // Every other value goes through String.valueOf, so a null value is stored as
                    // the text "null".
                    attributes.put(pair.first, String.valueOf(value));
                }
            }
        }
        record(event.getName(), attributes, metrics);
    }

    /**
     * Example: Value.DUPLICATE under Attribute.TYPE records attributes {type=duplicate}.
     */
    public static void sendValueAttributeEvent(Context context, Event event, Attribute attribute, Value value) {
        sendStringAttributeEvent(context, event, attribute, value.getName());
    }

    public static void sendStringAttributeEvent(Context context, Event event, Attribute attribute, String value) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put(attribute.getName(), value);
        // No metrics are sent, and the attribute value is kept as given, null included.
        record(event.getName(), attributes, Collections.<String, Double>emptyMap());
    }

    /**
     * Reports that the screen was shown.
     */
    public static void sendScreenView(Context context, Screen screen) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // The key "screen" and the event name "screen_view" are literals, not Attribute or Event
        // constants.
        attributes.put("screen", screen.getName());
        record("screen_view", attributes, Collections.<String, Double>emptyMap());
    }

    private static void record(String eventName, Map<String, String> attributes, Map<String, Double> metrics) {
        // Every event ends as a single debug line, e.g. "event: screen_view attributes:
        // {screen=settings} metrics: {}".
        ForzaLogger.logDebug(TAG, "event: " + eventName + " attributes: " + attributes + " metrics: " + metrics);
    }
}
