/*
 * Checks that PluginManager stays usable when plugin verification and loading fail under
 * Robolectric. handlePluginEvent still records the plugin id in TSConfig and isAvailable reports
 * false. loadPlugins returns normally both for a known id whose class won't load and for an
 * unknown id.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    @Test
    public void unverifiedPluginIsRecordedButNotAvailableAndLoadingGoesOn() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PluginManager manager = PluginManager.getInstance();

        // The manifest has no meta-data: the plugin is recorded, the check fails without throwing.
        manager.handlePluginEvent(context, PluginManager.PLUGIN_ID);
        assertEquals(PluginManager.PLUGIN_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(manager.isAvailable(context));

        // A known id whose class can't be loaded and an unknown id are logged, not thrown.
        manager.loadPlugins(context, new JSONObject().put("a", PluginManager.PLUGIN_ID).put("b", 99));
    }
}
