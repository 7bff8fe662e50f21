/*
 * Unit checks of three formatting rules in MeshClient: the units of the traffic counter, campaign
 * tags on URLs, and the names given to unknown dialog and menu ids.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshClientRulesTest {
	@Before
	public void setUp() throws Exception {
		MeshClientApplication app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		waitFor(() -> app.mWifiP2pListener != null);
	}

	@Test
	public void trafficBytesAreKilobytesUpToOneMegabyte() {
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		TextView counter = (TextView) a.findViewById(R.id.trafficCounter);
		// The two arguments are added: 300 + 212 = 512 bytes shows as 0.512kB, 1,000,000 bytes
		// still shows as kB, and 1,000,001 switches to MB, always with three decimals.
		a.updateStats(300, 212);
		assertEquals("0.512kB", counter.getText().toString());
		a.updateStats(600000, 400000);
		assertEquals("1000.000kB", counter.getText().toString());
		a.updateStats(600000, 400001);
		assertEquals("1.000MB", counter.getText().toString());
	}

	@Test
	public void tagUrlJoinsAnExistingQueryAndEncodesValues() {
		// Tags are joined to an existing query with & and each value is form-encoded: a space
		// becomes +, & becomes %26 and = becomes %3D.
		assertEquals("http://x.example/p?a=1&utm_source=meshclient_104&utm_medium=an+droid&utm_content=b%26c&utm_campaign=d%3De",
				new MeshClient().tagURL("http://x.example/p?a=1", "an droid", "b&c", "d=e"));
	}

	@Test
	public void unknownIdsAreNamedWithTheirNumber() {
		MeshClient a = new MeshClient();
		// An id without a known name falls back to "unknown_" followed by the number.
		assertEquals("unknown_9", a.dialogStatsName(9));
		assertEquals("unknown_42", a.menuStatsName(42));
	}
}
