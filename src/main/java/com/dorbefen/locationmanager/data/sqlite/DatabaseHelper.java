/*
 * Opens the library's SQLite file at schema version 1 through one process-wide helper, which
 * GeofenceDAO and LocationDAO share; both tables are created on first open.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's one SQLite database: the stored locations and the geofences.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static DatabaseHelper instance;

    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id grows with each insert and timestamp holds the insertion time in milliseconds;
        // LocationDAO orders and prunes rows by both.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT)");
        // identifier is the key, so a replace-on-conflict insert overwrites a geofence of the same
        // identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
