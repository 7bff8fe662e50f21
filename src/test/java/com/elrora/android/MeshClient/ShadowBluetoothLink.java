package com.elrora.android.MeshClient;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The remote end of the app's Bluetooth connects (robolectric.properties names it): Robolectric's socket connects
 * at once; here each connect takes the next answer a test queued: an IOException it fails with, or NO_ANSWER,
 * waiting until the socket is closed as for a device that does not answer. With none queued it connects at once.
 * Tests that queue answers reset it. Robolectric's sockets have no RFCOMM channel; here each has LISTEN_CHANNEL, as
 * a device gives its service record socket one.
 */
@Implements(BluetoothSocket.class)
public class ShadowBluetoothLink extends ShadowBluetoothSocket {
	static final IOException NO_ANSWER = new IOException("no answer");
	static final Queue<IOException> answers = new ConcurrentLinkedQueue<IOException>();
	static final AtomicInteger connects = new AtomicInteger();
	static final int LISTEN_CHANNEL = 12;

	@Implementation
	protected int getPort() {
		return LISTEN_CHANNEL;
	}

	@Implementation
	protected void connect() throws IOException {
		connects.incrementAndGet();
		IOException answer = answers.poll();
		if (answer == NO_ANSWER) {
			blockConnect();
		} else if (answer != null) {
			throw answer;
		}
		super.connect();
	}

	static void reset() {
		answers.clear();
		connects.set(0);
	}
}
