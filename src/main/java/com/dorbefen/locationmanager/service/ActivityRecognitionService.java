/*
 * Holds one static activity name, starting as "unknown", which TrackingService attaches to every
 * TSLocation it builds.
 */
package com.dorbefen.locationmanager.service;

/**
 * Keeps the device's last detected activity.
 */
public class ActivityRecognitionService {
    private static String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
