package com.talvivel.android;


import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elrora.android.MeshClient.TestMeshClientApplication;

import stubs.contacts.ContactsProvider;
import stubs.server.LoopbackServer;

/**
 * Starts the SDK as a host app does, with the contacts of stubs/contacts.txt and the server
 * stand-in, and waits for the configs it fetches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	public static final String APP_KEY = "demo-app-key";
	public static final String SECRET_KEY = "demo-secret-key";

	protected Application app;
	private ContactsProvider contacts;

	@Before
	public void startSdk() throws Exception {
		LoopbackServer.start();
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		app = RuntimeEnvironment.getApplication();
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, SECRET_KEY);
		waitFor(() -> app.getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0)
				.getLong(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_LAST_FETCHED_CONFIGS, 0) > 0
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// the fetch's result, posted when its task ended, reaches the main thread before the test goes on
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void closeContacts() {
		contacts.shutdown();
	}

	protected File sdkFile(String name) {
		return new File(app.getFilesDir(), Constants.TALVIVEL_BASE_PATH + File.separator + name);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		TestMeshClientApplication.waitFor(done);
	}
}
