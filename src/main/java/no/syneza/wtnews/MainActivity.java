/*
 * Starts the Capacitor bridge activity and registers the FCM plugin class with it, passing the
 * saved state to init after the superclass setup.
 */
package no.syneza.wtnews;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import io.stewan.capacitor.fcm.FCMPlugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
			add(FCMPlugin.class);
		}});

	}
}
