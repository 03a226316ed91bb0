/*
 * Hands out increasing task ids, each tied to its own partial wake lock kept in a map, through one
 * lazily created shared instance. startBackgroundTask acquires the lock with no timeout, so the
 * device stays awake until stopBackgroundTask gets the same id. Both methods lock the instance,
 * which keeps the counter and the map consistent across threads.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake, with a partial wake lock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /**
     * @return the id of the started task.
     */
    public synchronized int startBackgroundTask(Context context) {
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        wakeLock.acquire();
        wakeLocks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // Because the entry is removed, a repeated or unknown id finds nothing and does nothing.
        PowerManager.WakeLock wakeLock = wakeLocks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
