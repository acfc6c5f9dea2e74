// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds the database and the table info of each model class. initialize (called by
 * com.activeandroid.app.Application) opens the database and creates the tables of the models.
 */
public final class Cache {

    private static final ConcurrentMap<Class<?>, TableInfo> TABLE_INFOS =
            new ConcurrentHashMap<Class<?>, TableInfo>();

    private static DatabaseHelper helper;

    private Cache() {
    }

    /**
     * Opens (creating if needed) the named database with a table for each model. A database opened
     * by an earlier call is closed first.
     */
    public static synchronized void initialize(Context context, String databaseName, int databaseVersion,
                                               List<Class<? extends Model>> models) {
        // A second call closes and reopens the database in this stub; ActiveAndroid itself ignores
        // initialize once it is initialized.
        if (helper != null) {
            helper.close();
            helper = null;
        }
        List<TableInfo> tables = new ArrayList<TableInfo>();
        for (Class<? extends Model> model : models) {
            tables.add(getTableInfo(model));
        }
        DatabaseHelper newHelper = new DatabaseHelper(context, databaseName, databaseVersion, tables);
        newHelper.getWritableDatabase();
        helper = newHelper;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("The database is not open: the application class must be "
                    + "com.activeandroid.app.Application (or a subclass) with AA_DB_NAME, AA_DB_VERSION "
                    + "and AA_MODELS meta-data");
        }
        return helper.getWritableDatabase();
    }

    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = TABLE_INFOS.get(type);
        if (info == null) {
            TableInfo created = new TableInfo(type);
            info = TABLE_INFOS.putIfAbsent(type, created);
            if (info == null) {
                info = created;
            }
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    /**
     * No serializers are registered: every stored field has a built-in SQL type, so this is
     * always null.
     */
    public static TypeSerializer getParserForType(Class<?> type) {
        // Always null in this stub; ActiveAndroid registers built-in serializers, such as for
        // dates, and returns them here.
        return null;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private final List<TableInfo> tables;

        DatabaseHelper(Context context, String name, int version, List<TableInfo> tables) {
            super(context, name, null, version);
            this.tables = tables;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Adds the tables of models that are new; existing tables are kept as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only creates tables here; ActiveAndroid's helper also runs migration scripts on
            // upgrade.
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            for (TableInfo table : tables) {
                for (String sql : table.getCreateStatements()) {
                    db.execSQL(sql);
                }
            }
        }
    }
}
