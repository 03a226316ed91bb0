/*
 * Runs on the main thread for each geofence broadcast; the task id from BackgroundTaskManager is
 * passed into GeofenceHandler together with the event parsed from the intent.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Woken by the device's geofence monitor: starts a background task and hands the event to GeofenceHandler.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, GeofencingEvent.fromIntent(intent), taskId);
    }
}
