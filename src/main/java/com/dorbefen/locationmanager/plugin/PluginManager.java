/*
 * Decides whether an optional plugin may run in the host app, and loads plugins by reflection.
 * isAvailable reads a plugin id stored in TSConfig by handlePluginEvent and maps it to a plugin
 * name. verifyPlugin then compares a digest of that name and the package name with a manifest
 * meta-data value keyed by the name; if that fails, being a system app still counts as available.
 * The answer lives in the resolved field of one shared instance, so once true it is not
 * recomputed. loadPlugins separately maps ids from a JSON object to class names and invokes them.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies and loads optional plugins.
 */
public class PluginManager {
    /**
     * The only id in pluginNames; handlePluginEvent and the switch in isAvailable both match on
     * this value.
     */
    public static final int PLUGIN_ID = 1;

    private static PluginManager instance;

    private static final String TAG = Application.FcF("");
    private static final String LOG_PREFIX = Application.FcF("");
    private static final String HASH_SUFFIX = Application.FcF("");

    /**
     * Maps plugin ids to the class names that loadAndInvoke hands to Class.forName; the static
     * block fills it with one entry.
     */
    private static final Map<Integer, String> pluginNames = new HashMap<>();
    static {
        pluginNames.put(PLUGIN_ID, Application.FcF(""));
    }

    /**
     * Last package segments that verifyPlugin may drop before its second digest attempt;
     * List.contains makes the match exact and case-sensitive.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.FcF(""), Application.FcF(""),
            Application.FcF(""),Application.FcF(""),
            Application.FcF(""), Application.FcF(""),
            Application.FcF("")
    );

    /**
     * Set to true once a plugin verifies or the app is found to be a system app; nothing shown
     * sets it back to false.
     */
    private Boolean resolved = false;
    /**
     * Null until isSystemApp first runs, then holds its answer for every later call.
     */
    private Boolean cachedSystemApp = null;

    /**
     * Creates the shared instance lazily; createInstance re-checks the field under its lock, so
     * concurrent first calls still get one object.
     */
    public static PluginManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Returns null when the package has no meta-data bundle, the key is absent or not a string, or
     * the package cannot be found.
     */
    private String getMetaDataString(Context context, String key) {
        PackageManager packageManager = context.getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) return null;
            Object value = applicationInfo.metaData.getString(key);
            return value == null ? null :  value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts the delimiter only between items, so [a, b, c] with "-" gives "a-b-c" and an empty list
     * gives an empty string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for(String s : list) {
            sb.append(loopDelim);
            sb.append(s);
            loopDelim = delim;
        }
        return sb.toString();
    }

    private void logError(String pluginName, String packageName) {
        String msg = TSLog.error(pluginName + Application.FcF("") + packageName);
        TSLog.logger.error(msg);
    }

    /**
     * Hashes a text built from the plugin name, the package name and further strings, then formats
     * the number so its width is two characters per digest byte. The comparison ignores case, and
     * any failure yields false.
     */
    private boolean verifyDigest(String packageName, String pluginName, String hashString) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.FcF(""));
        } catch (Exception e) {
            logError(Application.FcF("") + pluginName, packageName);
            return false;
        }

        try {
            String text = pluginName + Application.FcF("") + packageName + Application.FcF("") + Application.FcF("");
            byte[] hash = md.digest(text.getBytes(Application.FcF("")));
            // Signum 1 reads the digest as a non-negative number, so a first byte of 0x80 or more
            // does not produce a minus sign.
            BigInteger number = new BigInteger(1, hash);
            // The width is derived from the digest length, e.g. 64 for a 32-byte digest, so
            // leading zero bytes still give full-length text.
            String digest = String.format(Application.FcF("") + (hash.length * 2) + Application.FcF(""), number);
            if (digest.equalsIgnoreCase(hashString)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.FcF("")));
        }

        return false;
    }

    private static synchronized PluginManager createInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Whatever the first method returns for the Context becomes the receiver of the second,
     * no-argument method. Failures are only logged, so the caller's loop keeps going.
     */
    private void loadAndInvoke(Context context, String pluginName) {
        try {
            Class plugin = Class.forName(pluginName);
            Method load = plugin.getMethod(Application.FcF(""), Context.class);
            Method init = plugin.getMethod(Application.FcF(""));
            // load receives the Class object as its receiver; Method.invoke ignores the receiver
            // when the method is static.
            init.invoke(load.invoke(plugin, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.FcF(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.FcF(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.FcF(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.FcF(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.FcF(""), e.toString());
        }
    }

    /**
     * Computed once and cached; a missing package or an inaccessible or missing field counts as
     * not a system app.
     */
    private boolean isSystemApp(Context context) {
        if (cachedSystemApp != null) {
            return cachedSystemApp;
        }

        String packageName = context.getPackageName();

        try {
            // The flag constant is looked up on ApplicationInfo by reflection.
            Field field = ApplicationInfo.class.getDeclaredField(Application.FcF(""));

            ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            // For a static field the object argument is ignored, so this reads the constant's
            // value.
            int flag = field.getInt(field);

            // True when the package's flags contain that constant's bit.
            cachedSystemApp = ((packageInfo.flags & flag) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            cachedSystemApp = false;
        } catch (NoSuchFieldException e) {
            String msg = TSLog.error(e.getMessage());
            TSLog.logger.error(msg);
            cachedSystemApp = false;
        } catch (IllegalAccessException e) {
            String msg = TSLog.error(e.getMessage());
            TSLog.logger.error(msg);
            cachedSystemApp = false;
        }

        return cachedSystemApp;
    }
    /**
     * Verifies a plugin by comparing its metadata value with a digest of the package name.
     */
    private boolean verifyPlugin(Context context, String pluginName) {
        String packageName = context.getPackageName();
        String hashString = getMetaDataString(context, pluginName);
        // No meta-data value under the plugin name means nothing to compare against, so the plugin
        // is rejected before any hashing.
        if (hashString == null) {
            logError(Application.FcF("") + pluginName, Application.FcF("") + pluginName + Application.FcF(""));
            return false;
        }
        try {
            if (verifyDigest(packageName, pluginName, hashString)) {
                return true;
            } else {
                // Retry without the last package name segment if it is a known suffix.
                String[] pieces = packageName.split(Application.FcF(""));
                String lastString = pieces[pieces.length-1];
                if (knownSuffixes.contains(lastString)) {
                    packageName = join(Arrays.asList(Arrays.copyOf(pieces, pieces.length - 1)), Application.FcF(""));
                    if (verifyDigest(packageName, pluginName, hashString)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.FcF("")));
        }
        logError(Application.FcF("") + pluginName, packageName);

        return false;
    }

    /**
     * Other values do nothing. isAvailable's return value is discarded here, so the call only
     * refreshes the resolved field.
     */
    public void handlePluginEvent(Context context, int value) {
        switch(value) {
            case PLUGIN_ID:
                String key = Application.FcF("");
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_ID, key);
                this.isAvailable(context);
                break;
        }
    }

    /**
     * Loads each plugin whose id is given in the supplied object.
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        // Each value must be an int id; a non-int value throws JSONException, and that key is
        // logged and skipped while the loop continues.
        Iterator<String> iterator = plugins.keys();

        while(iterator.hasNext()) {
            String key = iterator.next();

            try {
                Integer pluginId = plugins.getInt(key);
                String pluginName = pluginNames.get(pluginId);
                this.loadAndInvoke(context, pluginName);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isAvailable(Context context) {
        if (!resolved) {
            // While resolved is false, every call re-reads the stored id and repeats verification.
            // An id other than 1 leaves pluginName null, so only the system-app check can succeed.
            int spy = TSConfig.getInstance(context).getPluginForEvent(Application.FcF(""));
            String pluginName = null;
            if ((spy > 0)) {
                switch (spy) {
                    case 1:
                        pluginName = Application.FcF("");
                        break;
                }
                if (pluginName != null) {
                    resolved = this.verifyPlugin(context, pluginName);
                }
            }
            // Runs only after verification fails or no plugin id is stored, and is itself cached
            // by isSystemApp.
            if (!resolved && isSystemApp(context)) {
                resolved = true;
            }
        }
        return resolved;
    }
}
