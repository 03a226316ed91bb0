/*
 * Checks at runtime whether the app's manifest carries a license value that matches a hash built
 * from a selected key and the app's package name, and caches the outcome in static flags. isValid
 * (and verify) run validateLicense only while no check is marked complete. That method picks a key
 * by probing which classes can be loaded, reads the meta-data value, and compares a hex-formatted
 * hash case-insensitively. If that fails, it retries once with the last package segment removed
 * when that segment is in knownSuffixes. Failures are written to Logcat and posted as a
 * LicenseErrorNotifier on the main thread, and a debuggable app passes isValid whatever the hash
 * result.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the license key declared in the AndroidManifest meta-data
 * against a hash built from the application's package name.
 */
public class LicenseChecker {
    /**
     * Seven package-name segments; when the final segment of the split package name equals one of
     * them, validateLicense hashes again without that segment.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""));
    private static final String literalA = Application.decodeString("");
    private static final String literalB = Application.decodeString("");
    private static final String literalC = Application.decodeString("");
    private static final String literalD = Application.decodeString("");
    private static final String literalE = Application.decodeString("");
    private static final String literalF = Application.decodeString("");
    private static final String literalG = Application.decodeString("");
    private static final String literalH = Application.decodeString("");
    private static final String literalI = Application.decodeString("");
    private static final String literalJ = Application.decodeString("");
    private static final String literalK = Application.decodeString("");
    private static final String literalL = Application.decodeString("");
    private static final String literalM = Application.decodeString("");
    private static final String literalN = Application.decodeString("");
    private static final String literalO = Application.decodeString("");
    private static final String literalQ = Application.decodeString("");
    private static final String literalR = Application.decodeString("");
    private static final String literalS = Application.decodeString("");
    private static final String literalT = Application.decodeString("");

    /**
     * Set by markChecked at the start of each validation and cleared after a failed validation in
     * a non-debuggable app, so the next isValid call validates again; after a success, validation
     * does not run again in this process.
     */
    private static boolean checkCompleted = false;
    /**
     * Set only when readMetaDataKey finds a non-null value and never cleared afterwards.
     */
    private static boolean metaDataFound = false;
    private static boolean licensed = false;
    private static Handler mainHandler;

    /**
     * Chooses the string to decode with the same probe chain as validateLicense; the probes
     * short-circuit in order, so a later probe's Class.forName calls happen only when every
     * earlier probe found nothing.
     */
    public static String resolveKey() {

        return Application.decodeString( (
            hasProbeClasses()    ? ""
          : hasBlockingClasses() ? ""
          : hasToolClasses()     ? ""
          : hasTestClass()       ? ""
                                 : ""
        ));
    }
    // Search for license key in AndroidManifest meta-data
    private static String readMetaDataKey(Context context) {
        // The first meta-data name is preferred over the second; a missing bundle, an absent name
        // or a non-String value all return null and leave metaDataFound false.
        String androidLicenseMetaDataKey = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle == null) return null;
            if (bundle.containsKey(Application.decodeString(""))) {
                androidLicenseMetaDataKey = bundle.getString(Application.decodeString(""));
            } else if (bundle.containsKey(Application.decodeString(""))) {
                androidLicenseMetaDataKey = bundle.getString(Application.decodeString(""));
            }
            if (androidLicenseMetaDataKey == null) return null;
            metaDataFound = true;
            return androidLicenseMetaDataKey;
        } catch (PackageManager.NameNotFoundException e) {
            // Besides logging, logError posts a notifier to the main thread, so a missing package
            // also surfaces as a user-visible error.
            logError(context, Application.decodeString(""), e.getMessage());
            return null;
        }
    }

    /**
     * Puts the separator only between items, e.g. ["a","b","c"] with "." gives "a.b.c"; an empty
     * list gives "".
     */
    private static String join(List<String> arr, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : arr) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Builds one boxed block with TSLog helpers: a header of title plus package, a row with the
     * reason, and an extra row only for debuggable apps.
     */
    private static void logError(Context context, String title, String reason) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();

        sb.append(TSLog.header(title + Application.decodeString("") + pkg));
        sb.append(TSLog.boxRow(reason));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decodeString("")));
        }
        sb.append(Application.decodeString(""));
        String errorText = sb.toString();
        Log.e(Application.decodeString(""), errorText);

        // Posting through the main-looper handler lets the notifier run on the UI thread whatever
        // thread reported the error.
        getMainHandler().post(new LicenseErrorNotifier(context, title, reason));
    }

    /**
     * Class.forName also initializes a class it finds; only ClassNotFoundException is caught, so
     * linkage or initializer errors propagate to the caller.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Here key is the resolved key and password is the manifest value. The hash bytes become a
     * non-negative BigInteger, formatted with a pattern built around twice the byte count (32 for
     * a 16-byte hash), and a null hash always means no match.
     */
    private static boolean matchesHash(String packageName, String key, String password) {
            String test = key + Application.decodeString("") + packageName + Application.decodeString("") + Application.decodeString("");
            byte[] bytes = computeHash(test);
            if (bytes != null) {
                BigInteger bi = new BigInteger(1, bytes);
                String formatted = String.format(Application.decodeString("") + (bytes.length * 2) + Application.decodeString(""), bi);
                return formatted.equalsIgnoreCase(password);
            }
        return false;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Tests the app's flags against an int read from a reflected ApplicationInfo field; a missing
     * package or a reflection failure yields false, with reflection failures also logged.
     */
    private static boolean isDebuggable(Context context) {
        String PACKAGE_NAME = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(PACKAGE_NAME, 0);
            try {
                Field debugField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                debugField.getInt(debugField);
                return (((info.flags) & (debugField.getInt(debugField))) != 0);

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }  catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Loads a class by name, obtains an instance through a String-argument factory method, then
     * invokes a byte[] method on it with the encoded input; any failure is logged and returns
     * null.
     */
    private static byte[] computeHash(String extra) {
        byte[] textValue = null;
        try {
            // The hashing class and its methods are resolved through reflection.
            Class hashClass = Class.forName(Application.decodeString(""));
            Method factoryMethod = hashClass.getMethod(Application.decodeString(""), new Class[]{String.class});
            textValue = (byte[]) hashClass.getMethod(Application.decodeString(""), new Class[]{byte[].class})
                    .invoke(factoryMethod.invoke(hashClass, Application.decodeString("")), new Object[]{extra.getBytes(Application.decodeString(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        }
        return textValue;
    }

    private static boolean hasBlockingClasses() {
        return (classExists(Application.decodeString(""))
         || classExists(Application.decodeString("")));
    }

    /**
     * Debuggability is checked first in the result, so a debuggable app is valid even when
     * validation failed or no meta-data exists.
     */
    public static boolean isValid(Context context) {
        if (!checkCompleted) {
            licensed = validateLicense(context);
        }
        return isDebuggable(context) || (checkCompleted && licensed && metaDataFound);
    }
    /**
     * Discards the result; calling it only triggers validation with its logging and notifier.
     */
    public static void verify(Context context) { isValid(context); }

    private static boolean hasProbeClasses() {
        return (classExists(Application.decodeString(""))
         || classExists(Application.decodeString("")));
    }

    private static boolean hasTestClass() {
        return classExists(Application.decodeString(""));
    }

    private static boolean validateLicense(Context context) {
        // Key selection mirrors resolveKey, with the same probe order and fallback.
        String licenseKey = Application.decodeString( (
            hasProbeClasses()    ? ""
         : hasBlockingClasses() ? ""
         : hasToolClasses()     ? ""
         : hasTestClass()       ? ""
                                : ""
        ));
        String pkg = context.getPackageName();
        String key = readMetaDataKey(context);
        boolean isDebug = isDebuggable(context);
        // Marking before the checks leaves checkCompleted true after a failure in a debuggable
        // app, which stops repeated validation and notifiers there; non-debuggable failures clear
        // it again below.
        markChecked();

        // No meta-data value means nothing to compare, so this reports the missing license instead
        // of a mismatch.
        if (key == null) {
            logError(context, Application.decodeString( ""), Application.decodeString("") );
            if (!isDebug) {
                checkCompleted = false;
            }
            return false;
        }

        try {
            if (matchesHash(pkg, licenseKey, key)) {
                return true;

            } else {
                // Retry without the last package segment when it is a known suffix.
                String[] pkgParts = pkg.split(Application.decodeString(""));
                // For example, parts ["a","b","c"] with "c" in knownSuffixes are rejoined as parts
                // ["a","b"] and hashed once more; any other final segment skips the retry.
                String vendor = pkgParts[pkgParts.length - 1];

                if (knownSuffixes.contains(vendor)) {
                    pkgParts = Arrays.copyOf(pkgParts, pkgParts.length - 1);
                    pkg = join(Arrays.asList(pkgParts), Application.decodeString(""));
                    if (matchesHash(pkg, licenseKey, key)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception during hashing or splitting is only logged; control then falls through
            // to the mismatch report.
            String errorText = TSLog.error(Application.decodeString("") + e.getMessage());
            Log.e(Application.decodeString(""), errorText);
        }

        // No match.
        String reason = Application.decodeString("") + key;
        logError(context, Application.decodeString(""), reason);

        if (!isDebug) {
            checkCompleted = false;
        }
        return false;
    }

    private static boolean hasToolClasses() {
        return (classExists(Application.decodeString(""))
         || classExists(Application.decodeString("")));
    }

    private static void markChecked() {
        checkCompleted = true;
    }
}
