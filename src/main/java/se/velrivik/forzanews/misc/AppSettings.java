/*
 * Typed getters and setters over the app's default SharedPreferences, one key each, shared through
 * one instance per Application. Every setter uses apply(), so a value reads back from memory at
 * once while the disk write happens later. Each getter supplies a default when its key is absent,
 * and stored ints and strings are turned back into NewsType and TimeWindow as they are read.
 */
package se.velrivik.forzanews.misc;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.model.Language;

/**
 * The user's settings, stored in the app's default SharedPreferences. Listeners registered here
 * are told the keys below; MainActivity compares against the literal key strings, so they must not
 * change.
 */
public class AppSettings {
    private static final String KEY_SELECTED_LANGUAGES = "settings.selected_languages";
    private static final String KEY_TEAM_FILTER_ID = "settings.selected_team_id_filter";
    private static final String KEY_TOURNAMENT_FILTER_ID = "settings.selected_tournament_id_filter";
    /**
     * Its prefix is "setting." rather than "settings."; it must stay as is, because stored values
     * are read back by this exact string.
     */
    private static final String KEY_HAS_FINISHED_GUIDE = "setting.has_finished_guide";
    private static final String KEY_CURRENT_NEWS_TYPE = "settings.current_news_type";
    private static final String KEY_CUSTOM_TABS_ENABLED = "settings.custom_tabs_enabled";
    private static final String KEY_NOTIFICATIONS_ENABLED = "settings.notifications_enabled";
    private static final String KEY_NOTIFICATION_INTERVAL = "settings.notification_interval";
    private static final String KEY_NOTIFICATION_PERIOD = "settings.notification_period";
    private static final String KEY_LAST_NOTIFICATION_SENT = "settings.last_notification_sent";
    private static final String KEY_SHOW_ONLY_UNREAD = "settings.show_only_unread";
    private static final String KEY_FAVOURITE_TEAM_ID = "settings.favourite_team_id";
    private static final String KEY_FAVOURITE_TOURNAMENT_ID = "settings.favourite_tournament_id";
    private static final String KEY_LAST_APP_START = "settings.last_app_start";
    private static final String KEY_FIRST_NEWS_REQUEST = "settings.first_news_request";

    /**
     * Six hours between notification checks.
     */
    private static final long DEFAULT_NOTIFICATION_INTERVAL = TimeUnit.HOURS.toMillis(6);

    /**
     * Notifications are allowed between 08:00 and 22:00, in the format TimeWindow.parse reads.
     */
    private static final String DEFAULT_NOTIFICATION_PERIOD = "8;0;22;0";

    /**
     * Replaced whenever getInstance receives another Application; only accessed inside the
     * synchronized getInstance.
     */
    private static AppSettings instance;

    private final Application application;
    private final SharedPreferences preferences;

    private AppSettings(Application application) {
        this.application = application;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * One instance per application; a different application (as in tests) gets a new one.
     */
    public static synchronized AppSettings getInstance(Application application) {
        // Compares by identity, so only the very same Application object reuses the instance.
        if (instance == null || instance.application != application) {
            instance = new AppSettings(application);
        }
        return instance;
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Languages

    /**
     * A copy of the selected language codes, empty until a language is selected.
     */
    public Set<String> getSelectedLanguages() {
        // Returns a copy, because the set getStringSet returns must not be modified, and callers
        // may change the result.
        return new HashSet<String>(preferences.getStringSet(KEY_SELECTED_LANGUAGES, Collections.<String>emptySet()));
    }

    public void setLanguageCodes(Set<String> languageCodes) {
        // Stores a copy, so later changes to the caller's set do not reach the stored value.
        preferences.edit().putStringSet(KEY_SELECTED_LANGUAGES, new HashSet<String>(languageCodes)).apply();
    }

    public void setSelectedLanguages(Set<Language> languages) {
        // Only the codes are stored. Duplicate codes collapse in the set, and every other Language
        // field is dropped.
        Set<String> languageCodes = new HashSet<String>();
        for (Language language : languages) {
            languageCodes.add(language.getCode());
        }
        setLanguageCodes(languageCodes);
    }

    // First run

    public boolean isFirstRunComplete() {
        // Stays true once setFinishedGuide has run; this class has no way to clear it.
        return preferences.getBoolean(KEY_HAS_FINISHED_GUIDE, false);
    }

    public void setFinishedGuide() {
        preferences.edit().putBoolean(KEY_HAS_FINISHED_GUIDE, true).apply();
    }

    /**
     * True once markFirstNewsRequest has recorded the first news request.
     */
    public boolean isFirstNewsRequest() {
        return preferences.getBoolean(KEY_FIRST_NEWS_REQUEST, false);
    }

    public void markFirstNewsRequest() {
        preferences.edit().putBoolean(KEY_FIRST_NEWS_REQUEST, true).apply();
    }

    // News lists

    /**
     * The id selected in the team filter, 0 for all followed teams.
     */
    public long getTeamFilterId() {
        return preferences.getLong(KEY_TEAM_FILTER_ID, 0L);
    }

    public void setTeamFilterId(long id) {
        preferences.edit().putLong(KEY_TEAM_FILTER_ID, id).apply();
    }

    /**
     * The id selected in the tournament filter, 0 for all followed tournaments.
     */
    public long getTournamentFilterId() {
        return preferences.getLong(KEY_TOURNAMENT_FILTER_ID, 0L);
    }

    public void setTournamentFilterId(long id) {
        preferences.edit().putLong(KEY_TOURNAMENT_FILTER_ID, id).apply();
    }

    /**
     * The tab shown last, POPULAR until one is stored.
     */
    public NewsType getCurrentNewsType() {
        try {
            // The value is stored as the pager position. A stored number with no NewsType, e.g. 5,
            // makes valueOf throw, and the getter falls back to POPULAR.
            return NewsType.valueOf(preferences.getInt(KEY_CURRENT_NEWS_TYPE, NewsType.POPULAR.getValue()));
        } catch (IllegalArgumentException e) {
            return NewsType.POPULAR;
        }
    }

    public void setCurrentNewsType(NewsType newsType) {
        // Stores getValue(), so the stored number follows the pager positions defined in NewsType.
        preferences.edit().putInt(KEY_CURRENT_NEWS_TYPE, newsType.getValue()).apply();
    }

    public boolean isShowOnlyUnread() {
        return preferences.getBoolean(KEY_SHOW_ONLY_UNREAD, false);
    }

    public void setShowOnlyUnread(boolean showOnlyUnread) {
        preferences.edit().putBoolean(KEY_SHOW_ONLY_UNREAD, showOnlyUnread).apply();
    }

    /**
     * 0 when no favourite team is set.
     */
    public long getFavouriteTeamId() {
        return preferences.getLong(KEY_FAVOURITE_TEAM_ID, 0L);
    }

    public void setFavouriteTeamId(long teamId) {
        preferences.edit().putLong(KEY_FAVOURITE_TEAM_ID, teamId).apply();
    }

    /**
     * 0 when no favourite tournament is set.
     */
    public long getFavouriteTournamentId() {
        return preferences.getLong(KEY_FAVOURITE_TOURNAMENT_ID, 0L);
    }

    public void setFavouriteTournamentId(long tournamentId) {
        preferences.edit().putLong(KEY_FAVOURITE_TOURNAMENT_ID, tournamentId).apply();
    }

    public boolean isCustomTabsEnabled() {
        // Custom tabs default to on, unlike the other booleans here.
        return preferences.getBoolean(KEY_CUSTOM_TABS_ENABLED, true);
    }

    public void setCustomTabsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_CUSTOM_TABS_ENABLED, enabled).apply();
    }

    // Notifications

    /**
     * False until the user turns notifications on.
     */
    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, false);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * True once a notifications choice has been stored.
     */
    public boolean hasNotificationsSetting() {
        // contains tells "never set" apart from an explicit false, which getBoolean cannot.
        return preferences.contains(KEY_NOTIFICATIONS_ENABLED);
    }

    /**
     * Milliseconds between notification checks.
     */
    public long getNotificationInterval() {
        // Defaults to six hours, 21,600,000 ms.
        return preferences.getLong(KEY_NOTIFICATION_INTERVAL, DEFAULT_NOTIFICATION_INTERVAL);
    }

    /**
     * The daily window in which notifications may be shown, stored as
     * "startHour;startMinute;endHour;endMinute".
     */
    public TimeWindow getNotificationPeriod() {
        return TimeWindow.parse(preferences.getString(KEY_NOTIFICATION_PERIOD, DEFAULT_NOTIFICATION_PERIOD));
    }

    public long getLastNotificationSent() {
        // Stays 0 until setLastNotificationSent stores a time.
        return preferences.getLong(KEY_LAST_NOTIFICATION_SENT, 0L);
    }

    public void setLastNotificationSent(long time) {
        preferences.edit().putLong(KEY_LAST_NOTIFICATION_SENT, time).apply();
    }

    /**
     * When MainActivity was last created, in milliseconds; 0 before the first launch.
     */
    public long getLastAppStart() {
        return preferences.getLong(KEY_LAST_APP_START, 0L);
    }

    public void setLastLaunchTime(long time) {
        // Writes the same key that getLastAppStart reads, despite the different name.
        preferences.edit().putLong(KEY_LAST_APP_START, time).apply();
    }
}
