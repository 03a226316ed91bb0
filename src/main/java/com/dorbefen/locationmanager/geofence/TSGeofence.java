/*
 * An immutable geofence value that only its Builder can create, and only after checking for an
 * identifier, a centre and a positive radius. GeofenceDAO stores each field in a row and rebuilds
 * geofences through the same Builder, so the checks also hold for geofences read back. The notify
 * flags default to false, loiteringDelay to 0, and extras to an empty JSON object.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A geofence that the library monitors.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * extras is held as given and not copied, so changing that JSONObject later also changes this
     * geofence's extras.
     */
    private final JSONObject extras;

    /**
     * The constructor is private, so only build() creates instances, after its checks.
     */
    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public static class Builder {
        private String identifier;
        /**
         * The coordinates and radius are boxed, so null means not set and build can tell a missing
         * value from 0.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry = false;
        private boolean notifyOnExit = false;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        /**
         * Each builder starts with its own empty extras object.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws TSGeofence.Exception {
            // A null identifier and an empty identifier are both rejected.
            if (identifier == null || identifier.isEmpty()) {
                throw new TSGeofence.Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new TSGeofence.Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // A radius of 0 or less counts as missing, e.g. setRadius(0f) still throws.
            if (radius == null || radius <= 0) {
                throw new TSGeofence.Exception("Geofence " + identifier + " needs a radius");
            }
            return new TSGeofence(this);
        }
    }

    /**
     * A checked exception; inside TSGeofence the simple name Exception refers to this class, not
     * java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
