/*
 * Builds MainActivity through its full lifecycle and checks its package name and that its content
 * view is a WebView. It also checks that exactly one plugin, an FCMPlugin, was created and loaded.
 */
package no.syneza.wtnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Plugin;

import io.stewan.capacitor.fcm.FCMPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheBridgeWebViewAndTheLoadedFcmPlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("no.syneza.wtnews", activity.getPackageName());
        assertTrue(shadowOf(activity).getContentView() instanceof WebView);
        assertEquals(1, activity.getPlugins().size());
        Plugin plugin = activity.getPlugins().get(0);
        assertTrue(plugin instanceof FCMPlugin);
        // loaded turns true only when load runs, so this shows the activity's init called it.
        assertTrue(plugin.isLoaded());
    }
}
