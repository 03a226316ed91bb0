/*
 * Logs through android.util.Log and keeps each message in an in-memory list, which getLog reads
 * and uploadLog posts. All logging goes through Logger into write. write filters by level, prints
 * with the matching platform priority, drops entries older than maxHistory days, and appends the
 * new entry under the list's lock. The string helpers only format text and log nothing themselves.
 * Levels, history and entries are static, so every caller in the process shares them, and they are
 * lost when the process ends.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The library's log: writes to android.util.Log and keeps the entries for upload.
 */
public class TSLog {
    public static final String TAG = "locationmanager";

    /**
     * Levels rise in verbosity; write keeps a message only when its level is at most logLevel, so
     * OFF (0) drops everything that Logger sends.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String BOX_LINE = "╔═════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Guarded by its own monitor; entries are appended in time order, which lets pruning stop at
     * the first recent one.
     */
    private static final LinkedList<Entry> entries = new LinkedList<>();
    private static int logLevel = LOG_LEVEL_VERBOSE;
    /**
     * Days of entries to keep; pruning happens only when a new entry is written.
     */
    private static int maxHistory = 3;

    public static String error(String message) {
        return "‼️  " + message;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String header(String title) {
        // Builds a framed title: a top border, the title row, and a divider made from the border
        // with its first character swapped for the joint character.
        return "\n" + BOX_LINE + "\n║ " + title + "\n" + BOX_LINE.replace('╔', '╠') + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * @param days how long the entries are kept.
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static void destroyLog() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * The kept entries, oldest first.
     */
    public static List<String> getLog() {
        // The texts are copied under the lock, so callers can iterate over the result without
        // holding it.
        List<String> result = new ArrayList<>();
        synchronized (entries) {
            for (Entry entry : entries) {
                result.add(entry.text);
            }
        }
        return result;
    }

    /**
     * Posts the entries of the whole log to the url, as a JSON array, on the thread pool.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole kept log is sent as a JSON array of strings.
                    int status = BackgroundGeolocation.post(url, new JSONArray(getLog()).toString());
                    // Any 2xx answer counts as success, e.g. 200 or 204; other statuses reach
                    // onFailure as "HTTP " followed by the code.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (Exception e) {
                    // The failure is logged, which adds an entry to this same log, and is then
                    // reported.
                    logger.error(error("uploadLog: " + e.getMessage()), e);
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    private static void write(int level, String message, Throwable error) {
        // E.g. with logLevel INFO (3), a debug message (4) is dropped, while warnings (2) and
        // errors (1) pass.
        if (level > logLevel) {
            return;
        }
        // Error, warning and info map to their platform priorities; every other level prints as
        // Log.DEBUG.
        int priority = (level == LOG_LEVEL_ERROR) ? Log.ERROR
                : (level == LOG_LEVEL_WARNING) ? Log.WARN
                : (level == LOG_LEVEL_INFO) ? Log.INFO : Log.DEBUG;
        Log.println(priority, TAG, error == null ? message : message + "\n" + Log.getStackTraceString(error));
        long now = System.currentTimeMillis();
        synchronized (entries) {
            // E.g. with maxHistory 3, entries older than 259,200,000 ms before now are removed
            // from the front.
            while (!entries.isEmpty() && entries.getFirst().timestamp < now - TimeUnit.DAYS.toMillis(maxHistory)) {
                entries.removeFirst();
            }
            // The stored entry carries only the throwable's toString, while the platform log above
            // gets the full stack trace.
            entries.add(new Entry(now, error == null ? message : message + " " + error));
        }
    }

    private static class Entry {
        final long timestamp;
        final String text;

        Entry(long timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }
    }

    public static class Logger {
        public void error(String message) {
            write(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            write(LOG_LEVEL_ERROR, message, error);
        }

        public void warn(String message) {
            write(LOG_LEVEL_WARNING, message, null);
        }

        public void warn(String message, Throwable error) {
            write(LOG_LEVEL_WARNING, message, error);
        }

        public void info(String message) {
            write(LOG_LEVEL_INFO, message, null);
        }

        public void info(String message, Throwable error) {
            write(LOG_LEVEL_INFO, message, error);
        }

        public void debug(String message) {
            write(LOG_LEVEL_DEBUG, message, null);
        }

        public void debug(String message, Throwable error) {
            write(LOG_LEVEL_DEBUG, message, error);
        }
    }
}
