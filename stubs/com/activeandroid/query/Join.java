// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * A join waiting for its ON condition; it is added to the query only when on is called.
 */
public final class Join {

    private final From from;
    private final String joinSql;

    Join(From from, Class<? extends Model> table, String kind) {
        this.from = from;
        this.joinSql = " " + kind + " " + Cache.getTableName(table);
    }

    /**
     * ActiveAndroid lists a join as soon as join is called, even when on never follows.
     */
    public From on(String on) {
        return from.addJoin(joinSql + " ON " + on);
    }
}
