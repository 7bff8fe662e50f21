/*
 * Checks that StatsReporter.updateOSStats writes a URL-encoded query string to the core's os_stats
 * setting, equal to what getStats() returns. It waits for start-up, adds a Google account and a
 * Facebook metrics pref, then parses the string back into fields and checks names and a few
 * values.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
	@Test
	public void osStatsReachCoreWithTheirFieldsUrlEncoded() throws Exception {
		MeshClientApplication app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		// The loop idles the main looper until the app has set mLocationListener.
		waitFor(() -> app.mLocationListener != null);
		shadowOf(AccountManager.get(app)).addAccount(new Account("a.b+c@example.com", "com.google"));
		app.mPrefs.putString("facebook_metrics", "friends,friends of friends");
		StatsReporter.updateOSStats();

		String stats = Core.setting("os_stats");
		assertEquals(StatsReporter.getStats(), stats);
		// Form encoding turns the account's '+' and '@' into %2B and %40, and in fbm the comma
		// into %2C and the spaces into '+'. Every field, the first one too, is prefixed with '&'.
		assertTrue(stats, stats.startsWith("&os=android&") && stats.contains("&eml=a.b%2Bc%40example.com&")
				&& stats.endsWith("&fbm=friends%2Cfriends+of+friends"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// substring(1) drops the leading '&', so the parser sees no empty first field. The
		// LinkedHashMap keeps field order, and a repeated name keeps its last value.
		for (NameValuePair field : URLEncodedUtils.parse(stats.substring(1), StandardCharsets.UTF_8)) {
			fields.put(field.getName(), field.getValue());
		}
		assertTrue(fields.keySet().toString(), fields.keySet().containsAll(Arrays.asList("uuid", "aver", "asdk", "mdl", "mfr",
				"mno", "c2dm", "ver", "ffox", "twtr", "fb", "lin", "eml", "ertm", "btle", "temp", "phon", "wfdr", "rfr", "fbid", "fbm")));
		// wfdr must be true because the test application declares the Wi-Fi Direct feature.
		assertEquals("35", fields.get("asdk"));
		assertEquals(Integer.toString(app.getVersionNumber()), fields.get("ver"));
		assertEquals("true", fields.get("wfdr"));
	}
}
