// Stand-in for Capacitor's Plugin base class (Capacitor is not served as a Maven artifact).
package com.getcapacitor;

public class Plugin {
    private boolean loaded = false;

    /**
     * Here load only sets the flag; Capacitor's own load is an empty hook for subclasses.
     */
    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
