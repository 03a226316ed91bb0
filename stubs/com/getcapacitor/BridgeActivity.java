// Stand-in for Capacitor's BridgeActivity (Capacitor is not served as a Maven artifact).
// It shows a plain WebView as the bridge and creates and loads the plugins it is given.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Plugin> plugins = new ArrayList<>();

    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> pluginClasses) {
        setContentView(new WebView(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load();
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
