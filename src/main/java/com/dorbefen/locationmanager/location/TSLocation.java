/*
 * Wraps a platform Location with the activity, the provider, and the motion state and odometer
 * that TSConfig holds when it is built. It renders this as the JSON that LocationDAO stores and
 * sync posts. The config is read in the constructor, so a later change of pace or odometer does
 * not alter a location already made.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location of the library: the platform's location with its extras, the activity, the provider,
 * and the motion state and odometer at the time it was taken.
 */
public class TSLocation {
    private final Location location;
    private final Bundle extras;
    private final String activity;
    private final String provider;
    private final boolean isMoving;
    private final float odometer;

    public TSLocation(Context context, Location location, String activity) {
        // Uses the platform location's own provider when none is given.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, String activity, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        // An empty Bundle is used when the location has no extras, so toJson can always iterate
        // over them.
        this.extras = (location.getExtras() == null) ? new Bundle() : location.getExtras();
        this.activity = activity;
        this.provider = provider;
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * @return the JSON that is stored and synced.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The platform bearing is published under the name heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap converts each extra to a JSON-compatible value, e.g. collections become
                // JSON arrays, and values it cannot convert become null.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            // This is the fix time from the platform, not the time the row is stored.
            json.put("timestamp", location.getTime());
            json.put("coords", coords);
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("activity", activity);
            json.put("provider", provider);
            json.put("extras", extrasJson);
        } catch (JSONException e) {
            // put fails only on non-finite numbers, so a NaN or infinite coordinate surfaces as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
