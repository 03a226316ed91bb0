/*
 * Processes a geofencing event in one pass inside the background task identified by taskId. The
 * transition type picks a log header and a debug sound. The triggering location gets odometer,
 * battery and charging extras, and a TSLocation built from it is posted on the default EventBus.
 * Each triggering geofence found in GeofenceDAO then yields a GeofenceEvent, whose location is
 * handed to a plugin, stored locally or skipped before the event is posted. Each geofence's
 * handling ends with a call that stops the task one second later, made either directly or from the
 * sync callback.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Headless Geofence wakeup.
 *
 */
public class GeofenceHandler {
    public static String TAG = Application.decrypt("");

    /**
     * Handed back to BackgroundTaskManager.stopBackgroundTask once handling finishes.
     */
    private int taskId;
    private Context context;

    public GeofenceHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;

        // All work runs inside the constructor, so both fields must be assigned before this call,
        // and creating the object is what processes the event.
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Stops the background task after the given delay.
     */
    private void scheduleTaskStop(long delay) {
        // Posting through a main-looper Handler runs the stop on the main thread after delay
        // milliseconds, whatever thread calls this. Each call posts its own independent stop, and
        // nothing here cancels one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decrypt(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Adds odometer and battery extras to the location.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        // The location may arrive without extras, so a fresh Bundle is used. It is always written
        // back with setExtras at the end, and handleGeofenceEvent depends on that when it reads
        // the extras again.
        if (extras == null) extras = new Bundle();

        extras.putString(Application.decrypt(""), Application.decrypt(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.decrypt(""), odometer);

        IntentFilter    ifilter = new IntentFilter(Application.decrypt(""));
        // Registering a null receiver does not subscribe to anything; it only returns the current
        // sticky broadcast for the filter, if there is one. A null result skips every
        // battery-related extra.
        Intent          batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(Application.decrypt(""), -1);
            int scale = batteryStatus.getIntExtra(Application.decrypt(""), -1);

            // Level divided by scale gives a fraction, e.g. level 45 with scale 100 stores 0.45.
            float batteryLevel = (float) level / (float) scale;
            extras.putFloat(Application.decrypt(""), batteryLevel);

            int status = batteryStatus.getIntExtra(Application.decrypt(""), -1);
            // A full battery is reported as charging too.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decrypt(""), isCharging);
        }

        location.setExtras(extras);
    }

    /**
     * Logs the transition, then fires the location event and a geofence event for each triggering geofence.
     */
    private void handleGeofenceEvent(final GeofencingEvent geofencingEvent) {
        String header = Application.decrypt("");
        // Any transition other than these three keeps the initial header and plays the default
        // sound.
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                header = Application.decrypt("");
                TSMediaPlayer.getInstance().debug(context, Application.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                header = Application.decrypt("");
                TSMediaPlayer.getInstance().debug(context, Application.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                header = Application.decrypt("");
                TSMediaPlayer.getInstance().debug(context, Application.decrypt(""));
                break;
            default:
                TSMediaPlayer.getInstance().debug(context, "");
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decrypt("") + header));
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decrypt(""));

        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();

        // Must run before location.getExtras() below, which expects the bundle this call sets.
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Fire the TSLocation event for the location which triggered the geofence event.
        Bundle triggerLocationExtras = location.getExtras();
        triggerLocationExtras.putBoolean(Application.decrypt(""), config.getIsMoving());
        triggerLocationExtras.putFloat(Application.decrypt(""), config.getOdometer());
        // This TSLocation carries the current location provider, unlike the per-geofence ones
        // built in the loop. It is posted once per event, before any GeofenceEvent.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Iterate triggering geofences, fire GeofenceEvent for each.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            TSGeofence tsgeofence = dao.find(geofence.getRequestId());
            // The geofence may be missing from the database; log it, stop the task and skip it.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decrypt("") + geofence.getRequestId());
                scheduleTaskStop(1000L);
                continue;
            }

            // A separate TSLocation is built for each geofence from the same Location and last
            // activity, so each GeofenceEvent gets its own location object.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent tsgeofenceEvent = new GeofenceEvent(geofencingEvent, tsgeofence, tsLocation);

            // Persist the geofence event's location, unless no record is to be kept.
            if (config.getMaxRecordsToPersist() == 0) {
                // With a zero record limit nothing is stored, but the event is still posted below.
                // The stop is scheduled here because persistLocation, which would otherwise
                // schedule it, is skipped.
                scheduleTaskStop(1000L);
            } else {
                persistLocation(tsgeofenceEvent.getLocation());
            }

            // Posted only after persistLocation returns, so a local store has already been
            // attempted by the time subscribers see the event.
            EventBus.getDefault().post(tsgeofenceEvent);
        }
    }

    /**
     * Routes the location and makes sure a task stop follows. shouldPersist filters each location
     * first. After that, every path either calls scheduleTaskStop and returns, falls through to
     * the final call, or leaves the stop to the sync callback.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            scheduleTaskStop(1000L);
            return;
        }

        // Whenever something subscribes to PersistEvent, the local database is bypassed entirely,
        // even if the plugin check fails. Both outcomes fall through to the final stop.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Some plugin has registered for the PersistEvent; hand the location to it.
            if (PluginManager.getInstance().isAvailable(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decrypt("")));
            }
        } else {
            // Nothing to store when persistence is disabled.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                // A zero day limit or persist turned off each disable local storage.
                scheduleTaskStop(1000L);
                return;
            }

            // Store the location.
            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                // With auto sync on, the stop is deferred to whichever sync callback runs. The
                // early return keeps the final stop from also being scheduled.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // Sync stored locations, then stop the task.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleTaskStop(1000L);
                        }

                        @Override
                        public void onFailure(String error) {
                            scheduleTaskStop(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decrypt("") + tsLocation));
            }

        }
        // Reached after a plugin hand-off or warning, after a stored location without auto sync,
        // or after a failed store.
        scheduleTaskStop(1000L);
    }
}
