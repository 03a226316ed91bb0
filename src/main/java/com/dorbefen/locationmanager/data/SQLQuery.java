/*
 * Holds no state, so every query from create is the same whole-log query.
 */
package com.dorbefen.locationmanager.data;

/**
 * A query of the log; create() gives the query for the whole log.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
