/*
 * Holds a platform GeofencingEvent together with the library's TSGeofence and TSLocation for it.
 * All three are fixed at construction and returned by getters without checks, so any of them is
 * null when the caller passed null.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

public class GeofenceEvent {
    private final GeofencingEvent geofencingEvent;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.geofencingEvent = geofencingEvent;
        this.geofence = geofence;
        this.location = location;
    }

    public GeofencingEvent getGeofencingEvent() {
        return geofencingEvent;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
