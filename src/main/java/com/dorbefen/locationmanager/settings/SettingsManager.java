/*
 * Keeps configuration in static fields and moves it between three places: an incoming JSONObject,
 * those fields and a SharedPreferences store. The settings list of Setting descriptors drives the
 * bulk paths. loadFromJson and persistSettings take each value, read from JSON or taken from the
 * default, through an optional reflected setter, then reflectSet into the field named by its key,
 * then writePref to disk, and toJson reads the stored values back out. verifySignature compares a
 * digest built from the package name with a manifest metadata value and reports a mismatch through
 * notifyFailure on the EventBus, and checkAndRefresh decides whether to rerun it or rewrite
 * defaults. Methods that touch storage need prefs assigned first, and the many typed getters unbox
 * the shared fields.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    /**
     * Static final initializers, so each key is resolved once through Application.FcF when the
     * class loads.
     */
    public static final String PREFERENCE_NAME                  = Application.FcF("");
    public static final String KEY_SERVER                       = Application.FcF("");
    public static final String KEY_PREFIX                       = Application.FcF("");
    public static final String KEY_TOKEN                        = Application.FcF("");
    public static final String KEY_ACCOUNT                      = Application.FcF("");
    public static final String KEY_LICENSE                      = Application.FcF("");
    public static final String KEY_MODE                         = Application.FcF("");

    public static final String EMPTY_HOST                       = "";
    public static final String EMPTY_PATH                       = "";
    private static final String SERVER_PATH                     = Application.FcF("");
    public static final String EMPTY_REGION                     = "";
    public static final String EMPTY_NAME                       = "";
    public static final String EMPTY_SCOPE                      = "";
    public static final String DEFAULT_MODEL                    = Application.FcF("");
    public static final String DEFAULT_BRAND                    = "";
    public static final Float  MAX_PERCENT                      = 100f;
    public static final int    DEFAULT_RETRY                    = 5;
    public static final int    DEFAULT_MAX_HISTORY              = 3;
    public static final int    DEFAULT_PERCENT                  = 75;
    public static final int    DEFAULT_LIMIT                    = 25;
    public static final long   MIN_DISTANCE                     = 5;
    public static final float  DEFAULT_ACCURACY                 = 100f;
    public static final long   MAX_AGE_MS                       = 10000L;
    public static final long    ZERO_LONG                       = 0L;
    public static final int     ZERO_INT                        = 0;
    public static final long   SECOND_MS                        = 1000;
    public static final long   TEN_SECONDS_MS                   = 10000;
    public static final long   ONE_SECOND_MS                    = 1000;
    public static final boolean ENABLE_CACHE                    = true;
    public static final boolean ALLOW_BACKGROUND                = false;
    public static final boolean ALWAYS_ON                       = true;
    public static final boolean SKIP_CHECK                      = false;
    public static final boolean FORCE_SYNC                      = false;
    public static final boolean DEBUG_MODE                      = false;
    public static final boolean USE_PROXY                       = false;
    public static final boolean STRICT_MODE                     = false;
    public static final boolean VERBOSE                         = false;
    public static final boolean DEFAULT_ENABLED                 = true;
    public static final boolean DEFAULT_FLAG                    = false;
    
    /**
     * Boxed so they can serve as a Setting.defaultValue, which readPref casts to the matching
     * wrapper; a mismatched wrapper, such as an Integer for a type 2 setting, lands in readPref's
     * ClassCastException fallback.
     */
    public static final Float DEFAULT_MIN_SPEED                 = 10.0F;
    public static final Integer DEFAULT_INTERVAL                = 60;
    public static final Float DEFAULT_MULTIPLIER                = 1.0F;
    public static final Integer DEFAULT_BATCH                   = 25;
    public static final Integer DEFAULT_ZERO                    = 0;
    public static final Boolean DEFAULT_DISABLED                = false;
    public static final Integer DEFAULT_PRIORITY                = DEFAULT_ZERO;
    public static final Integer DEFAULT_INTERVAL_MS             = 60000;
    public static final String  DEFAULT_NAME                    = null;
    public static final int NO_VALUE                            = -1;
    public static final int NOT_SET                             = -1;
    public static final int UNKNOWN                             = -1;
    public static final int NONE                                = 0;
    public static final int ACTIVE                              = 1;


    /**
     * Scale factor in computeSpeedBoost; it is unboxed there, so it must be non-null before that
     * method runs.
     */
    public static Float multiplier;

    public static Integer logVerbosity;
    public static String hostname;
    public static String tokenUrl;
    public static String username;
    public static String alternateId;
    public static String appKey;
    public static JSONObject appConfig;
    public static String userAgent;
    public static String sdkVersion;

    public static String deviceId;
    public static String serverUrl;

    public static String password;
    public static String token;
    public static String packageNameOverride;
    public static Integer batchSize;
    public static Integer priority;
    public static Integer heartbeatInterval;
    public static Long intervalMs;
    public static Float accuracyThreshold;
    public static Integer currentState;
    public static Integer pendingInterval;
    public static Boolean scheduling;
    public static ArrayList<Integer> activityTypes;
    public static Integer notificationId;
    public static Integer notificationPriority;
    public static Integer maxSpeed;
    public static Boolean powerSaveMode;
    public static Boolean keepAliveEnabled;
    public static Boolean geofencingEnabled;
    public static Boolean stopOnTerminate;
    public static Boolean foreground;
    public static Boolean stopOnMotion;
    public static Integer maxRecords;
    public static Integer maxDistance;
    public static Integer maxRetryCount;
    public static Long maxTime;
    public static Boolean suppressErrors;
    public static Boolean autoSync;
    public static Boolean debugEnabled;
    public static Long lastFetchTime;
    public static Boolean logEnabled;
    /**
     * Unlike the status fields around it, this one starts with a value, so getStationaryEnabled
     * can unbox it before any load has run.
     */
    public static Boolean stationaryEnabled = DEFAULT_DISABLED;
    public static Boolean running;
    public static Boolean providerEnabled;
    public static Boolean locationServicesEnabled;
    public static Boolean headless;
    public static Boolean motionDetected;
    public static Float speed;
    public static Float speedThreshold;
    public static Long startTime;
    public static Long locationTimestamp;
    public static Boolean locationRequired;
    public static Boolean authorized;
    public static Boolean testMode;
    public static Boolean allowMockLocations;
    public static String deviceHash;
    public static Long timeoutMs;
    public static Boolean androidO;

    public static String clientId;
    public static Integer heartbeatId;
    public static JSONArray geofences;

    public static JSONObject sslConfig;
    public static JSONObject deviceInfo;

    /**
     * Descriptor list walked in order by loadFromJson, persistSettings and toJson; an entry's key
     * is both the preference key and the name of the static field reflectSet writes, and its type
     * code 0 to 6 picks the String, int, float, boolean, long, JSONObject or JSONArray branch.
     */
    public static ArrayList<Setting> settings = new ArrayList<>();
    /**
     * Keys present in the last config given to loadFromJson, cleared at the start of each call; a
     * key is added before its value is read, so it counts as changed even when reading it fails.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Read through getLogLevel and getMaxHistory and handed to TSLog at the end of every
     * loadFromJson.
     */
    public static Integer defaultLogLevel = 5;
    public static Integer defaultMaxHistory = 3;

    /**
     * initialized gates isMotionDetectionActive; storageChecked, set by markStorageChecked inside
     * verifySignature, and checkedStorage are two of the three flags checkAndRefresh tests.
     */
    private static boolean initialized                = false;
    private static boolean storageChecked             = false;
    private static boolean checkedStorage             = false;

    public static String apiKey;

    /**
     * When true, checkAndRefresh reruns verifySignature instead of considering a default rewrite.
     */
    private static boolean needsRefresh               = false;
    /**
     * Set only by readMetaKey, and only when the manifest metadata key is found.
     */
    private static boolean hasMetadata                = false;
    /**
     * Captured by verifySignature before any failure can be reported, so notifyFailure knows
     * whether to swap in its fixed message.
     */
    private static boolean debuggable                 = false;
    /**
     * Backing store for every read and write here; it must be assigned before readPref, writePref,
     * toJson, loadFromJson, persistSettings or a persisting setter runs, or those calls throw
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * Set to true at the end of loadFromJson even when some keys failed to read, and not cleared
     * by any method in this class.
     */
    private static boolean isLoaded = false;

    /**
     * Sets the Android O flag when running on API 26 or later.
     *
     * @return boolean
     */
    private static boolean isAndroidOreoOrLater() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            androidO = true;
        }
        // Boolean.TRUE.equals treats a null flag as false without unboxing; below API 26 the flag
        // keeps its old value, so it reads true there only if something else set it.
        return Boolean.TRUE.equals(androidO);
    }

    private static boolean getKeepAlive() {
        // Returning a primitive unboxes the field, so a null value throws NullPointerException;
        // the same holds for every getter here that returns boolean, int, long or float from a
        // boxed field.
        return keepAliveEnabled;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static String getPackageNameOverride() {
        // Empty maps to null so callers test a single case; isEmpty on a null field throws
        // instead.
        return packageNameOverride.isEmpty() ? null : packageNameOverride;
    }

    private static JSONObject getAppConfig() {
        return appConfig;
    }

    private static String getTokenUrl() {
        return tokenUrl;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getUserAgent() {
        // A null agent is replaced by a fixed string from Application.FcF for this call only; the
        // field itself stays null.
        return (userAgent == null) ? Application.FcF("") : userAgent;
    }

    private static JSONObject getDeviceInfo() {
        return deviceInfo;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static Integer getMaxSpeed() {
        return maxSpeed;
    }

    private static boolean getForeground() {
        return foreground;
    }

    private static String getHostname() {
        return hostname.isEmpty() ? null : hostname;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static long getTimeoutMs() {
        return timeoutMs;
    }

    private static String getAppKey() {
        // appKey is kept only when it matches one of two accepted strings, ignoring case;
        // otherwise the rejected value is logged and the field is overwritten with a fixed string,
        // which this and later calls then return. A null appKey throws here.
        if (!appKey.equalsIgnoreCase(Application.FcF("")) && !appKey.equalsIgnoreCase(Application.FcF(""))) {
            TSLog.logger.warn(TSLog.warn(Application.FcF("") + appKey));
            appKey = Application.FcF("");
        }
        return appKey;
    }

    private static int getLogLevel() {
        return defaultLogLevel;
    }

    private static int getMaxHistory() {
        return defaultMaxHistory;
    }

    private static int getLogVerbosity() {
        return logVerbosity;
    }

    private static int getCurrentState() {
        return currentState;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static String getUsername() {
        return username;
    }

    private static String getPassword() {
        return password;
    }

    private static String getToken() {
        return token;
    }

    private static Integer getHeartbeatId() {
        return heartbeatId;
    }

    /**
     * Falls back to the password when no alternate id is set.
     *
     * @return the alternate identifier if set
     */
    private static String getAlternateId() {
        // Only an empty string triggers the fallback; a null alternateId throws
        // NullPointerException on isEmpty.
        return alternateId.isEmpty() ? password : alternateId;
    }

    /**
     * Raises the base speed by the multiplier for each step of 5 in the given value.
     *
     * @param acceleration value
     * @return float
     */
    private static float computeSpeedBoost(float acceleration) {
        // Reading speed into a float unboxes it, so it must be set before this runs.
        float speedBase = speed;

        // Non-positive input, or test mode, returns the base unchanged; getTestMode is evaluated,
        // and testMode unboxed, only when the input is positive.
        if ((acceleration <= ZERO_INT) || getTestMode()) {
            return speedBase;
        }
        // The multiply and divide by 5.0 cancel, leaving the input divided by 5 and rounded half
        // up: 12 gives floor(2.4 + 0.5) = 2, 13 gives floor(2.6 + 0.5) = 3, and 2 gives 0.
        float increase = (float) (Math.floor((acceleration / 5.0) + 0.5) * 5.0 / 5.0);

        if (increase < ZERO_INT) {
            increase = ZERO_INT;
        }

        // The boost is base times multiplier per step: with speed 10, multiplier 1 and input 13
        // the boost is 10 * 1 * 3 = 30 and the result 40, while an input of 2 returns 10.
        float boost = (speedBase * multiplier) * increase;
        return speedBase + boost;
    }

    private static long getLocationTimestamp() {
        return locationTimestamp;
    }

    private static Boolean hasChangedKey(String key) {
        return changedKeys.contains(key);
    }

    private static Object readPref(Setting param) {
        try {
            // Type codes: 0 String, 1 int, 2 float, 3 boolean, 4 long, and 5 JSONObject and 6
            // JSONArray, both kept as JSON text; any other code falls through to null.
            switch (param.type) {
                case 0: return prefs.getString(param.key, param.defaultValue == null ? null : param.defaultValue.toString());
                // For types 1 to 4 defaultValue is cast and unboxed as the getter's fallback, so
                // it must be non-null; a wrong wrapper type ends in the ClassCastException branch.
                case 1: return prefs.getInt(param.key, (Integer)param.defaultValue);
                case 2: return prefs.getFloat(param.key, (Float)param.defaultValue);
                case 3: return prefs.getBoolean(param.key, (Boolean)param.defaultValue);
                case 4: return prefs.getLong(param.key, (Long)param.defaultValue);
                case 5:
                    try {
                        // Types 5 and 6 call toString on defaultValue, so it must be non-null;
                        // stored text that does not parse is logged and replaced by an empty
                        // object or array, not by the default.
                        return new JSONObject(prefs.getString(param.key, param.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.FcF("") + param.key));
                        e.printStackTrace();

                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(param.key, param.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.FcF("") + param.key));
                        e.printStackTrace();

                        return new JSONArray();
                    }
            }
        } catch (ClassCastException e) {
            // A stored value of another type than the getter asks for, or a default of the wrong
            // wrapper, ends here and returns the raw defaultValue.
            TSLog.logger.warn(TSLog.warn(Application.FcF("") + param.key + Application.FcF("")));

            return param.defaultValue;
        }
        return null;
    }

    private static Object invokeSetter(Object value, Setting param) {
        // A null value falls back to the default before any setter sees it, and settings without a
        // setterName return it untouched.
        value = value != null ? value : param.defaultValue;
        if (param.setterName == null) {
            return value;
        }

        try {
            Method method = null;
            // The setter is found by name with the exact boxed parameter type String, Integer,
            // Float or Long; types 3, 5 and 6 get no lookup, so a named setter on them makes this
            // return defaultValue in place of the incoming value.
            switch(param.type) {
                case 0 : {
                    method = SettingsManager.class.getDeclaredMethod(param.setterName, new Class[]{String.class});
                    break;
                }
                case 1 : {
                    method = SettingsManager.class.getDeclaredMethod(param.setterName, new Class[]{Integer.class});
                    break;
                }
                case 2 : {
                    method = SettingsManager.class.getDeclaredMethod(param.setterName, new Class[]{Float.class});
                    break;
                }
                case 4 : {
                    method = SettingsManager.class.getDeclaredMethod(param.setterName, new Class[]{Long.class});
                    break;
                }
            }
            if (method != null) {
                // The receiver is ignored for a static method; whatever the setter returns becomes
                // the result, and invoke gives null for a method declared void.
                value = method.invoke(SettingsManager.class, value);
            } else {
                value = param.defaultValue;
            }
            return value;

        } catch (NoSuchMethodException e) {
            // Any reflective failure is logged and the method returns null, not the default.
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    private static Object readFromJson(JSONObject config, Setting param) throws JSONException {
        // get throws JSONException for a missing key, which is why loadFromJson checks has first.
        Object value = config.get(param.key);
        // JSONObject.NULL equals null, so an explicit JSON null yields the default.
        if (value.equals(null)) {
            return param.defaultValue;
        }
        try {
            // Types 1 to 4 are re-read with the coercing getters, so a numeric string such as "30"
            // still becomes 30; other types keep the raw object from get, and type 2 is narrowed
            // to a Float.
            switch(param.type) {
                case 1 : {
                    value = config.getInt(param.key);
                    break;
                }
                case 2 : {
                    value = (float) config.getDouble(param.key);
                    break;
                }
                case 3 : {
                    value = config.getBoolean(param.key);
                    break;
                }
                case 4 : {
                    value = config.getLong(param.key);
                    break;
                }
            }
        } catch (NumberFormatException | JSONException e) {
            // A value that cannot be coerced is logged and replaced by the default, which also
            // skips the minimum check.
            TSLog.logger.warn(TSLog.warn(Application.FcF("") + param.key + Application.FcF("") + value + Application.FcF("") + param.defaultValue + Application.FcF("")));
            return param.defaultValue;
        }
        // minValue must use the same wrapper type as the value, or the cast below throws; booleans
        // and the other types pass through unclamped.
        if (param.minValue == null) {
            return value;
        }
        Object min = null;
        switch(param.type) {
            case 1: {
                min = ((Integer)value < (Integer)param.minValue) ? param.minValue : null;
                break;
            }
            case 2 : {
                min = ((Float)value < (Float)param.minValue) ? param.minValue : null;
                break;
            }
            case 4 : {
                min = ((Long)value < (Long)param.minValue) ? param.minValue : null;
                break;
            }
        }
        // A value below the minimum is raised to it and logged: with minValue 0 an incoming -5
        // becomes 0, while 0 or 7 pass unchanged.
        if (min != null) {
            TSLog.logger.warn(TSLog.warn(Application.FcF("") + param.key + Application.FcF("") + value + Application.FcF("") + min));
            value = min;
        }
        return value;
    }

    private static void setStartTime(long newStartTime) {
        startTime = newStartTime;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this returns before the write lands.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.FcF(""), startTime);
        editor.apply();
    }

    private static void setForeground(Boolean newForeground) {
        SharedPreferences.Editor editor = prefs.edit();
        foreground = newForeground;
        editor.putBoolean(Application.FcF(""), foreground);
        editor.apply();
    }

    private static void setAccuracyThreshold(Float newLocationAccuracy) {
        accuracyThreshold = newLocationAccuracy;
        SharedPreferences.Editor editor = prefs.edit();
        // putFloat unboxes the field, so a null argument throws before anything is stored.
        editor.putFloat(Application.FcF(""), accuracyThreshold);
        editor.apply();
    }

    private static void setPendingInterval(Integer newPendingInterval) {
        // Memory only; unlike setStartTime or setForeground, nothing is written to preferences.
        pendingInterval = newPendingInterval;
    }

    /**
     * Add/persist a setting-param to disk
     *
     * @param value the actual setting value
     * @param param the param instance
     * @param editor the sharedPreferences editor instance
     */
    private static void writePref(Object value, Setting param, SharedPreferences.Editor editor) {
        // Mirrors readPref's type codes; for types 1 to 4 the value is cast and unboxed, so it
        // must be non-null and of the matching wrapper, while type 0 accepts null.
        switch (param.type) {
            case 0: {
                editor.putString(param.key, value == null ? null : value.toString());
                break;
            }
            case 1: {
                editor.putInt(param.key, (Integer) value);
                break;
            }
            case 2: {
                editor.putFloat(param.key, (Float) value);
                break;
            }
            case 3: {
                editor.putBoolean(param.key, (Boolean) value);
                break;
            }
            case 4: {
                editor.putLong(param.key, (Long) value);
                break;
            }
            case 5:
            // Both JSON types are saved as their text, which readPref parses back; value must be
            // non-null here.
            case 6: {
                editor.putString(param.key, value.toString());
                break;
            }
        }
    }

    /**
     * Logs a settings failure and posts it on the event bus; debuggable apps get a fixed message.
     *
     * @param title a string, the title
     * @param text a given string, the content
     */
    private static void notifyFailure(String title, String text) {
        // The fixed replacement also goes into the posted event, so subscribers see the same
        // substituted text as the log.
        if (debuggable) {
            title = Application.FcF("");
            text = Application.FcF("");
        }
        String errorStream = TSLog.header(title) + TSLog.boxRow(text);
        Log.i(Application.FcF(""), errorStream);
        EventBus.getDefault().post(new SettingsFailureEvent(title, text));
    }

    /**
     * Set all globals from incoming JSON
     *
     * @param config the incoming JSON config
     */
    private static void loadFromJson(JSONObject config) {
        changedKeys.clear();
        Object value;
        SharedPreferences.Editor editor = prefs.edit();

        // Settings marked skipJson, and keys absent from config, keep their current field value
        // and stored value.
        for (int i = 0, len = settings.size(); i < len; i++) {
            Setting param = settings.get(i);
            if (param.skipJson) {
                continue;
            }
            if (!config.has(param.key)) {
                continue;
            }
            try {
                changedKeys.add(param.key);

                // Per key: read and clamp, pass through the optional setter, store the setter's
                // result in the field, then write the read value, not the setter's result, to
                // storage.
                value = readFromJson(config, param);
                Object validatedValue = invokeSetter(value, param);

                reflectSet(validatedValue, param);
                writePref(value, param, editor);

            } catch (JSONException e) {
                // A read failure skips only this key; the rest of the config still loads.
                e.printStackTrace();
            }
        }
        // Some loaded settings need to notify TSLog.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // One editor collects every write and commits them with a single apply after the loop,
        // while the fields were already updated one at a time.
        editor.apply();

        isLoaded = true;
    }

    private static void setInitialized(boolean val) {
        initialized = val;
    }

    private static boolean checkSignature(Context context) {
        return verifySignature(context);
    }

    private static JSONObject getSslConfig() {
        return sslConfig;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static Integer toLocationPriority(Integer accuracy) {
        Integer locationPriority;
        // Unboxing accuracy in the switch throws on null. -2, -1 and 0 map to 100, 10 to 102, 100
        // to 104, 1000 and 3000 to 105, and any other value, such as 50, to 102.
        switch (accuracy) {
            case -2:
            case -1:
            case 0: {
                locationPriority = 100;
                break;
            }
            case 10: {
                locationPriority = 102;
                break;
            }
            case 100: {
                locationPriority = 104;
                break;
            }
            case 1000:
            case 3000: {
                locationPriority = 105;
                break;
            }
            default: {
                locationPriority = 102;
            }
        }
        return locationPriority;
    }

    // Accepts priorities from -2 to 2; any other value is returned as given.
    private static Integer normalizePriority(Integer priority) {
        // Unboxing throws for a null priority.
        int value = priority;
        switch (value) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return value;
            default:
                return priority;
        }
    }

    /**
     * Set the base speed
     *
     * @param newSpeed speed value
     */
    private static void setSpeed(float newSpeed) {
        // Only the field changes; the speed is not persisted, and computeSpeedBoost reads it as
        // its base.
        speed = newSpeed;
    }

    /**
     * Re-runs the signature check, or writes the defaults when the app is not debuggable and a check is outstanding.
     *
     * @param context ctx
     */
    private static void checkAndRefresh(Context context) {
        // needsRefresh wins; otherwise defaults are rewritten for a non-debuggable app when any of
        // storageChecked, checkedStorage or hasMetadata is still false, the first and last being
        // set only along verifySignature's path.
        if (needsRefresh) {
            verifySignature(context);
        } else if (!isAppDebuggable(context) && (!storageChecked || !checkedStorage || !hasMetadata)) {
            persistSettings();
        }
    }

    /**
     * Reflect value to class variable
     *
     * @param value incoming value
     * @param param the config instance
     */
    private static void reflectSet(Object value, Setting param) {
        try {
            // The key must name a static field of this class exactly; set ignores the receiver for
            // a static field, and a value whose type does not fit the field throws
            // IllegalArgumentException, which is not caught here.
            Field field = SettingsManager.class.getDeclaredField(param.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            // A key with no matching field, or a final field, is logged and skipped, leaving the
            // field as it was.
            TSLog.logger.error(TSLog.error(Application.FcF("") + param.key));

            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.FcF("") + param.key));
            e.printStackTrace();
        }
    }

    /**
     * Set and persist the server url
     *
     * @param url the server url
     */
    private static void setServerUrl(String url) {
        serverUrl = url;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.FcF(""), serverUrl);
        editor.apply();
    }

    /**
     * Set and persist whether to suppress errors
     * @param suppress suppress-errors
     */
    private static void setSuppressErrors(boolean suppress) {
        suppressErrors = suppress;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.FcF(""), suppressErrors);
        editor.apply();
    }

    /**
     * is motion-detection active
     */
    private static boolean isMotionDetectionActive() {
        // True only while motion is detected and initialized is still false; a null motionDetected
        // throws.
        return motionDetected && !initialized;
    }

    private static String readMetaKey(Context context) {
        ApplicationInfo appInfo;
        try {
            // Reads the app's own manifest metadata; a package that cannot be found returns null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String key = appInfo.metaData.getString(Application.FcF(""));
            if (key == null) {
                return null;
            }
            // Only a found key marks hasMetadata, which checkAndRefresh later tests.
            hasMetadata = true;
            return key;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setClientId(String newClientId) {
        clientId = newClientId;
    }

    private static void setLogEnabled(boolean newLogEnabled) {
        logEnabled = newLogEnabled;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.FcF(""), logEnabled);
        editor.apply();
    }

    private static Float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static ArrayList<Integer> parseActivityTypes(String types) {
        // The local list shadows the field of the same name; the field is not changed here.
        ArrayList<Integer> activityTypes = new ArrayList<>();
        // replaceAll and split both take regular expressions, so characters matching the first
        // fixed pattern are stripped and the rest is cut at the second.
        String typevalue = types.replaceAll(Application.FcF(""), "");
        List<String> typesList = Arrays.asList(typevalue.split(Application.FcF("")));
        // Each recognised name, compared ignoring case, maps to one of the codes 0, 1, 2, 8 or 7;
        // unknown names are logged and dropped, and input order and duplicates are kept, so three
        // names with one unknown give two codes.
        for (String type : typesList) {
            int activityType;
            if (type.equalsIgnoreCase(Application.FcF(""))) {
                activityType = 0;
            } else if (type.equalsIgnoreCase(Application.FcF(""))) {
                activityType = 1;
            } else if (type.equalsIgnoreCase(Application.FcF(""))) {
                activityType = 2;
            } else if (type.equalsIgnoreCase(Application.FcF(""))) {
                activityType = 8;
            } else if (type.equalsIgnoreCase(Application.FcF(""))) {
                activityType = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.FcF("") + type));
                continue;
            }
            activityTypes.add(activityType);
        }
        return activityTypes;
    }

    /**
     * Does nothing.
     */
    private static void clearCache() {}

    private static boolean isAppDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int expectedFlags;
            try {
                // The flag mask comes from a named static int field of ApplicationInfo read by
                // reflection; the receiver passed to getInt is ignored for a static field.
                Field field = ApplicationInfo.class.getDeclaredField(Application.FcF(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                expectedFlags = field.getInt(field);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // Any shared bit means true: flags 6 with mask 2 gives 2, so true; flags 4 with mask 2
            // gives 0, so false.
            return (flags & expectedFlags) != 0;
        } catch (PackageManager.NameNotFoundException e) {}
        // A package that cannot be found, like a reflection failure, reports false.
        return false;
    }

    private static boolean getAllowMockLocations() {
        return allowMockLocations;
    }

    public static boolean hasLocationPermission(Context context) {
        // The answer comes from LicenseChecker.isValid, not from a platform permission query.
        return LicenseChecker.isValid(context);
    }

    /**
     * Both fields are unboxed, so both must be set; true needs geofencing on and a notification
     * priority other than NONE (0).
     */
    private static boolean isGeofencingActive() {return geofencingEnabled && (notificationPriority != NONE); }

    private static Integer getPriority() {
        return priority;
    }

    public static void requestPermission(Context context) {
        // Delegates to LicenseChecker.verify, as hasLocationPermission does to isValid.
        LicenseChecker.verify(context);
    }

    private static JSONArray getGeofences() { return geofences; }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    private static void markStorageChecked() {
        storageChecked = true;
    }

    private static boolean verifySignature(Context context) {
        // Captured first so any failure reported below uses the current debuggable state.
        debuggable = isAppDebuggable(context);
        String packageName = context.getPackageName();
        String meta = readMetaKey(context);
        // With no metadata key there is nothing to compare, and failure is reported at once.
        if (meta == null) {
            notifyFailure(Application.FcF(""), Application.FcF(""));
            return false;
        }
        MessageDigest digest;
        try {
            // The digest algorithm is named by a fixed string; if it cannot be obtained the
            // failure report names the package.
            digest = MessageDigest.getInstance(Application.FcF(""));
        } catch (Exception e) {
            notifyFailure(Application.FcF(""), packageName);
            return false;
        }
        // Marked before the comparison, so storageChecked becomes true whether or not the values
        // match.
        markStorageChecked();
        try {
            // Digest input is the package name followed by two fixed strings, encoded with a named
            // charset.
            String hashedPackage = packageName + Application.FcF("") + Application.FcF("");
            byte[] hash = digest.digest(hashedPackage.getBytes(Application.FcF("")));
            // Signum 1 reads the digest bytes as a non-negative magnitude, so a high first byte
            // does not make the number negative.
            BigInteger integer = new BigInteger((1), hash);
            // The width handed to the format is twice the digest length, for example 64 for a
            // 32-byte digest.
            String signature = String.format((Application.FcF("")) + (hash.length * 2) + Application.FcF(""), integer);

            // The formatted digest must equal the metadata value ignoring case; this is the only
            // path that returns true.
            if (signature.equalsIgnoreCase(meta)) {
                return true;
            }

        } catch (Exception e) {
            // An exception while hashing or formatting is logged and falls through to the same
            // failure report as a mismatch.
            TSLog.logger.error(TSLog.error(Application.FcF("")));
        }
        notifyFailure(Application.FcF(""), packageName);
        return false;
    }

    private static boolean getLogEnabled() {
        return logEnabled;
    }

    private static boolean getStationaryEnabled() {
        return stationaryEnabled;
    }

    private static boolean getProviderEnabled() {
        return providerEnabled;
    }

    private static long getIntervalMs() {
        return intervalMs;
    }

    private static JSONObject toJson() {
        String key;
        JSONObject o = new JSONObject();

        for (int i = 0, len = settings.size(); i < len; i++) {
            Setting param = settings.get(i);
            key = param.key;
            // Only keys present in storage are exported, so a setting never written is absent
            // rather than shown with its default.
            if (!prefs.contains(key)) {
                continue;
            }
            Object value = readPref(param);
            if (param.type == 2) {
                // Floats go out as a Double parsed from their text: 0.1f becomes 0.1, where
                // widening the float would give 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                o.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.FcF("") + key + Application.FcF("")), e);
            }
        }
        return o;
    }

    private static Integer getMaxDistance() {
        return maxDistance;
    }

    private static Integer getPendingInterval() {
        return pendingInterval;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean getLocationServicesEnabled() {
        return locationServicesEnabled;
    }

    private static boolean getTestMode() {
        return testMode;
    }

    private static boolean getHeadless() {
        return headless;
    }

    private static boolean getDebugEnabled() {
        return debugEnabled;
    }

    private static long getLastFetchTime() {
        return lastFetchTime;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static float getSpeed() {
        return speed;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean getLocationRequired() {
        return locationRequired;
    }

    private static String getClientId() {
        return clientId;
    }

    private static boolean getSuppressErrors() {
        return suppressErrors;
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

    private static long getMaxTime() {
        return maxTime;
    }

    private static boolean isServerUrlEmpty() {
        // Compares, ignoring case, with a fixed string from Application.FcF, so a null serverUrl
        // throws.
        return serverUrl.equalsIgnoreCase(Application.FcF(""));
    }

    private static boolean getPowerSaveMode() {
        return powerSaveMode;
    }

    /**
     * Log all current settings to console
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.FcF("")));
        try {
            JSONObject json = toJson();
            // toJson output is indented by two spaces between a header and a trailer; the buffer
            // capacity is only a starting size and grows as needed.
            sb.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.FcF(""));
        String msg = sb.toString();
        TSLog.logger.info(msg);
    }

    private static boolean getAutoSync() {
        return autoSync;
    }

    /**
     * Write default values for every setting that is not stored or not kept from storage
     */
    private static void persistSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0, len = settings.size(); i < len; i++) {
            Setting param = settings.get(i);
            // A stored setting survives only when it is also marked preserveExisting; every other
            // setting, stored or not, is reset to its default.
            if (prefs.contains(param.key) && param.preserveExisting) {
                continue;
            }
            Object value = param.defaultValue;
            // Defaults go through the same setter and field steps as loadFromJson and the raw
            // default is written, but changedKeys, isLoaded and TSLog are left alone.
            Object validatedValue = invokeSetter(value, param);
            reflectSet(validatedValue, param);
            writePref(value, param, editor);
        }
        // As in loadFromJson, one apply commits the whole batch after the fields were already set.
        editor.apply();
    }

    private static boolean getStopOnMotion() {
        return stopOnMotion;
    }

    private static boolean isRunning() {
        return running;
    }

    private static String getDeviceHash() {
        return deviceHash;
    }

    private static boolean getScheduling() {
        return scheduling;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getAuthorized() {
        return authorized;
    }
}
