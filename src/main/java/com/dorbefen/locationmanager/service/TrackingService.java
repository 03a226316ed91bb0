/*
 * Starts and stops platform location requests: startTracking checks permission and provider,
 * clears any earlier request, marks the config enabled and registers one listener that wraps each
 * fix in a TSLocation. It asks for continuous updates in tracking mode 1 and a single update
 * otherwise. The static listener is the shared state that stopTracking removes, and startTracking
 * calls stopTracking first, so a restart never leaves two listeners registered.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the platform's LocationManager for locations: updates while the tracking mode is 1,
 * one fix in mode 0.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_NO_PROVIDER = 2;

    private static final long INTERVAL_MS = 1000L;

    /**
     * Null when not tracking; it is read and written only inside the class-locked methods.
     */
    private static LocationListener listener;

    /**
     * Turns tracking on; the first fix reaches the callback, each fix is posted on EventBus.
     */
    public static synchronized void startTracking(Context context, final TSLocationCallback callback) {
        final Context appContext = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(appContext);
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.warn(TSLog.warn("startTracking: location permission denied"));
            // Returning here leaves any earlier listener registered and the config unchanged.
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        String provider = TSLocationManager.getInstance(appContext).getCurrentLocationProvider();
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("startTracking: no location provider is enabled"));
            callback.onError(ERROR_NO_PROVIDER);
            return;
        }
        stopTracking(appContext);
        config.setEnabled(true);
        listener = new LocationListener() {
            // Only the first fix after this start reaches the callback; every fix, that one
            // included, is posted to EventBus.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLocation tsLocation = new TSLocation(appContext, location, ActivityRecognitionService.getLastActivity());
                EventBus.getDefault().post(tsLocation);
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        LocationManager locationManager = getLocationManager(appContext);
        // Any mode but 1, 0 included, takes the single-update branch; the listener then stays set
        // after its one fix until stopTracking.
        if (config.getTrackingMode() == 1) {
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, listener, Looper.getMainLooper());
        } else {
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        }
    }

    /**
     * Restarts tracking in the given mode.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Not synchronized: the mode is saved before startTracking reads it. If that start fails
        // on permission or provider, the new mode stays saved while the old request keeps running.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        startTracking(context, callback);
    }

    /**
     * Removes the location updates that tracking asked for.
     */
    public static synchronized void stopTracking(Context context) {
        if (listener != null) {
            getLocationManager(context).removeUpdates(listener);
            listener = null;
        }
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
