/*
 * Walks the first-run flow on the main screen: a splash, then a three-page wizard, then a Facebook
 * intro shown only when com.facebook.katana is installed, then the install screen. Each step sets
 * a pref (splash_done, wizard_seen, facebook_seen). With all three set, a new activity opens
 * straight at the install screen. tearDown removes the Facebook package after each test.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
	static final String FACEBOOK = "com.facebook.katana";

	@After
	public void tearDown() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(FACEBOOK);
	}

	@Test
	public void splashWizardFacebookIntroThenMainScreen() {
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = FACEBOOK;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());

		// Six seconds of main-looper time take the splash off the layout and bring up the wizard
		// pager.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(a.findViewById(R.id.splash));
		ViewPager pager = (ViewPager) a.findViewById(R.id.wizardpager);
		Button next = (Button) a.findViewById(R.id.installIntroNext);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals("Next", next.getText().toString());
		// Two clicks reach page index 2, the last page, where the button reads Finish; the third
		// click ends the wizard.
		next.performClick();
		next.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Finish", next.getText().toString());
		next.performClick();

		// After the wizard the carousel is gone from the layout, and the Facebook intro appears
		// because the package was installed above.
		assertNull(a.findViewById(R.id.carousel));
		assertNotNull(a.findViewById(R.id.facebookIntro));
		a.findViewById(R.id.facebookSkip).performClick();
		assertNull(a.findViewById(R.id.facebookIntro));
		assertEquals(View.VISIBLE, a.findViewById(R.id.install).getVisibility());
		TextView install = (TextView) a.findViewById(R.id.install_text);
		assertEquals(a.getString(R.string.install_tablet), install.getText().toString());
		// All three prefs must be set by the end so that a later start skips onboarding, as the
		// next test shows.
		Preferences prefs = MeshClientApplication.singleton.mPrefs;
		assertTrue(prefs.getBoolean("splash_done", false) && prefs.getBoolean("wizard_seen", false)
				&& prefs.getBoolean("facebook_seen", false));
	}

	@Test
	public void secondStartSkipsOnboarding() {
		Preferences prefs = MeshClientApplication.singleton.mPrefs;
		prefs.putBoolean("splash_done", true);
		prefs.putBoolean("wizard_seen", true);
		prefs.putBoolean("facebook_seen", true);
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		assertNull(a.findViewById(R.id.splash));
		assertNull(a.findViewById(R.id.carousel));
		assertNull(a.findViewById(R.id.facebookIntro));
		assertNotNull(a.findViewById(R.id.install));
	}

	@Test
	public void facebookIntroSkippedWithoutFacebookApp() {
		// Without the Facebook package the intro is never shown, yet facebook_seen still ends up
		// true.
		MeshClientApplication.singleton.mPrefs.putBoolean("splash_done", true);
		MeshClientApplication.singleton.mPrefs.putBoolean("wizard_seen", true);
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		assertNull(a.findViewById(R.id.facebookIntro));
		assertTrue(MeshClientApplication.singleton.mPrefs.getBoolean("facebook_seen", false));
	}
}
