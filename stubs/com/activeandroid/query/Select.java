// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * SELECT of the given columns, as written (e.g. "Teams.Name"); with none, every column of the
 * table given to from, so joined tables do not add columns to the loaded models.
 */
public final class Select {

    private final String[] columns;

    public Select(String... columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, columns);
    }
}
