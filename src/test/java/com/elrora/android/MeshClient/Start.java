package com.elrora.android.MeshClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvivel.android.Talvivel;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import stubs.contacts.ContactsProvider;

/**
 * The start (README): runs the app in Robolectric, its host here, as Android would: the application, then the
 * launcher activity of the manifest. The main looper runs into the splash, then through it to the wizard; each time
 * a PNG of the window is saved under target/ and the texts on screen are printed. With -Dstart.sdk=true it runs
 * the invite SDK's example instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Frames come as the clock moves, as on a device, not all at once while the looper idles.
		ShadowChoreographer.setPaused(true);
		if (Boolean.getBoolean("start.sdk")) {
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
			// The SDK's example, as a host app makes it.
			Talvivel.setAppKeyAndSecretKey(RuntimeEnvironment.getApplication(), "demo-app-key", "demo-secret-key");
			show(Robolectric.buildActivity(Talvivel.getInviteActivityClass().asSubclass(Activity.class)).setup().get(),
					10000, "target/sdk-example.png");
		} else {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			show(screen, 1700, "target/splash.png");
			show(screen, 8300, "target/start.png");
		}
	}

	/** Runs the main looper for ms, drawing the window at each step as a display would; saves it, prints its texts. */
	static void show(Activity screen, int ms, String png) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = null;
		for (int i = 0; i < ms / 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(new Canvas(bitmap));
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png + "; on screen:");
		printTexts(root);
	}

	/** Texts of the views that can be seen: shown, in the window, not under a full-size sibling with a background. */
	static void printTexts(View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int top = 0;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				if (g instanceof FrameLayout && c.isShown() && c.getBackground() != null
						&& c.getWidth() == g.getWidth() && c.getHeight() == g.getHeight()) {
					top = i;
				}
			}
			for (int i = top; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
