/*
 * Checks how a Sparkline trims its series of (time in seconds, count) rows to the span its width
 * covers. sparkline() builds a view that samples every 2 s at a given pixel width, and points()
 * turns flat pairs into those rows. The tests read mData directly.
 */
package com.elrora.android.MeshClient.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SparklineTest {
	/**
	 * Seconds, the unit of the row times, taken once so that every point in a test shares one
	 * reference.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	// width pixels of 2 s each
	private static Sparkline sparkline(int width) {
		Sparkline s = new Sparkline(RuntimeEnvironment.getApplication(), null);
		s.setSamplingInterval(2);
		s.onSizeChanged(width, 50, 0, 0);
		return s;
	}

	private static LinkedList<long[]> points(long... timeAndCount) {
		LinkedList<long[]> l = new LinkedList<long[]>();
		for (int i = 0; i < timeAndCount.length; i += 2) {
			l.add(new long[] {timeAndCount[i], timeAndCount[i + 1]});
		}
		return l;
	}

	@Test
	public void windowKeepsPointsYoungerThanWidthTimesInterval() {
		Sparkline s = sparkline(100);
		// Width 100 at 2 s gives a 200 s window, so the points 500 s and 250 s old drop out. The
		// assertions show that only now-150 survives, followed by a second row that carries its
		// count, 30.
		s.setTrafficData(points(now - 500, 10, now - 250, 20, now - 150, 30));
		assertEquals(2, s.mData.size());
		assertArrayEquals(new long[] {now - 150, 30}, s.mData.getFirst());
		assertEquals(30, s.mData.getLast()[1]);
	}

	@Test
	public void beforeLayoutEveryPointIsKept() {
		// Width 0 means no layout yet, so nothing is trimmed: the 2 given points plus the appended
		// row make 3.
		Sparkline s = sparkline(0);
		s.setTrafficData(points(now - 500, 10, now - 250, 20));
		assertEquals(3, s.mData.size());
	}

	@Test
	public void updateMovesTheLatestPointToNow() {
		Sparkline s = sparkline(100);
		s.setTrafficData(points(now - 150, 30));
		// Ages the appended row to 30 s ago. The update moves it back to now instead of adding a
		// row, so the size stays 2. The delta of 1 allows for a second passing since now was read.
		s.mData.getLast()[0] = now - 30;
		s.updateTrafficData();
		assertEquals(2, s.mData.size());
		assertEquals(now, s.mData.getLast()[0], 1);
	}
}
