// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/** Entry points to the database that the Application set up. */
public final class ActiveAndroid {
    private ActiveAndroid() {}

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    /** Commits when setTransactionSuccessful was called since beginTransaction, otherwise rolls back. */
    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    /**
     * Rows are read from the database on every query and no loaded object is kept, so there is no
     * object cache to empty: callers always see the stored rows.
     */
    public static void clearCache() {
    }
}
