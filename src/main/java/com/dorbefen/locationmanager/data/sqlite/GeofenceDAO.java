/*
 * Maps TSGeofence objects to rows of the geofences table and back, through the shared
 * DatabaseHelper. create writes every field with replace-on-conflict. find rebuilds a geofence
 * through TSGeofence.Builder, so the Builder's checks apply again to stored data. destroy and
 * destroyAll remove rows. Each call gets its database from the helper, which returns the same open
 * database while it stays open.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences, kept in the library's database.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final DatabaseHelper db;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        db = DatabaseHelper.getInstance(context);
    }

    /**
     * Stores the geofence, replacing one of the same identifier.
     */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // The boolean flags are bound as 1 or 0, which find turns back into booleans with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // extras is saved as its JSON text and parsed again by find.
        values.put("extras", geofence.getExtras().toString());
        // CONFLICT_REPLACE deletes the row with the same identifier and inserts this one, so
        // create also serves as an update.
        db.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the stored geofence, or null when there is none of that identifier.
     */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = db.getReadableDatabase().query(DatabaseHelper.GEOFENCES, null, "identifier = ?",
                new String[]{identifier}, null, null, null)) {
            // No row for the identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Rebuilding through the Builder reapplies its checks, so a stored radius of 0 or less
            // throws here.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")))
                    .setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")))
                    .setRadius(cursor.getFloat(cursor.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(cursor.getInt(cursor.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("extras"))))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Unparsable extras or a row the Builder rejects are logged and also give null, so
            // callers cannot tell them from a missing geofence.
            TSLog.logger.error(TSLog.error("GeofenceDAO.find " + identifier + ": " + e.getMessage()), e);
            return null;
        }
    }

    /**
     * @return whether a geofence of that identifier was removed.
     */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed; because identifier is the primary key, that
        // number is 0 or 1.
        return db.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, null, null);
    }
}
