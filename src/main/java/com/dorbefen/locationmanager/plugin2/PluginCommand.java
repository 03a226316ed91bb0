/*
 * Queues commands that arrive as JSON arrays and runs them one at a time on a shared thread pool.
 * Each command is sent by name to a tracking, configuration, geofence or log operation. enqueue
 * parses each command and appends it to a static list while holding that list's lock. The caller
 * that sets the draining flag starts processQueue, which removes the head and runs it. That
 * command's result callback calls processQueue again, so the next command starts only after the
 * previous one reports back. When the list is empty the flag is cleared.
 */
package com.dorbefen.locationmanager.plugin2;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates a queued BackgroundGeolocation command
 */
public class PluginCommand implements Runnable {
    public static final String TAG = Application.decodeString("");

    private static final String NAME = Application.decodeString("");

    /**
     * Commands waiting to run, in arrival order; every read or change happens while holding this
     * list's own monitor.
     */
    private static final List<PluginCommand> pendingCommands = new ArrayList<>();

    /**
     * True while a chain of processQueue calls is in progress; set by the enqueue that starts the
     * chain and cleared by processQueue when it finds the list empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    private String command;
    /**
     * Second element of the command array, or null when the array has only a name; each handler
     * that needs it checks its runtime type.
     */
    private Object payload = null;

    private WeakReference<Context> contextRef;
    /**
     * Each handler ends in one call to this callback, and that call is what advances the queue; a
     * handler returning without calling it would leave draining set and stall all later commands.
     */
    private ResultCallback callback;

    /**
     * Reads the name from index 0 and an optional payload from index 1; when index 0 cannot be
     * read as a string, the JSONException is turned into a CommandException.
     */
    private PluginCommand(JSONArray args) throws CommandException {
        try {
            command = args.getString(0);
            if (args.length() > 1) {
                payload = args.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decodeString(""));
        }
    }

    private void execute(Context context, ResultCallback callback) {
        // Keep a weak reference to the Context.
        // The Context will be needed to execute most methods of BackgroundGeolocation.
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        // run executes on a pool thread, so processQueue, which calls this while holding the queue
        // lock, returns without waiting for the command to finish.
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueue an action
     *
     * @param jsonArray JSONArray of commands.  A command is itself a JSONArray of a name and an optional payload.
     */
    public static void enqueue(Context context, JSONArray jsonArray) {
        synchronized (pendingCommands) {
            try {
                // A nested array as the first element means a batch, e.g. [["a"], ["b", {}]]
                // queues two commands; otherwise the whole array, e.g. ["a", true], is one
                // command. An empty array makes get(0) throw, and nothing is queued.
                if (jsonArray.get(0).getClass() == JSONArray.class) {
                    // Multiple queued actions
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        // getJSONArray throws if a later element is not an array; commands queued
                        // before that element stay in the list.
                        queueCommand(jsonArray.getJSONArray(i));
                    }
                } else {
                    // Single queued action
                    queueCommand(jsonArray);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + e.getMessage()));
            }
        }
        // Only the caller that changes the flag from false to true starts draining; while a chain
        // is running, new commands are picked up when the current one calls back. processQueue
        // takes the lock itself.
        if (draining.compareAndSet(false, true)) {
            processQueue(context);
        }
    }

    /**
     * Parse a single command and add it to the pending queue
     *
     * @param jsonArray JSONArray
     */
    private static void queueCommand(JSONArray jsonArray) {
        // A malformed command is logged and dropped, so one bad entry does not stop the rest of a
        // batch.
        try {
            PluginCommand action = new PluginCommand(jsonArray);
            pendingCommands.add(action);
        } catch (PluginCommand.CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Called from enqueue for the first command, then from the result callback of each finished
     * command, which may run on a pool thread.
     */
    private static void processQueue(Context context) {
        synchronized (pendingCommands) {
            // All pending actions have been processed?
            if (pendingCommands.isEmpty()) {
                // Clearing the flag here, under the lock, lets the next enqueue start a new chain.
                draining.set(false);
                return;
            }

            // Taking from index 0 keeps commands in arrival order.
            PluginCommand nextCommand = pendingCommands.remove(0);
            nextCommand.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processQueue(context);
                }

                @Override
                public void onError(CommandException error) {
                    // An error is logged but does not halt the queue; the next command still runs.
                    TSLog.logger.error(TSLog.error(error.toString() + Application.decodeString("")), error);
                    processQueue(context);
                }
            });
        }
    }

    /**
     * Requires an exact class match, so, e.g., an Integer payload where Boolean is expected fails;
     * the message is built from the command name and the classes involved.
     */
    private void checkPayloadType(Class<?> cls) throws CommandException {
        if (payload == null) {
            throw new CommandException(command + Application.decodeString("") + cls + Application.decodeString(""));
        } else if (payload.getClass() != cls) {
            throw new CommandException(command + Application.decodeString("") + cls + Application.decodeString("") + payload.getClass().toString());
        }
    }

    /**
     * Throws when the weak reference has been cleared, so handlers fail with CommandException
     * rather than working with a null Context.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decodeString(""));
        }
        return context;
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.decodeString("") + command + Application.decodeString("") + payload + Application.decodeString(""));
        // Names match case-insensitively, and an unknown name goes to onError so the queue still
        // advances. Any CommandException a handler throws, such as a payload type mismatch or a
        // cleared Context, also goes to onError.
        try {
            if (command.equalsIgnoreCase(Application.decodeString(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                // Two of the names map to tracking modes 1 and 0, and both go through
                // setTrackingMode.
                setTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                setTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.decodeString("") + command));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext())
                .stop(new TSCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(String error) {
                        callback.onError(new CommandException(error));
                    }
                });
    }

    /**
     * Stores the new mode, then either switches the running service or starts tracking. The
     * command completes on the first location delivered, or fails with the integer error code as
     * its message.
     */
    private void setTrackingMode(final int newTrackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean isEnabled = config.getEnabled();
        // Read before setTrackingMode below, because afterwards the stored mode would always equal
        // the new one.
        boolean isChangingMode = (config.getTrackingMode() != newTrackingMode);
        config.setTrackingMode(newTrackingMode);

        TSLocationCallback commandCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };

        // Only an enabled tracker with a different mode is switched; disabled, or enabled with the
        // same mode, both go to startTracking.
        if (isChangingMode && isEnabled) {
            TrackingService.changeTrackingMode(context, newTrackingMode, commandCallback);
        } else {
            TrackingService.startTracking(context, commandCallback);
        }
    }


    /**
     * Copies only the keys present in data into the builder and leaves the others at the builder's
     * defaults; build may reject the result with TSGeofence.Exception. The three flag keys and the
     * delay key are cast directly, so a value of another JSON type, e.g. a string, fails the cast.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (data.has(Application.decodeString(""))) {
            builder.setIdentifier(data.getString(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setLatitude(data.getDouble(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setLongitude(data.getDouble(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            // The radius is read as a double and narrowed to float.
            builder.setRadius((float) data.getDouble(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setNotifyOnEntry((Boolean) data.get(Application.decodeString("")));
        }

        if (data.has(Application.decodeString(""))) {
            builder.setNotifyOnExit((Boolean) data.get(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setNotifyOnDwell((Boolean) data.get(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setLoiteringDelay((Integer) data.get(Application.decodeString("")));
        }
        if (data.has(Application.decodeString(""))) {
            builder.setExtras(data.getJSONObject(Application.decodeString("")));
        }

        return builder.build();
    }

    /**
     * Adds the geofence in one call and reports success right after; JSON or builder errors go to
     * onError instead of being thrown.
     */
    private void addGeofence() throws CommandException {
        checkPayloadType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) payload));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every geofence is built before any is added; the first element that fails to parse or build
     * reports an error, and nothing is added.
     */
    private void addGeofences() throws CommandException {
        checkPayloadType(JSONArray.class);
        JSONArray data = (JSONArray) this.payload;
        List<TSGeofence> geofences = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                geofences.add(buildGeofence(data.getJSONObject(i)));
            }
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
            return;
        }
        // getContext here can still throw, and run passes that to onError.
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        // The payload must be a String; its text is used as the identifier.
        checkPayloadType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(payload);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        if (payload == null) {
            // No identifiers given: use an empty list
            payload = new JSONArray();
        }
        // After the null case above, any other payload type, e.g. a single string, fails here.
        checkPayloadType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray data = (JSONArray) payload;
            int len = data.length();
            for (int i = 0; i < len; i++) {
                // Each element is converted with toString, so a numeric identifier such as 5
                // becomes "5".
                identifiers.add(data.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        Context context = getContext();
        BackgroundGeolocation.getInstance(context).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Applies the object to the shared configuration and reports success without waiting for
     * anything else.
     */
    private void updateConfig() throws CommandException {
        checkPayloadType(JSONObject.class);
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        JSONObject configData = (JSONObject) payload;
        config.updateWithJSONObject(configData);
        callback.onSuccess();
    }

    /**
     * Calls changePace only when the requested state differs from the stored one; e.g. payload
     * true while already moving reports success straight away.
     */
    private void changePace() throws CommandException {
        checkPayloadType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // Unboxing is safe here because checkPayloadType has already required an exact Boolean.
        boolean isMoving = (boolean) payload;
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Failure text from destroyLog is wrapped in a CommandException and reported as an error.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void uploadLog() throws CommandException {
        // The payload string is the upload destination, passed along with a query built by
        // SQLQuery.create().
        checkPayloadType(String.class);
        String url = String.valueOf(payload);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Outcome of one command; whichever method is called, processQueue runs next.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }
    /**
     * The text is kept in its own field rather than passed to Exception, so getMessage returns
     * null and only toString carries the message.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.decodeString("") + message;
        }
    }
}
