// Stand-in for the Capacitor FCM plugin: Firebase Cloud Messaging is a Google service that
// cannot be had here, so this plugin only loads.
package io.stewan.capacitor.fcm;

import com.getcapacitor.Plugin;

/**
 * Declares no plugin methods, unlike the real FCM plugin, which exposes topic and token calls.
 */
public class FCMPlugin extends Plugin {
}
