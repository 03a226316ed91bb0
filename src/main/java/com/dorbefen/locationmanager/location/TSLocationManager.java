/*
 * Wraps the platform LocationManager in one process-wide instance, built from the application
 * context, to choose a location provider.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the best enabled provider of the platform, or null when none is enabled.
     */
    public String getCurrentLocationProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing true limits the choice to providers that are enabled now; when no enabled
        // provider meets fine accuracy, the platform loosens the criteria and may return a coarser
        // one.
        return locationManager.getBestProvider(criteria, true);
    }
}
