/*
 * Stores and reads football news in a local SQLite database through ActiveAndroid, with all
 * members static. There are three kinds of news: popular, team and tournament. Each kind has its
 * own table, chosen by NewsType. Incoming items are written in a transaction through compiled
 * INSERT OR REPLACE statements: published items are upserted, unpublished ones are deleted, and
 * the ModifiedSince row for the request key is stamped with the current time. Readers run joined
 * queries, map cursor rows by column position into plain NewsItem objects, and keep only rows
 * whose language code is among the languages selected in AppSettings. The followed-team,
 * followed-tournament, blocked-source and new-popular lists are each replaced as a whole by their
 * save methods.
 */
package se.velrivik.forzanews.misc;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import se.velrivik.forzanews.language.LanguageSelectedHolder;
import se.velrivik.forzanews.model.BlockedSource;
import se.velrivik.forzanews.model.Country;
import se.velrivik.forzanews.model.Feed;
import se.velrivik.forzanews.model.FollowedTeam;
import se.velrivik.forzanews.model.FollowedTournament;
import se.velrivik.forzanews.model.Language;
import se.velrivik.forzanews.model.ModifiedSince;
import se.velrivik.forzanews.model.NewPopularNews;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.model.PopularNewsItem;
import se.velrivik.forzanews.model.PublishedModel;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.TeamNewsItem;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.model.TournamentNewsItem;

public class NewsRepository {


    /**
     * Compiled insert statements for the three news tables, shared by all callers. Each is built
     * on the first storeNewsItems call for its type, using that call's remoteIdName, and is then
     * reused by every later call for that type.
     */
    private static SQLiteStatement popularStatement = null;
    private static SQLiteStatement tournamentStatement = null;
    private static SQLiteStatement teamStatement = null;

    // Compiles an insert statement that keeps the stored "read" value when none is bound
    private static SQLiteStatement compileReadStatement(Class modelClass, String remoteIdName) {
        // The statement is compiled on the database handle returned by Cache.openDatabase().
        // Passing "read" as the only preserved column means an item that binds null for read keeps
        // the value already stored for the row with the same remote id.
        return Cache.openDatabase().compileStatement(
                buildInsertOrReplaceSql(modelClass, Collections.singletonList("read"), remoteIdName));
    }

    // Blocks the source of the given news item and returns its id, or -1 if no feed was found
    public static Long blockSourceForNews(Long newsId, NewsType newsType) {
        // The feed is found by joining Feed to the item table for this type on FeedId. A null
        // newsType throws NullPointerException at the switch.
        Feed feed = null;
        switch (newsType) {
            case POPULAR:
                feed = new Select().from(Feed.class).join(PopularNewsItem.class)
                        .on("Feeds.FeedId=PopularNewsItems.FeedId").where("PopularNewsItems.NewsId=" + newsId).executeSingle();
                break;
            case TEAM:
                feed = new Select().from(Feed.class).join(TeamNewsItem.class)
                        .on("Feeds.FeedId=TeamNewsItems.FeedId").where("TeamNewsItems.NewsId=" + newsId).executeSingle();
                break;
            case TOURNAMENT:
                feed = new Select().from(Feed.class).join(TournamentNewsItem.class)
                        .on("Feeds.FeedId=TournamentNewsItems.FeedId").where("TournamentNewsItems.NewsId=" + newsId).executeSingle();
                break;
        }
        if (null != feed) {
            // The returned id is the one that was just saved as blocked, so the caller can hide
            // news from that source straight away.
            saveIfPresent(new BlockedSource(feed.getSourceId()));
            return feed.getSourceId();
        } else return -1L;
    }

    // Builds an INSERT OR REPLACE statement; columns listed in onConflictIgnore keep
    // their stored value when the bound value is null.
    private static String buildInsertOrReplaceSql(Class<? extends Model> type, Collection<String> onConflictIgnore, String remoteIdName) {
        // Worked example: fields Id, NewsId, Title, read with remoteIdName "NewsId" and
        // onConflictIgnore {"read"} give remoteIdCol 2 and the SQL INSERT OR REPLACE INTO
        // T(Id,NewsId,Title,read) VALUES (?1,?2,?3,(CASE WHEN ?4 IS NULL THEN (SELECT read FROM T
        // WHERE NewsId = ?2) ELSE ?4 END));.
        boolean first = true;
        TableInfo _ti = Cache.getTableInfo(type);
        String _sql = "INSERT OR REPLACE INTO " + Cache.getTableName(type) + "(";
        int i = 0;
        // This is the 1-based parameter number of the remote-id column. If no column name equals
        // remoteIdName exactly, it stays 1, and the subquery then matches on the first column's
        // bound value.
        int remoteIdCol = 1;
        for (Field field : _ti.getFields()) {
            if (i != 0) _sql += ",";
            _sql += _ti.getColumnName(field);
            if (remoteIdName.equals(_ti.getColumnName(field))) remoteIdCol = i + 1;
            i++;
        }
        // The parameter numbers follow field order, so bindValues must bind the fields in the same
        // order TableInfo.getFields() returns them.
        _sql += ") VALUES (?1";
        i = 2;
        for (Field field : _ti.getFields()) {
            // the first column is already bound as ?1
            if (first) {
                first = false;
            } else {
                // With a null collection, as passed by storePublishedModels, every column is bound
                // directly. The first column can never get the CASE form, because it is always
                // written as ?1.
                if (onConflictIgnore == null || !onConflictIgnore.contains(_ti.getColumnName(field))) {
                    _sql += ",?" + i;
                } else {
                    // The subquery is part of the VALUES, so it reads the stored row before the
                    // replace overwrites it. Reusing ?remoteIdCol means no extra binding is
                    // needed.
                    _sql +=
                            ",(" +
                                    "CASE WHEN ?" + i + " IS NULL THEN" +
                                    " (SELECT " + _ti.getColumnName(field) + " FROM " + _ti.getTableName() + " WHERE " + remoteIdName + " = " +
                                    "?" + remoteIdCol + ")" +
                                    " ELSE" +
                                    " ?" + i +
                                    " END" +
                                    ")";
                }
                i++;
            }
        }
        _sql += ");";
        return _sql;
    }

    public static List<Team> getFollowedTeams() {
        // Only teams that have a FollowedTeam row survive the inner join. They are ordered
        // alphabetically by name.
        return new Select().from(Team.class).innerJoin(FollowedTeam.class)
                .on("Teams.TeamId=FollowedTeams.TeamId").orderBy("Name ASC").execute();
    }

    public static List<LanguageSelectedHolder> getLanguageSelections(Application application, boolean addMissingDefaults) {
        List<LanguageSelectedHolder> finalLanguageList = new ArrayList<LanguageSelectedHolder>();
        // A language counts as selected only when its code is in this settings set.
        Set<String> selectedLanguages = AppSettings.getInstance(application).getSelectedLanguages();

        List<Language> languages = new Select().from(Language.class).execute();

        // Defaults are appended only when their code matches no language already in the list. The
        // list grows while this runs, so a code that repeats among the defaults is also added just
        // once.
        if (addMissingDefaults) {
            List<Language> allLanguages = DefaultLanguages.getDefaultLanguages();
            for (Language language : allLanguages) {
                boolean absent = true;
                for (Language dbLanguage : languages) {
                    if (language.getCode().equals(dbLanguage.getCode())) {
                        absent = false;
                        break;
                    }
                }
                if (absent) {
                    languages.add(language);
                }
            }
        }

        for (Language language : languages) {
            // The language code is turned into an id, and that id is used to look up a Country.
            // When no country matches, the flag URL is left unchanged.
            Country country = getCountry(LanguageIds.getLanguageId(language.getCode()));
            if (country != null) {
                language.setRoundedFlagUrl(country.getRoundedFlagUrl());
            }
            // A language with a languageId of 0 or less is never marked as selected, even if its
            // code is in the settings set.
            finalLanguageList.add(new LanguageSelectedHolder(
                language,
                language.getLanguageId() > 0
                    && selectedLanguages.contains(language.getCode())
            ));
        }
        return finalLanguageList;
    }

    public static List<NewsItem> getAllNews(Application application, boolean onlyUnread, long teamOrTournamentId) {
        ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
        // Popular news is added unfiltered and first. The onlyUnread flag and the id filter apply
        // only to team and tournament news, and the same id is used as the team filter and the
        // tournament filter. A news item present in several tables appears once for each table.
        newsItems.addAll(getPopularNews(application));
        newsItems.addAll(getTeamNews(application, onlyUnread, teamOrTournamentId));
        newsItems.addAll(getTournamentNews(application, onlyUnread, teamOrTournamentId));
        return newsItems;
    }

    public static List<Team> getTeams(boolean sorted) {
        List<Team> teams;
        teams = new Select().from(Team.class).execute();
        // Without sorting, the teams come back in whatever order the query returns them.
        if (sorted) {
            Utils.sortTeams(teams);
        }
        return teams;
    }

    public static ModifiedSince getModifiedSince(String urlRequest) {
        // The key is passed as a bound argument, unlike most lookups here, which concatenate the
        // id into the where text.
        return new Select().from(ModifiedSince.class).where("ModifiedSince.UrlRequest = ?", urlRequest).executeSingle();
    }

    public static NewsItem getNewsItem(Long newsId, boolean loadMeta, NewsType newsType) {
        NewsItem newsItem = null;
        // A null newsType throws NullPointerException here. An id with no row gives null, and no
        // metadata lookup is done.
        switch(newsType) {
            case POPULAR:
                newsItem = new Select().from(PopularNewsItem.class).where("PopularNewsItems.NewsId = " + newsId).executeSingle();
                break;
            case TEAM:
                newsItem = new Select().from(TeamNewsItem.class).where("TeamNewsItems.NewsId = " + newsId).executeSingle();
                break;
            case TOURNAMENT:
                newsItem = new Select().from(TournamentNewsItem.class).where("TournamentNewsItems.NewsId = " + newsId).executeSingle();
                break;
        }
        // The source name comes from the item's feed, and the team name and crest come from its
        // teamId. Each is set only when the lookup finds a row.
        if (loadMeta && newsItem != null) {
            Source source = getSourceOfNews(newsId, newsType);
            if (source != null) {
                newsItem.setSourceName(source.getName());
            }
            Team team = getTeam(newsItem.getTeamId());
            if (team != null) {
                newsItem.setTeamName(team.getName());
                newsItem.setCrestUrl(team.getCrestUrl());
            }
        }
        return newsItem;
    }

    // Marks unread news older than a day as read
    public static void markOldNewsAsRead(Application application) {
        // The -1 id disables the team and tournament filters, so every unread team and tournament
        // item is checked. Popular items are included whatever their read state.
        List<NewsItem> newsItems = NewsRepository.getAllNews(application, true, -1);
        List<Long> oldNewsIds = new ArrayList<Long>();
        for (NewsItem item : newsItems) {
            // Example: with the clock at 100,000,000 ms, the cutoff is 100,000,000 − 86,400,000 =
            // 13,600,000. An item created at 10,000,000 is marked, and one created at 20,000,000
            // is not.
            if (item.getCreatedAtMs() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
                oldNewsIds.add(item.getNewsId());
            }
        }
        // The items are loaded from three tables with only some columns, so only the read flag is
        // written back, in all three tables.
        NewsRepository.setNewsRead(oldNewsIds.toArray(new Long[oldNewsIds.size()]), true);
    }

    public static void saveIfPresent(Model model) {
        // A null model is ignored rather than throwing.
        if (null != model) {
            model.save();
        }
    }

    public static void markNewsRead(Long newsId) {
        ArrayList<Model> models = new ArrayList<Model>();
        // The same NewsId is looked up in all three tables, because one story can be stored as
        // more than one kind. Only rows that are not already read are collected for saving.
        PopularNewsItem popularNewsItem = new Select().from(PopularNewsItem.class).where("PopularNewsItems.NewsId = " + newsId).executeSingle();
        if (popularNewsItem != null && !popularNewsItem.isRead()) {
            popularNewsItem.setRead(true);
            models.add(popularNewsItem);
        }
        TournamentNewsItem tournamentNewsItem = new Select().from(TournamentNewsItem.class).where("TournamentNewsItems.NewsId = " + newsId).executeSingle();
        if (tournamentNewsItem != null && !tournamentNewsItem.isRead()) {
            tournamentNewsItem.setRead(true);
            models.add(tournamentNewsItem);
        }
        TeamNewsItem teamNewsItem = new Select().from(TeamNewsItem.class).where("TeamNewsItems.NewsId = " + newsId).executeSingle();
        if (teamNewsItem != null && !teamNewsItem.isRead()) {
            teamNewsItem.setRead(true);
            models.add(teamNewsItem);
        }

        // All changed rows are saved in one transaction, so either every table is updated or none
        // is. When nothing changed, the transaction is empty.
        ActiveAndroid.beginTransaction();
        try {
            for (Model m : models) {
                m.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static void bindAndInsertNews(String modifiedKey, List<? extends NewsItem> newsItem, SQLiteStatement statement) {
        // The inserts, the deletes and the ModifiedSince stamp share one transaction, so an
        // exception rolls back all of them, including the timestamp.
        ActiveAndroid.beginTransaction();
        try {
            // The list must not be empty, because the table name is taken from the first item.
            // Every item is assumed to be of that first item's class.
            String tableName = Cache.getTableName(newsItem.get(0).getClass());
            for (NewsItem item : newsItem) {
                // Each published item is upserted through the shared compiled statement. Its read
                // flag is preserved when bindValues leaves it null.
                if (item.getPublished()) {
                    item.bindValues(statement);
                    statement.execute();
                } else {
                    // An unpublished item removes any stored row with the same remote id instead
                    // of being inserted.
                    new Delete().from(item.getClass()).where(tableName + "." + item.remoteIdName() + " = " + item.remoteId()).execute();
                }
            }
            updateModifiedSince(modifiedKey);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void storeNewsItems(String modifiedKey, List<? extends NewsItem> newsItem, NewsType newsType) {
        // A null or empty list returns at once, so the ModifiedSince row for modifiedKey is not
        // updated.
        if (newsItem == null || newsItem.isEmpty()) {
            return;
        }
        switch(newsType) {
            case POPULAR:
                // The statement is compiled lazily, on the first call for this type, and is reused
                // after that.
                if (popularStatement == null) popularStatement = compileReadStatement(PopularNewsItem.class, newsItem.get(0).remoteIdName());
                bindAndInsertNews(modifiedKey, newsItem, popularStatement);
                break;
            case TEAM:
                if (teamStatement == null) teamStatement = compileReadStatement(TeamNewsItem.class, newsItem.get(0).remoteIdName());
                bindAndInsertNews(modifiedKey, newsItem, teamStatement);
                break;
            case TOURNAMENT:
                if (tournamentStatement == null) tournamentStatement = compileReadStatement(TournamentNewsItem.class, newsItem.get(0).remoteIdName());
                bindAndInsertNews(modifiedKey, newsItem, tournamentStatement);
                break;
        }
    }

    public static void saveFollowedTeams(Collection<Team> teams) {
        // The old list is cleared first and the new one is then saved row by row, outside any
        // transaction. Passing null simply clears every followed team.
        new Delete().from(FollowedTeam.class).execute();
        if (null != teams) {
            for (Team team : teams) {
                new FollowedTeam(team.getTeamId()).save();
            }
        }
    }

    public static void saveNewPopularNews(List<Long> newsIds) {
        // Existing rows are deleted before the transaction starts. The new ids are then saved in
        // one transaction, and a null newsIds throws NullPointerException at the loop after the
        // delete.
        new Delete().from(NewPopularNews.class).execute();
        ActiveAndroid.beginTransaction();
        try {
            for (Long newsId : newsIds) {
                saveIfPresent(new NewPopularNews(newsId));
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void saveBlockedSources(List<Source> blockedSources) {
        // This replaces the whole blocked set in the same way as saveFollowedTeams, and null
        // leaves nothing blocked.
        new Delete().from(BlockedSource.class).execute();
        if (null != blockedSources) {
            for (Source source : blockedSources) {
                new BlockedSource(source.getSourceId()).save();
            }
        }
    }

    public static void storePublishedModels(List<? extends PublishedModel> newsItem, String modifiedKey) {
        if (newsItem != null && !newsItem.isEmpty()) {
            // A new statement is compiled on every call with no preserved columns, so every value,
            // including null, overwrites the stored row.
            SQLiteStatement statement = Cache.openDatabase().compileStatement(buildInsertOrReplaceSql(newsItem.get(0).getClass(), null, newsItem.get(0).remoteIdName()));

            ActiveAndroid.beginTransaction();
            try {
                String tableName = Cache.getTableName(newsItem.get(0).getClass());
                for (PublishedModel item : newsItem) {
                    // A published item is upserted, while an unpublished one deletes any stored
                    // row that has the same remote id.
                    if (item.published()) {
                        item.bindValues(statement);
                        statement.execute();
                    } else {
                        new Delete().from(item.getClass()).where(tableName + "." + item.remoteIdName() + " = " + item.remoteId()).execute();
                    }
                }
                updateModifiedSince(modifiedKey);
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
                // The statement is closed only after the transaction has ended, and this happens
                // even when an insert throws.
                statement.close();
            }
        }
    }

    public static void setNewsRead(Long[] newsIds, boolean read) {
        // A null or empty array returns early, before an empty "()" list could be built.
        if (null == newsIds || newsIds.length == 0) return;
        String readValueString = read ? "1" : "0";

        // Example: the ids {5, 9} append "(5,9," and the trailing comma is then removed, giving
        // "(5,9)".
        StringBuilder stringBuilder = new StringBuilder("(");
        for (Long id : newsIds) {
            stringBuilder.append(id).append(',');
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        String whereClause = stringBuilder.append(")").toString();

        // The same read value is written to every matching row in all three news tables.
        new Update(PopularNewsItem.class).set("read = " + readValueString).where("NewsId IN " + whereClause).execute();
        new Update(TournamentNewsItem.class).set("read = " + readValueString).where("TournamentNewsItems.NewsId IN " + whereClause).execute();
        new Update(TeamNewsItem.class).set("read = " + readValueString).where("TeamNewsItems.NewsId IN " + whereClause).execute();
    }

    public static List<Tournament> getFollowedTournaments() {
        // Each followed tournament gets its country's rounded flag URL as extra info whenever the
        // country exists.
        List<Tournament> tournaments = new Select().from(Tournament.class)
                .innerJoin(FollowedTournament.class)
                .on("Tournaments.TournamentId=FollowedTournaments.TournamentId").execute();
        for (Tournament tournament : tournaments) {
            Country country = getCountry(tournament.getCountryId());
            if (null != country) {
                tournament.setExtraInfo(country.getRoundedFlagUrl());
            }
        }
        return tournaments;
    }

    public static List<Long> getPopularNewsIds(Application application) {
        // The ids keep the order of getPopularNews, which is score descending, and only ids in the
        // selected languages are included.
        List<NewsItem> newsItems = getPopularNews(application);
        List<Long> newsIds = new LinkedList<Long>();
        for (NewsItem item : newsItems) {
            newsIds.add(item.getNewsId());
        }
        return newsIds;
    }

    public static List<NewsItem> getTeamNews(Application application, boolean onlyUnread, long teamId) {
        ActiveAndroid.beginTransaction();
        try {
            ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
            // The cursor is read by column position, so the column order here must match the
            // getters below: 0 NewsId, 1 Title, through to 11 Languages.Code.
            From query = new Select("TeamNewsItems.NewsId", "TeamNewsItems.Title", "TeamNewsItems.Url", "TeamNewsItems.FeedId", "TeamNewsItems.TeamId",
                    "TeamNewsItems.CreatedAtMs", "TeamNewsItems.Read", "TeamNewsItems.LanguageId", "Teams.CrestUrl", "Sources.Name", "Teams.Name", "Languages.Code").from(TeamNewsItem.class);
            // A NULL Read value counts as unread, the same as 0.
            if (onlyUnread) {
                query.where("(TeamNewsItems.Read = 0 OR TeamNewsItems.Read IS NULL)");
            }
            // Only a positive teamId narrows the query, so 0 or -1 means all followed teams.
            if (teamId > 0) {
                query.where("TeamNewsItems.TeamId = " + teamId);
            }
            // Inner joins drop items that lack a team, feed, source or language row, and those
            // whose team is not followed. The left join with IS NULL then drops items from blocked
            // sources. The newest items come first.
            query.innerJoin(Team.class).on("TeamNewsItems.TeamId=Teams.TeamId").innerJoin(Feed.class).on("TeamNewsItems.FeedId=Feeds.FeedId")
                    .innerJoin(FollowedTeam.class).on("Teams.TeamId=FollowedTeams.TeamId").innerJoin(Source.class).on("Feeds.SourceId=Sources.SourceId").
                    innerJoin(Language.class).on("TeamNewsItems.LanguageId=Languages.LanguageId").
                    leftJoin(BlockedSource.class).on("Sources.SourceId=BlockedSources.SourceId").where("BlockedSources.SourceId IS NULL").orderBy("CreatedAtMs DESC");
            Cursor cursor = Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
            Set<String> selectedLanguages = AppSettings.getInstance(application).getSelectedLanguages();
            try {
                String title = "none";
                String lastTitle = "none";
                while (cursor.moveToNext()) {
                    // lastTitle holds the title of the row read just before the current one, so it
                    // names the last good row if this one turns out to be bad.
                    lastTitle = title;
                    // A NULL NewsId is logged with the previous title, and reading stops there.
                    // Items already collected are still returned.
                    if (cursor.isNull(0)) {
                        Crashlytics.logException(new Throwable("We got a database problem. Title before=" + lastTitle));
                        break;
                    }
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(0));
                    item.setTitle(cursor.getString(1));
                    title = item.getTitle();
                    item.setUrl(cursor.getString(2));
                    item.setFeedId(cursor.getLong(3));
                    item.setTeamId(cursor.getLong(4));
                    item.setCreatedAtMs(cursor.getLong(5));
                    item.setRead(cursor.getInt(6) > 0);
                    item.setLanguageId(cursor.getLong(7));
                    item.setCrestUrl(cursor.getString(8));
                    item.setSourceName(cursor.getString(9));
                    item.setTeamName(cursor.getString(10));
                    String lang = cursor.getString(11);
                    // The language filter is applied after each row is read, so rows outside the
                    // selected set are skipped rather than filtered in SQL.
                    if (selectedLanguages.contains(lang)) {
                        newsItems.add(item);
                    }

                }
            } finally {
                cursor.close();
            }
            // The transaction only wraps the read, and it is marked successful once the cursor has
            // been closed.
            ActiveAndroid.setTransactionSuccessful();
            return newsItems;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<Tournament> getTournaments(boolean sorted) {
        List<Tournament> tournaments;
        // Every tournament gets its country flag as extra info before the optional sort.
        tournaments = new Select().from(Tournament.class).execute();
        for (Tournament tournament : tournaments) {
            Country country = getCountry(tournament.getCountryId());
            if (null != country) {
                tournament.setExtraInfo(country.getRoundedFlagUrl());
            }
        }
        if (sorted) {
            Utils.sortTournaments(tournaments);
        }
        return tournaments;
    }

    public static Source getSourceOfNews(Long newsId, NewsType newsType) {
        // The source is found through the item's feed. It is null when either the feed or the
        // source is missing.
        Feed feed = null;
        Source source = null;
        switch(newsType) {
            case POPULAR:
                feed = new Select().from(Feed.class).join(PopularNewsItem.class)
                        .on("Feeds.FeedId=PopularNewsItems.FeedId").where("PopularNewsItems.NewsId=" + newsId).executeSingle();
                break;
            case TEAM:
                feed = new Select().from(Feed.class).join(TeamNewsItem.class)
                        .on("Feeds.FeedId=TeamNewsItems.FeedId").where("TeamNewsItems.NewsId=" + newsId).executeSingle();
                break;
            case TOURNAMENT:
                feed = new Select().from(Feed.class).join(TournamentNewsItem.class)
                        .on("Feeds.FeedId=TournamentNewsItems.FeedId").where("TournamentNewsItems.NewsId=" + newsId).executeSingle();
                break;
        }
        if (feed != null) {
            source = getSource(feed.getSourceId());
        }
        return source;
    }

    public static void deleteOldNews(Long olderThan) {
        // olderThan is an epoch-millisecond cutoff. Rows are deleted from all three tables
        // whatever their read state.
        new Delete().from(TeamNewsItem.class).where("createdAtMs < ?", olderThan).execute();
        new Delete().from(TournamentNewsItem.class).where("createdAtMs < ?", olderThan).execute();
        new Delete().from(PopularNewsItem.class).where("createdAtMs < ?", olderThan).execute();
    }

    private static void updateModifiedSince(String modifiedKey) {
        // A null key leaves every ModifiedSince row untouched.
        if (null != modifiedKey) {
            ModifiedSince modifiedSince = getModifiedSince(modifiedKey);
            if (null == modifiedSince) {
                modifiedSince = new ModifiedSince();
                modifiedSince.setUrlRequest(modifiedKey);
            }
            // This sets the stamp for a new row or an existing one, so each request key keeps a
            // single row holding the time of its last stored batch.
            modifiedSince.setDate(System.currentTimeMillis());
            modifiedSince.save();
        }
    }

    public static void saveFollowedTournaments(Collection<Tournament> tournaments) {
        // This replaces the followed-tournament set, and null clears it.
        new Delete().from(FollowedTournament.class).execute();
        if (null != tournaments) {
            for (Tournament tournament : tournaments) {
                new FollowedTournament(tournament.getTournamentId()).save();
            }
        }
    }

    public static Integer countFollowedTournaments() {
        // The count covers every FollowedTournament row, whether or not a matching tournament
        // exists.
        return new Select().from(FollowedTournament.class).count();
    }

    public static List<NewsItem> getPopularNews(Application application) {
        ActiveAndroid.beginTransaction();
        try {
            ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
            // The columns match the same 0 to 11 positions as getTeamNews, so the mapping below
            // lines up.
            From query = new Select("PopularNewsItems.NewsId", "PopularNewsItems.Title", "PopularNewsItems.Url", "PopularNewsItems.FeedId", "PopularNewsItems.TeamId",
                    "PopularNewsItems.CreatedAtMs", "PopularNewsItems.Read", "PopularNewsItems.LanguageId", "Teams.CrestUrl", "Sources.Name", "Teams.Name", "Languages.Code").from(PopularNewsItem.class);
            // Unlike team and tournament news, popular news ignores read state, followed teams and
            // blocked sources. It is ordered by score, highest first.
            query.innerJoin(Team.class).on("PopularNewsItems.TeamId=Teams.TeamId").innerJoin(Feed.class).on("PopularNewsItems.FeedId=Feeds.FeedId").innerJoin(Source.class)
                    .on("Feeds.SourceId=Sources.SourceId").innerJoin(Language.class).on("PopularNewsItems.LanguageId=Languages.LanguageId").orderBy("Score DESC");

            Cursor cursor = Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
            Set<String> selectedLanguages = AppSettings.getInstance(application).getSelectedLanguages();
            try {
                while (cursor.moveToNext()) {
                    // A NULL NewsId stops reading and logs "none" as the previous title, because
                    // no title is tracked here.
                    if (cursor.isNull(0)) {
                        Crashlytics.logException(new Throwable("We got a database problem. Title before=none"));
                        break;
                    }
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(0));
                    item.setTitle(cursor.getString(1));
                    item.setUrl(cursor.getString(2));
                    item.setFeedId(cursor.getLong(3));
                    item.setTeamId(cursor.getLong(4));
                    item.setCreatedAtMs(cursor.getLong(5));
                    item.setRead(cursor.getInt(6) > 0);
                    item.setLanguageId(cursor.getLong(7));
                    item.setCrestUrl(cursor.getString(8));
                    item.setSourceName(cursor.getString(9));
                    item.setTeamName(cursor.getString(10));
                    String lang = cursor.getString(11);
                    // Only rows whose language code is in the selected set are returned.
                    if (selectedLanguages.contains(lang)) {
                        newsItems.add(item);
                    }

                }
            } finally {
                cursor.close();
            }
            ActiveAndroid.setTransactionSuccessful();
            return newsItems;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<NewsItem> getTournamentNews(Application application, boolean onlyUnread, long tournamentId) {
        ActiveAndroid.beginTransaction();
        try {
            ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
            // The columns follow the same 0 to 11 layout as the other two readers.
            From query = new Select("TournamentNewsItems.NewsId", "TournamentNewsItems.Title", "TournamentNewsItems.Url", "TournamentNewsItems.FeedId", "TournamentNewsItems.TeamId",
                    "TournamentNewsItems.CreatedAtMs", "TournamentNewsItems.Read", "TournamentNewsItems.LanguageId", "Teams.CrestUrl", "Sources.Name", "Teams.Name", "Languages.Code").from(TournamentNewsItem.class);
            if (onlyUnread) {
                query.where("(TournamentNewsItems.Read = 0 OR TournamentNewsItems.Read IS NULL)");
            }
            // The tournament is reached through the item's team (Teams.TournamentId), so a
            // positive tournamentId keeps news for every team in that tournament.
            if (tournamentId > 0) {
                query.where("Tournaments.TournamentId = " + tournamentId);
            }
            // Items must belong to a followed tournament and have a feed, source and language row.
            // Items from blocked sources are left out, and the newest come first.
            query.innerJoin(Team.class).on("TournamentNewsItems.TeamId=Teams.TeamId").innerJoin(Tournament.class).on("Teams.TournamentId=Tournaments.TournamentId").innerJoin(Feed.class)
                    .on("TournamentNewsItems.FeedId=Feeds.FeedId").innerJoin(FollowedTournament.class).on("Tournaments.TournamentId=FollowedTournaments.TournamentId").innerJoin(Source.class).on("Feeds.SourceId=Sources.SourceId").
                    innerJoin(Language.class).on("TournamentNewsItems.LanguageId=Languages.LanguageId").
                    leftJoin(BlockedSource.class).on("Sources.SourceId=BlockedSources.SourceId").where("BlockedSources.SourceId IS NULL").orderBy("CreatedAtMs DESC");
            Cursor cursor = Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
            Set<String> selectedLanguages = AppSettings.getInstance(application).getSelectedLanguages();
            try {
                while (cursor.moveToNext()) {
                    // This works like getTeamNews except that no previous title is tracked.
                    if (cursor.isNull(0)) {
                        Crashlytics.logException(new Throwable("We got a database problem. Title before=none"));
                        break;
                    }
                    NewsItem item = new NewsItem();
                    item.setNewsId(cursor.getLong(0));
                    item.setTitle(cursor.getString(1));
                    item.setUrl(cursor.getString(2));
                    item.setFeedId(cursor.getLong(3));
                    item.setTeamId(cursor.getLong(4));
                    item.setCreatedAtMs(cursor.getLong(5));
                    item.setRead(cursor.getInt(6) > 0);
                    item.setLanguageId(cursor.getLong(7));
                    item.setCrestUrl(cursor.getString(8));
                    item.setSourceName(cursor.getString(9));
                    item.setTeamName(cursor.getString(10));
                    String lang = cursor.getString(11);
                    if (selectedLanguages.contains(lang)) {
                        newsItems.add(item);
                    }

                }
            } finally {
                cursor.close();
            }
            ActiveAndroid.setTransactionSuccessful();
            return newsItems;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static Source getSource(Long sourceId) {
        // This gives the first source with the id, or null when there is none.
        return new Select().from(Source.class).where("Sources.SourceId = " + sourceId).executeSingle();
    }

    public static Integer countFollowedTeams() {
        return new Select().from(FollowedTeam.class).count();
    }

    public static Team getTeam(Long teamId) {
        return new Select().from(Team.class).where("Teams.TeamId = " + teamId).executeSingle();
    }

    public static Integer countBlockedSources() {
        return new Select().from(BlockedSource.class).count();
    }

    public static Country getCountry(Long countryId) {
        return new Select().from(Country.class).where("Countries.CountryId = " + countryId).executeSingle();
    }

    public static List<Source> getBlockedSources() {
        // The inner join returns full Source rows only for ids present in BlockedSources.
        return new Select().from(Source.class).innerJoin(BlockedSource.class)
                .on("Sources.SourceId=BlockedSources.SourceId").execute();
    }

    public static Feed getFeed(Long feedId) {
        return new Select().from(Feed.class).where("Feeds.FeedId=" + feedId).executeSingle();
    }

    public static ArrayList<Long> getNewPopularNewsIds() {
        // This returns the ids stored by the last saveNewPopularNews call, in query order.
        List<NewPopularNews> newPopularNewsItems = new Select().from(NewPopularNews.class).execute();
        ArrayList<Long> list = new ArrayList<Long>();
        for (NewPopularNews item : newPopularNewsItems) {
            list.add(item.getNewsId());
        }
        return list;
    }
}
