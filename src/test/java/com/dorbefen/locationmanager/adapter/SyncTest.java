/*
 * Tests sync against a local HTTP server: one stored location is posted with the configured params
 * in the body. It is kept after a 500 reply and deleted after a 200. The handler records the last
 * request body and answers with whatever status the shared AtomicInteger holds, so one server
 * plays both failure and success. The sync helper turns the callback into a future holding the
 * record count or the error text, which lets the test wait with a timeout.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void syncPostsStoredLocationsAndDeletesThemOnlyOn2xx() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AtomicInteger status = new AtomicInteger(500);
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, which is read back through getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            TSConfig config = TSConfig.getInstance(context);
            config.updateWithJSONObject(new JSONObject()
                    .put(TSConfig.URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                    .put(TSConfig.PARAMS, new JSONObject().put("device", "test")));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(59.91);
            location.setLongitude(10.75);
            LocationDAO dao = LocationDAO.getInstance(context);
            assertTrue(dao.persist(new TSLocation(context, location, "still")));

            // The 500 reply must leave the record in place, so the next sync posts it again.
            assertEquals("sync: HTTP 500", sync(context).get(5, TimeUnit.SECONDS));
            assertEquals(1, dao.all().size());

            status.set(200);
            // The count is the size of the list passed to onSuccess, here the single stored
            // location.
            assertEquals("1", sync(context).get(5, TimeUnit.SECONDS));
            JSONObject body = new JSONObject(received.get());
            assertEquals("test", body.getString("device"));
            // The body carries the locations under a "location" array, each with a coords object,
            // next to the top-level params.
            assertEquals(59.91, body.getJSONArray("location").getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 1e-9);
            assertEquals(0, dao.all().size());
        } finally {
            server.stop(0);
        }
    }

    /** @return the number of records synced, or the failure. */
    private static CompletableFuture<String> sync(Application context) {
        CompletableFuture<String> result = new CompletableFuture<>();
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> records) {
                result.complete(String.valueOf(records.size()));
            }

            @Override
            public void onFailure(String error) {
                result.complete(error);
            }
        });
        return result;
    }
}
