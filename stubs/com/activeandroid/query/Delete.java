// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * DELETE FROM the given table; the rows are chosen by From.where and removed by From.execute.
 */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
