package com.elrora.android.MeshClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device around the app under Robolectric, which Robolectric picks in place of MeshClientApplication
 * (Test + the manifest's application name): the Bluetooth adapter and the location providers are on, the
 * Wi-Fi Direct feature is present, the loopback stand-in of the outside servers runs, and a service that the
 * app starts is created and started, as Android would do it.
 */
public class TestMeshClientApplication extends MeshClientApplication {
	static final String BLUETOOTH_ADDRESS = "00:11:22:AA:BB:CC";
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Override
	public void onCreate() {
		// a process of its own, as on Android: no LocalBroadcastManager left with the receivers of earlier tests
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(BLUETOOTH_ADDRESS);
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		try {
			stubs.server.LoopbackServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	/** Runs the main looper until done holds, while the core and other threads work meanwhile. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * At the end of a test: the core thread reads the Bluetooth adapter as it starts, so let it get through
	 * initialization before the next test's device comes up, or the two wait on each other.
	 */
	@Override
	public void onTerminate() {
		for (int i = 0; i < 2000 && !ReflectionHelpers.<Boolean>getField(this, "initialized"); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		super.onTerminate();
	}

	/** The app once initialized, with the onboarding done, so that the main screen comes at once. */
	static MeshClientApplication onboarded() throws InterruptedException {
		final MeshClientApplication app = (MeshClientApplication) org.robolectric.RuntimeEnvironment.getApplication();
		app.mPrefs.putBoolean("splash_done", true);
		app.mPrefs.putBoolean("wizard_seen", true);
		app.mPrefs.putBoolean("facebook_seen", true);
		waitFor(() -> app.mWifiP2pListener != null);
		return app;
	}

	@Override
	public ComponentName startService(final Intent intent) {
		ComponentName name = super.startService(intent);
		mHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				String cls = intent.getComponent().getClassName();
				ServiceController<? extends Service> c = services.get(cls);
				if (c == null) {
					try {
						c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					services.put(cls, c);
				}
				c.startCommand(0, services.size());
			}
		});
		return name;
	}

	@Override
	public boolean stopService(Intent intent) {
		ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
		if (c != null) {
			c.destroy();
		}
		return super.stopService(intent);
	}
}
