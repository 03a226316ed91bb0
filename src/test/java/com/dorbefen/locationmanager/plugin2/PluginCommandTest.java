/*
 * Starts tracking with fine-location permission granted and feeds one simulated GPS fix. It then
 * queues two plugin commands and waits for the queue to turn tracking off. The first command
 * matches no branch, so tracking ending afterwards shows that the queue carried on past it.
 * Stopping must clear both the config's enabled flag and the platform location listener.
 */
package com.dorbefen.locationmanager.plugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PluginCommandTest {
    @Test
    public void queueGoesPastAFailingCommandAndStopsTracking() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without this grant, startTracking calls onError, which throws in the callback below.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSConfig config = TSConfig.getInstance(context);
        AtomicReference<TSLocation> first = new AtomicReference<>();
        TrackingService.startTracking(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                first.set(location);
            }

            @Override
            public void onError(Integer error) {
                throw new AssertionError("tracking failed: " + error);
            }
        });
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        shadowOf(locationManager).simulateLocation(fix);
        // Runs the main-looper work, where the listener's callbacks are delivered, so the fix
        // arrives before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(config.getEnabled());
        assertTrue(first.get() != null);
        // This one registered listener is the request that stopping must later remove.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        // The command names are hidden strings: "" is the first branch, stop.
        PluginCommand.enqueue(context, new JSONArray("[[\"no-such-command\"], [\"\"]]"));
        long deadline = System.currentTimeMillis() + 5000;
        // The queue runs off the test thread, so the test polls the enabled flag for up to 5
        // seconds instead of idling the looper.
        while (config.getEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(config.getEnabled());

        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // An empty command list must be accepted without throwing.
        PluginCommand.enqueue(context, new JSONArray());
    }
}
