/*
 * Checks two storage rules through the library's public API. Geofences can't be built without an
 * identifier, a longitude or a radius, and removing an empty id list clears every stored geofence.
 * Locations are trimmed to the newest maxRecordsToPersist. IGNORE throws callback results away, so
 * each check reads GeofenceDAO or LocationDAO directly, which relies on add and remove having
 * written by the time they return.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    private static final TSCallback IGNORE = new TSCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
        }
    };

    @Test
    public void geofencesNeedIdPositionAndRadiusAndAnEmptyRemoveListRemovesAll() throws Exception {
        // Each builder lacks exactly one field (identifier, then longitude, then radius), while
        // latitude is set in all three.
        for (TSGeofence.Builder incomplete : Arrays.asList(
                new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100f),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(100f),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2))) {
            try {
                incomplete.build();
                // Reached only if build accepts an incomplete builder; a TSGeofence.Exception,
                // caught below, is the expected outcome.
                fail("built an incomplete geofence");
            } catch (TSGeofence.Exception expected) {
            }
        }

        Application context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        bgGeo.addGeofences(Arrays.asList(geofence("a"), geofence("b"), geofence("c")), IGNORE);
        bgGeo.removeGeofences(Collections.singletonList("a"), IGNORE);
        assertNull(dao.find("a"));
        assertNotNull(dao.find("b"));
        // An empty list, unlike a list naming ids, removes every remaining geofence: b and c here.
        bgGeo.removeGeofences(Collections.emptyList(), IGNORE);
        assertNull(dao.find("b"));
        assertNull(dao.find("c"));

        // Locations: only the newest maxRecordsToPersist stay.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put(TSConfig.MAX_RECORDS_TO_PERSIST, 2));
        LocationDAO locations = LocationDAO.getInstance(context);
        // Three fixes with latitudes 1, 2 and 3 against a cap of 2, so one record must be dropped
        // when the third is written.
        for (int i = 1; i <= 3; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(i);
            assertTrue(locations.persist(new TSLocation(context, location, "still")));
        }
        List<LocationModel> kept = locations.all();
        assertEquals(2, kept.size());
        // With all() listing oldest first, latitude 2 at index 0 shows that latitude 1 was the
        // record dropped.
        assertEquals(2, kept.get(0).getJson().getJSONObject("coords").getDouble("latitude"), 0);
    }

    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(59.9).setLongitude(10.7).setRadius(150f).build();
    }
}
