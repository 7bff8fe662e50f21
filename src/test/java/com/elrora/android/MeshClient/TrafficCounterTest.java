/*
 * Tests TrafficCounter's history of points in mData, each holding a second and a byte count,
 * through updateTraffic. A reading in the same second raises the last point, and a later reading
 * appends a point only if the count grew. The list keeps 300 points, and the history comes back in
 * a new counter. now() is in whole seconds, like the first element of each point.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficCounterTest {
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void readingWithinASecondRaisesTheLastPoint() {
		TrafficCounter c = new TrafficCounter();
		c.mData.add(new long[] {now(), 100});
		c.updateTraffic(300);
		assertEquals(1, c.mData.size());
		assertEquals(300, c.mData.getLast()[1]);
	}

	@Test
	public void laterReadingAddsAPointOnlyWhenTheCountGrew() {
		TrafficCounter c = new TrafficCounter();
		c.mData.add(new long[] {now() - 5, 100});
		// The point is five seconds old. A reading of 50, below 100, adds nothing, while 300 adds
		// a point.
		c.updateTraffic(50);
		assertEquals(1, c.mData.size());
		c.updateTraffic(300);
		assertEquals(2, c.mData.size());
		assertEquals(300, c.mData.getLast()[1]);
	}

	@Test
	public void historyKeepsItsLast300Points() {
		TrafficCounter c = new TrafficCounter();
		for (int i = 0; i < 300; i++) {
			// The points hold counts 0 to 299; after one more reading, count 0 is gone and count 1
			// leads.
			c.mData.add(new long[] {now() - 1000 + i, i});
		}
		c.updateTraffic(1000);
		assertEquals(300, c.mData.size());
		assertEquals(1, c.mData.getFirst()[1]);
	}

	@Test
	public void savedHistoryIsReadBackAndExtendedToNow() {
		TrafficCounter c = new TrafficCounter();
		c.mData.add(new long[] {now() - 5, 100});
		c.updateTraffic(300);
		// The new counter reads back the saved points, the old one and the 300 one, plus a point
		// for now, three in all.
		c = new TrafficCounter();
		assertEquals(3, c.mData.size());
		assertArrayEquals(new long[] {now() - 5, 100}, c.mData.getFirst());
		assertEquals(300, c.mData.getLast()[1]);
	}
}
