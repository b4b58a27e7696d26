// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** SELECT of whole rows (no columns given) or of the given columns only. */
public final class Select {
    private final String[] columns;

    public Select() {
        this.columns = null;
    }

    public Select(String... columns) {
        this.columns = columns.length == 0 ? null : columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, columns, false);
    }
}
