/*
 * Under Robolectric the app has no valid licence, so hasLocationPermission answers false and posts
 * a toast to the main looper instead of showing it at once. A later requestPermission must not
 * change that answer.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    @Test
    public void unlicensedAppIsRefusedAndToldSo() {
        Application context = RuntimeEnvironment.getApplication();

        assertFalse(SettingsManager.hasLocationPermission(context));
        assertNull(ShadowToast.getLatestToast());
        // The toast exists only after this idle, which shows it was posted rather than shown
        // inline.
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowToast.getLatestToast());

        SettingsManager.requestPermission(context);
        assertFalse(SettingsManager.hasLocationPermission(context));
    }
}
