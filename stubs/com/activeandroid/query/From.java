// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The FROM part of a Select or a Delete. Joins, where clauses and the order can be added in any
 * order; the SQL always reads SELECT ... FROM ... joins WHERE ... ORDER BY .... Each where clause
 * is ANDed to the earlier ones as written; its arguments follow the earlier ones.
 */
public final class From {

    private final Class<? extends Model> type;
    private final String tableName;
    /**
     * The Select's columns, or null for a Delete.
     */
    private final String[] columns;
    private final StringBuilder joins = new StringBuilder();
    private final List<String> whereClauses = new ArrayList<String>();
    private final List<Object> arguments = new ArrayList<Object>();
    private String orderBy;

    From(Class<? extends Model> type, String[] columns) {
        this.type = type;
        this.tableName = Cache.getTableName(type);
        this.columns = columns;
    }

    public Join join(Class<? extends Model> table) {
        return new Join(this, table, "JOIN");
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join(this, table, "LEFT JOIN");
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, table, "INNER JOIN");
    }

    From addJoin(String joinSql) {
        joins.append(joinSql);
        return this;
    }

    public From where(String clause) {
        whereClauses.add(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        whereClauses.add(clause);
        Collections.addAll(arguments, args);
        return this;
    }

    /**
     * Replaces any earlier order.
     */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        if (columns == null) {
            return "DELETE FROM " + tableName + joins + whereSql();
        }
        String columnList;
        if (columns.length == 0) {
            // ActiveAndroid writes * here, so with joins its rows also carry the joined tables'
            // columns.
            columnList = tableName + ".*";
        } else {
            StringBuilder list = new StringBuilder();
            for (String column : columns) {
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(column);
            }
            columnList = list.toString();
        }
        return "SELECT " + columnList + " FROM " + tableName + joins + whereSql()
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
    }

    /**
     * The where arguments as strings, for SQLiteDatabase.rawQuery: booleans as 1 or 0, models as
     * their id, enums as their name.
     */
    public String[] getArguments() {
        String[] strings = new String[arguments.size()];
        for (int i = 0; i < strings.length; i++) {
            Object value = sqlValue(arguments.get(i));
            strings[i] = value == null ? null : value.toString();
        }
        return strings;
    }

    /**
     * For a Select, the loaded rows; for a Delete, the rows are deleted and the list is empty.
     */
    public <T extends Model> List<T> execute() {
        if (columns == null) {
            executeUpdateDelete(toSql(), arguments);
            // ActiveAndroid returns null after a delete and notifies the content resolver of the
            // change; this stub returns an empty list and notifies nothing.
            return new ArrayList<T>();
        }
        return query(toSql());
    }

    /**
     * The first row of a Select, or null if there is none.
     */
    public <T extends Model> T executeSingle() {
        // ActiveAndroid also accepts a Delete here, removing at most one row and returning null;
        // this stub throws.
        requireSelect();
        List<T> rows = query(toSql() + " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The number of rows a Select finds.
     */
    public int count() {
        requireSelect();
        Cursor cursor = Cache.openDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + tableName + joins + whereSql(), getArguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereSql() {
        if (whereClauses.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < whereClauses.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(whereClauses.get(i));
        }
        return sql.toString();
    }

    private void requireSelect() {
        if (columns == null) {
            throw new IllegalStateException("Only a Select can be read; use execute() to delete");
        }
    }

    private <T extends Model> List<T> query(String sql) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, getArguments());
        List<T> rows = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                // Always a new instance, whereas ActiveAndroid first reuses an instance with the
                // same id from its entity cache.
                T row = newRow();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T newRow() {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /**
     * Runs an UPDATE or DELETE with the arguments bound by type.
     */
    static void executeUpdateDelete(String sql, List<?> args) {
        SQLiteStatement statement = Cache.openDatabase().compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                Object value = sqlValue(args.get(i));
                int index = i + 1;
                if (value == null) {
                    statement.bindNull(index);
                } else if (value instanceof Long) {
                    statement.bindLong(index, (Long) value);
                } else if (value instanceof Double) {
                    statement.bindDouble(index, (Double) value);
                } else {
                    statement.bindString(index, value.toString());
                }
            }
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * A Long, Double, String or null for the given argument.
     */
    private static Object sqlValue(Object value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            return ((Number) value).longValue();
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value == null ? null : value.toString();
    }
}
