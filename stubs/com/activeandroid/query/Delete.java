// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE of the rows that the From's where clauses select (all rows without one). */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, null, true);
    }
}
