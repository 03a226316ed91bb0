/*
 * Keeps tracked locations as JSON rows until sync sends them, and bounds the table by age and by
 * count on every insert. All methods synchronize on the one shared instance. An insert and its
 * pruning therefore never interleave with a read or a removal by sync.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, kept in the library's database until they are synced.
 */
public class LocationDAO {
    private static LocationDAO instance;

    private final Context context;
    private final DatabaseHelper db;

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
        db = DatabaseHelper.getInstance(context);
    }

    /**
     * Stores the location, then drops records stored longer ago than maxDaysToPersist and beyond maxRecordsToPersist.
     *
     * @return whether the location was stored.
     */
    public synchronized boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The row timestamp is the insertion time, not the fix time inside the JSON, so ordering
        // and age pruning follow when rows were stored.
        values.put("timestamp", now);
        values.put("data", location.toJson().toString());
        // insert returns -1 when the row could not be written, and nothing is pruned then.
        if (database.insert(DatabaseHelper.LOCATIONS, null, values) == -1) {
            return false;
        }
        if (config.getMaxDaysToPersist() > 0) {
            // E.g. a maxDaysToPersist of 1 drops rows stored more than 86,400,000 ms before this
            // insert; a value of 0 or less skips this step.
            long oldest = now - TimeUnit.DAYS.toMillis(config.getMaxDaysToPersist());
            database.delete(DatabaseHelper.LOCATIONS, "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
        if (config.getMaxRecordsToPersist() > 0) {
            // Keeps the newest N rows by timestamp, with id breaking ties, e.g. a limit of 3 over
            // 5 rows deletes the 2 oldest; the age prune has already run.
            database.delete(DatabaseHelper.LOCATIONS, "id NOT IN (SELECT id FROM " + DatabaseHelper.LOCATIONS
                    + " ORDER BY timestamp DESC, id DESC LIMIT ?)", new String[]{String.valueOf(config.getMaxRecordsToPersist())});
        }
        return true;
    }

    /**
     * @return every stored location, oldest first.
     */
    public synchronized List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().query(DatabaseHelper.LOCATIONS, new String[]{"id", "data"},
                null, null, null, null, "timestamp ASC, id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // Rows whose data fails to parse are logged and skipped; they stay in the
                    // table, because sync removes only the records returned here.
                    records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("LocationDAO: unreadable record " + cursor.getLong(0)), e);
                }
            }
        }
        return records;
    }

    public synchronized void remove(List<LocationModel> records) {
        SQLiteDatabase database = db.getWritableDatabase();
        for (LocationModel record : records) {
            // One delete runs per id; an id that is already gone deletes nothing.
            database.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(record.getId())});
        }
    }
}
