/*
 * Runs the app's update check against the loopback server's MeshHandler, whose static fields set
 * the library version and file and the app version and date it offers. A newer library is copied
 * into the app's files dir as libmeshclient.so and sets needs_restart. A newer app version a week
 * old raises the update notification once per day. tearDown runs MeshHandler.load() after each
 * test, since the tests write those static fields.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MeshHandler;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private MeshClientApplication app;
	private NotificationManager nm;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(nm);
	}

	@After
	public void tearDown() {
		MeshHandler.load();
	}

	// Runs the daily check as a new day, waits for its threads, then delivers their broadcast.
	private void checkForUpdate() throws InterruptedException {
		app.mPrefs.putLong("LastUpdateCheck", 0);
		// Threads started before the call are not waited for, and one that outlives its 20 s join
		// is left running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		app.checkForUpdate();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File library() {
		return new File(app.getFilesDir(), "libmeshclient.so");
	}

	private boolean needsRestart() {
		// needs_restart is a field of the app read by reflection.
		return ReflectionHelpers.<Boolean>getField(app, "needs_restart");
	}

	// x.y.z of a version code, as the server names its files
	private static String dotted(int versionCode) {
		// split("") yields single digits, so 123 becomes "1.2.3".
		return String.join(".", Integer.toString(versionCode).split(""));
	}

	@Test
	public void newerLibraryIsWrittenAndMarksRestart() throws Exception {
		// One above the loaded library's version counts as newer, and the written file must match
		// the served one byte for byte.
		MeshHandler.libraryVersion = MeshClientNative.getLibraryVersion() + 1;
		checkForUpdate();
		assertArrayEquals(Files.readAllBytes(Paths.get(MeshHandler.libraryFile)), Files.readAllBytes(library().toPath()));
		assertTrue(needsRestart());
	}

	@Test
	public void noLibraryWhenServerHasNoneOrNoElf() throws Exception {
		// The first check offers the same library version. The second offers a newer one whose
		// file is Java source, not an ELF. Neither check may write the library or ask for a
		// restart.
		MeshHandler.libraryVersion = MeshClientNative.getLibraryVersion();
		checkForUpdate();
		MeshHandler.libraryVersion = MeshClientNative.getLibraryVersion() + 1;
		MeshHandler.libraryFile = "src/main/java/com/elrora/android/MeshClient/MeshClientApplication.java";
		checkForUpdate();
		assertFalse(library().exists());
		assertFalse(needsRestart());
	}

	@Test
	public void newerAppVersionWeekOldNotifiesOncePerDay() throws Exception {
		MeshHandler.appVersion = dotted(app.getVersionNumber() + 1);
		checkForUpdate();
		assertNotNull(notifications.getNotification(MeshClientApplication.UPDATE_NOTIFICATION));
		// checkForUpdate resets LastUpdateCheck to 0 again, yet the second check must not notify
		// again for the same version.
		nm.cancelAll();
		checkForUpdate();
		assertNull(notifications.getNotification(MeshClientApplication.UPDATE_NOTIFICATION));
	}

	@Test
	public void noNotificationWhenNotNewerOrTooRecent() throws Exception {
		MeshHandler.appVersion = dotted(app.getVersionNumber());
		checkForUpdate();
		MeshHandler.appVersion = dotted(app.getVersionNumber() + 1);
		// A newer version released six days ago is still too recent to notify.
		MeshHandler.appDate = System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000L;
		checkForUpdate();
		assertNull(notifications.getNotification(MeshClientApplication.UPDATE_NOTIFICATION));
	}
}
