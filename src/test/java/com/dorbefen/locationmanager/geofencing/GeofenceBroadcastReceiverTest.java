/*
 * Drives GeofenceBroadcastReceiver with hand-built intents carrying GeofencingEvent's extras. It
 * checks three effects: one GeofenceEvent per known id, a stored location, and a wake lock
 * released when the background work ends. Three enters are sent in turn under changing config, so
 * later counts build on earlier records and events.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    private final List<GeofenceEvent> events = new ArrayList<>();

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    /**
     * Broadcasts an enter for the given ids and location, then runs the main looper so onReceive
     * has finished before the caller asserts.
     */
    private static void sendEnter(Application context, Location location, String... ids) {
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void transitionPostsOneEventPerKnownGeofenceStoresItAndReleasesTheTask() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("office").setLatitude(59.91).setLongitude(10.75).setRadius(200f).build());
        EventBus.getDefault().register(this);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.9101);
        location.setLongitude(10.7501);
        location.setTime(System.currentTimeMillis());
        // "unknown" has no stored geofence, so only "office" must produce an event.
        sendEnter(context, location, "office", "unknown");

        assertEquals(1, events.size());
        assertEquals("office", events.get(0).getGeofence().getIdentifier());
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        // The most recently created wake lock belongs to the transition's background work; it must
        // still be held right after the broadcast.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // No url is set: the sync fails on the thread pool; it and the missing geofence each stop the task a second later.
        long deadline = System.currentTimeMillis() + 5000;
        // Each pass sleeps so pool threads can progress, then advances the main looper a second to
        // run delayed stops; the loop ends once the lock is free or after 5 seconds.
        while (wakeLock.isHeld() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertFalse(wakeLock.isHeld());
        // The failed sync leaves the stored location in place, so the count stays 1.
        assertEquals(1, LocationDAO.getInstance(context).all().size());

        // With autoSync off the stored location ends the task; with maxRecordsToPersist 0 the event still fires.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put(TSConfig.AUTO_SYNC, false));
        sendEnter(context, location, "office");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of main-looper time is enough here, since no sync runs on the pool.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, LocationDAO.getInstance(context).all().size());

        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put(TSConfig.MAX_RECORDS_TO_PERSIST, 0));
        sendEnter(context, location, "office");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Three events, one per enter: the third fires although nothing new is stored, as the
        // unchanged count of 2 below shows.
        assertEquals(3, events.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, LocationDAO.getInstance(context).all().size());
    }
}
