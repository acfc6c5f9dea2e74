// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.Collections;

/**
 * UPDATE of one table with SET and WHERE clauses passed through as written.
 */
public final class Update {

    private final String tableName;
    private String set;
    private String where;

    public Update(Class<? extends Model> table) {
        this.tableName = Cache.getTableName(table);
    }

    public Update set(String set) {
        this.set = set;
        return this;
    }

    public Update where(String where) {
        this.where = where;
        return this;
    }

    public void execute() {
        if (set == null) {
            throw new IllegalStateException("Update of " + tableName + " without set");
        }
        String sql = "UPDATE " + tableName + " SET " + set + (where == null ? "" : " WHERE " + where);
        From.executeUpdateDelete(sql, Collections.emptyList());
    }
}
