/*
 * Fronts the library for apps through one process-wide instance that holds the application context
 * and passes calls on to TrackingService, TSConfig, GeofenceDAO, LocationDAO and TSLog. Tracking
 * and geofence calls run and answer on the caller's thread. Sync runs on the shared cached thread
 * pool, which TSLog's upload also reaches through getThreadPool and post. Sync reads the stored
 * locations, posts them with the configured params through post, and removes only the rows it sent
 * once the server answers 2xx. TSConfig must hold a url before sync can succeed.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking, geofences, the stored locations and their sync.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool reuses idle threads and makes new ones on demand, so concurrent syncs and log
     * uploads each get a thread instead of queueing.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an activity
            // passed by the first caller.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * The executor that commands, sync and uploads run on.
     */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        // Tracking is stopped before enabled is cleared, and the answer then comes on the caller's
        // thread; this method has no failure path.
        TrackingService.stopTracking(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, final TSCallback callback) {
        // The pace is saved first, so TSConfig holds the requested pace even when starting
        // tracking fails, and TSLocations built afterwards take it as their isMoving.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        if (!isMoving) {
            TrackingService.stopTracking(context);
            callback.onSuccess();
            return;
        }
        // Success waits for the tracking callback's onLocation; an error code reaches onFailure as
        // its decimal string, e.g. 2 becomes "2".
        TrackingService.startTracking(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onFailure(String.valueOf(error));
            }
        });
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // Each geofence replaces any stored one of the same identifier, and success is reported
        // unconditionally once all are written.
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy reports whether a row was deleted, so an unknown identifier goes to onFailure.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /**
     * Removes the given geofences; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // After destroyAll the loop below has nothing to visit; identifiers that match no row are
        // ignored without error.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * Posts the stored locations, with the config's params, to the config's url on the thread pool;
     * a 2xx answer deletes them and hands them to the callback, anything else keeps them.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO dao = LocationDAO.getInstance(context);
                // This check runs on the pool thread, so this failure, like every sync callback,
                // arrives off the caller's thread.
                if (config.getUrl().isEmpty()) {
                    callback.onFailure("sync: no url is configured");
                    return;
                }
                // The rows are read before posting and only these are removed afterwards, so
                // locations persisted during the upload stay for the next sync.
                List<LocationModel> records = dao.all();
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.getJson());
                    }
                    JSONObject params = config.getParams();
                    JSONObject body = new JSONObject();
                    // Params become top-level members of the body; the "location" array is put
                    // last, so a param named location is overwritten.
                    for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
                    body.put("location", locations);
                    // An empty store still posts an empty array and, on a 2xx answer, reports
                    // success with an empty list.
                    int status = post(config.getUrl(), body.toString());
                    // Integer division keeps only the status class: 204 / 100 = 2 passes, while
                    // 301 / 100 = 3 fails and leaves the rows stored.
                    if (status / 100 != 2) {
                        callback.onFailure("sync: HTTP " + status);
                        return;
                    }
                    dao.remove(records);
                    callback.onSuccess(records);
                } catch (IOException | JSONException e) {
                    // Network and JSON failures are logged and reported; nothing is deleted,
                    // because remove has not run yet.
                    TSLog.logger.error(TSLog.error("sync: " + e.getMessage()), e);
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    /**
     * Posts the JSON body to the url.
     *
     * @return the HTTP status of the answer.
     */
    public static int post(String url, String json) throws IOException {
        // Each call opens a fresh connection; failure to connect or to write throws IOException to
        // the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body stream is closed before getResponseCode, which completes the request and
            // reads the status line.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // disconnect runs even when writing the body or reading the status throws.
            connection.disconnect();
        }
    }
}
