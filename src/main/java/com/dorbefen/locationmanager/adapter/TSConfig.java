/*
 * Stores the library's settings as separate SharedPreferences entries in one private file named
 * after this class. Each getter reads fresh, so every component sees the latest value.
 * updateWithJSONObject merges a JSON configuration in one edit, while single setters save one key
 * each. Both use apply, so the in-memory values change at once and the disk write follows in the
 * background. A key that was never set falls back to the default written in its getter.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, one per app, kept in SharedPreferences.
 */
public class TSConfig {
    public static final String ENABLED = "enabled";
    public static final String TRACKING_MODE = "trackingMode";
    public static final String IS_MOVING = "isMoving";
    public static final String ODOMETER = "odometer";
    public static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    public static final String MAX_DAYS_TO_PERSIST = "maxDaysToPersist";
    public static final String PERSIST = "persist";
    public static final String AUTO_SYNC = "autoSync";
    public static final String URL = "url";
    public static final String PARAMS = "params";
    private static final String PLUGIN_PREFIX = "plugin.";

    /**
     * Keys that updateWithJSONObject copies with a conversion for their type; a key listed in
     * neither array and not handled there is ignored.
     */
    private static final String[] BOOLEAN_KEYS = {ENABLED, IS_MOVING, PERSIST, AUTO_SYNC};
    private static final String[] INT_KEYS = {TRACKING_MODE, MAX_RECORDS_TO_PERSIST, MAX_DAYS_TO_PERSIST};

    private static TSConfig instance;

    private final SharedPreferences prefs;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(TSConfig.class.getName(), Context.MODE_PRIVATE);
    }

    public boolean getEnabled() {
        return prefs.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(ENABLED, enabled).apply();
    }

    /**
     * @return 1 when locations are tracked, 0 when only geofences are monitored.
     */
    public int getTrackingMode() {
        return prefs.getInt(TRACKING_MODE, 1);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt(TRACKING_MODE, trackingMode).apply();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean(IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean(IS_MOVING, isMoving).apply();
    }

    public float getOdometer() {
        return prefs.getFloat(ODOMETER, 0f);
    }

    /**
     * @return the most locations to keep; -1 keeps all.
     */
    public int getMaxRecordsToPersist() {
        // LocationDAO treats any value of 0 or less as no limit, not only -1.
        return prefs.getInt(MAX_RECORDS_TO_PERSIST, -1);
    }

    public int getMaxDaysToPersist() {
        // Defaults to one day; LocationDAO skips the age prune when this is 0 or less.
        return prefs.getInt(MAX_DAYS_TO_PERSIST, 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean(PERSIST, true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean(AUTO_SYNC, true);
    }

    public String getUrl() {
        return prefs.getString(URL, "");
    }

    public JSONObject getParams() {
        try {
            // An unparsable stored string yields an empty object, so sync sends no params instead
            // of failing.
            return new JSONObject(prefs.getString(PARAMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    public void setPluginForEvent(int pluginId, String eventKey) {
        // The plugin id is stored under the prefix plus the event key, e.g. event key k is stored
        // as plugin.k.
        prefs.edit().putInt(PLUGIN_PREFIX + eventKey, pluginId).apply();
    }

    /**
     * @return the id of the plugin recorded for the event, 0 when none.
     */
    public int getPluginForEvent(String eventKey) {
        return prefs.getInt(PLUGIN_PREFIX + eventKey, 0);
    }

    /**
     * Takes and saves each known key that the object holds.
     */
    public void updateWithJSONObject(JSONObject config) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : BOOLEAN_KEYS) {
            // optBoolean also accepts the strings "true" and "false", and gives false for any
            // other value that is present.
            if (config.has(key)) editor.putBoolean(key, config.optBoolean(key));
        }
        for (String key : INT_KEYS) {
            // optInt truncates doubles, parses numeric strings and gives 0 for any other value
            // that is present.
            if (config.has(key)) editor.putInt(key, config.optInt(key));
        }
        // The odometer narrows from double to float, matching getOdometer.
        if (config.has(ODOMETER)) editor.putFloat(ODOMETER, (float) config.optDouble(ODOMETER));
        if (config.has(URL)) editor.putString(URL, config.optString(URL));
        // params is saved only when it is a JSON object; any other value leaves the stored params
        // unchanged.
        JSONObject params = config.optJSONObject(PARAMS);
        if (params != null) editor.putString(PARAMS, params.toString());
        // One apply commits every change together, so readers never see half an update.
        editor.apply();
    }
}
