// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid;

/**
 * Transactions on the database opened by Cache.
 */
public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
