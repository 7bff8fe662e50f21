/*
 * Manages the device's Bluetooth RFCOMM links for the mesh client, both listening for incoming
 * connections and making outgoing ones, and hands each connected socket to native code through
 * passConnectedSocket. Listening runs through createListeningSocket, which binds a server socket
 * on a free channel and publishes a service record, and then startAcceptThreads, which gives each
 * server socket to its own AcceptThread. Outgoing requests from connect are queued as ConnectInfo
 * and handled one at a time by a single lazily started BluetoothThread. Each attempt has a
 * TimeoutThread that aborts it by closing the socket while holding the BluetoothThread's lock.
 * Many calls reach hidden platform methods and fields through Reflect, and most failures are
 * reported rather than thrown.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.Pair;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class Bluetooth {

	public static final String TAG = "MeshClientBluetooth";

	// Open Garden default Bluetooth channel
	static final int DEFAULT_CHANNEL = 30;

	/**
	 * Service UUID used both when publishing the listening service record and when an outgoing
	 * connection resolves the peer's channel by service lookup (channel 0).
	 */
	static final UUID MY_UUID = UUID
			.fromString("05727150-3B77-4FC4-9312-581F0251CDE5");

	private static final String NAME = "Open Garden";

	/**
	 * Created together with sThread on the first putConnectInfo; BluetoothThread takes from it in
	 * a loop, so requests are served one after another in queue order.
	 */
	private static LinkedBlockingQueue<ConnectInfo> sQueue;

	private static BluetoothThread sThread;

	private static AcceptThread sAcceptThreadService;
	private static AcceptThread sAcceptThreadChannel;

	/**
	 * Server sockets waiting for startAcceptThreads; once one is handed to an AcceptThread the
	 * field is set to null, so that thread owns the socket and closes it on cancel.
	 */
	static BluetoothServerSocket sServerSocketService = null;
	static BluetoothServerSocket sServerSocketChannel = null;

	/**
	 * Channel the listening socket actually bound, updated by createListeningSocket and used by
	 * registerSdp when publishing the service record.
	 */
	static int sChannel = DEFAULT_CHANNEL;

	public static BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static boolean checkAdapter() {
		// getAddress is checked first because it returns null when there is no adapter, which
		// keeps isEnabled from being called on a null adapter.
		return getAddress() != null && getAdapter().isEnabled();
	}

	public static String getAddress() {
		if (getAdapter() == null)
			return null;

		String address = getAdapter().getAddress();
		// An address that fails the platform format check is treated as unavailable, so
		// checkAdapter then reports false.
		if (!BluetoothAdapter.checkBluetoothAddress(address))
			address = null;

		return address;
	}

	public static String getName() {
		String name = null;
		if (getAdapter() != null)
			try {
				name = getAdapter().getName();
			} catch (NullPointerException e) {
				Log.e(TAG, "", e);
			}
		// Falls back in order to the adapter name, the device model, the product name and finally
		// the localized unknown-device string, treating null and empty alike.
		if (name == null || name.length() == 0)
			name = Build.MODEL;
		if (name == null || name.length() == 0)
			name = Build.PRODUCT;
		if (name == null || name.length() == 0)
			name = MeshClientApplication.singleton
					.getString(R.string.unknown_device_name);
		return name;
	}
	
	/**
	 * Resolves a remote device's name; a malformed MAC (IllegalArgumentException) or a missing
	 * adapter (NullPointerException) is logged and yields the unknown-device string, as does a
	 * device with no name.
	 */
	public static String getDeviceNameByMac(String macAddress) {
		String name = null;
		try {
			BluetoothDevice device = getAdapter().getRemoteDevice(macAddress);
			if (device != null) {
				name = device.getName();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "getRemoteDevice failed for: " + macAddress, e);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException for: " + macAddress, e);			
		}

		if (name == null || name.length() == 0)
			name = MeshClientApplication.singleton.getString(R.string.unknown_device_name);
		return name;
	}

	/**
	 * Calls available() first so that a closed socket surfaces as the "socket closed" IOException;
	 * any other failure of that call is ignored. The mSocketData field is then read, and a missing
	 * field propagates as NoSuchFieldException for passConnectedSocket to handle.
	 */
	public static Integer getSocketData(BluetoothSocket socket)
			throws NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, IOException, InvocationTargetException {
		try {
			Reflect.call(socket, "available");
		} catch (InvocationTargetException e) {
			if (IOException.class.isInstance(e.getCause())) {
				IOException ioe = (IOException) e.getCause();
				String m = e.getCause().getMessage();
				if (m != null && m.equals("socket closed"))
					throw ioe;
			}
		} catch (SecurityException e) {
			ErrorReporter.r(TAG, "getSocketData", e);
		} catch (NoSuchMethodException e) {
			ErrorReporter.r(TAG, "getSocketData", e);
		}
		return (Integer) Reflect.get(socket, "mSocketData");
	}

	/**
	 * Accept threads start only when createListeningSocket passed its adapter check; they then
	 * pick up whichever server sockets it managed to create.
	 */
	public static void createAndListen() {
		if (createListeningSocket())
			startAcceptThreads();
	}

	public static void registerSdp() {
		try {
			registerSdp(NAME, MY_UUID, sChannel);
		} catch (Exception e) {
			ErrorReporter.r(TAG, "registerSDP failed", e);
		}
	}

	/**
	 * Used when the platform lacks addRfcommServiceRecord: a service-record server socket
	 * publishes MY_UUID itself, and its channel is read through getChannel, falling back to the
	 * inner socket's port.
	 */
	public static void registerSdpWithSocket() {
		try {
			sServerSocketService = (BluetoothServerSocket) Reflect.call(
					getAdapter(), "listenUsingInsecureRfcommWithServiceRecord",
					NAME, MY_UUID);
			int channel = (Integer) Reflect.call(sServerSocketService,
					"getChannel");

			if (channel == -1) {
				// Reflect into BluetoothServerSocket
				BluetoothSocket s = (BluetoothSocket) Reflect.get(
						sServerSocketService, "mSocket");
				channel = (Integer) Reflect.call(s, "getPort");
			}

			if (channel == -1)
				throw new Exception("Couldn't read channel");

			Log.d(TAG, String.format("registerSdpWithSocket %s %s", channel,
					sServerSocketService));
		} catch (Exception e) {
			ErrorReporter.r(TAG, "registerSdpWithSocket failed", e);
			try {

				// On any failure, including a channel still -1 after both lookups, the
				// half-created socket is closed and cleared so startAcceptThreads skips it; an
				// error from close is ignored.
				if (sServerSocketService != null)
					sServerSocketService.close();
				sServerSocketService = null;
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Requires an enabled adapter with a valid address; the result reflects only that check, so it
	 * is true even when binding or registration failed.
	 */
	public static boolean createListeningSocket() {
		boolean rc = false;

		if (checkAdapter()) {
			// Old accept threads are cancelled first, so their server sockets are closed before
			// new ones are created.
			stopAcceptThreads();

			try {
				Pair<Integer, BluetoothServerSocket> p = listenUsingInsecureRfcommOnFreeChannel();
				sChannel = p.first;
				sServerSocketChannel = p.second;
				Log.d(TAG, String.format("createListeningSocket %s %s",
						sChannel, sServerSocketChannel));
			} catch (Exception e) {
				ErrorReporter.r(TAG, "createListeningSocket failed", e);
				try {
					if (sServerSocketChannel != null)
						sServerSocketChannel.close();
				} catch (IOException e1) {
				}
			}

			// Without service registration, listen with a service record socket instead
			if (!supportsServiceRegistration()) {
				registerSdpWithSocket();
			}

			// Register SDP record
			if (supportsServiceRegistration()) {
				// Publishes the record for sChannel, which is the channel just bound, or the
				// previous value if binding failed.
				registerSdp();
			}

			rc = true;
		}
		return rc;
	}

	public static void stopAcceptThreads() {
		if (sAcceptThreadChannel != null)
			sAcceptThreadChannel.cancel();
		if (sAcceptThreadService != null)
			sAcceptThreadService.cancel();
	}

	/**
	 * Each static server socket field is cleared as its thread starts, so a second call without a
	 * new createListeningSocket starts nothing.
	 */
	public static void startAcceptThreads() {
		if (sServerSocketChannel != null) {
			sAcceptThreadChannel = new AcceptThread(sServerSocketChannel);
			sServerSocketChannel = null;
			sAcceptThreadChannel.start();
		}

		if (sServerSocketService != null) {
			sAcceptThreadService = new AcceptThread(sServerSocketService);
			sServerSocketService = null;
			sAcceptThreadService.start();
		}
	}

	/**
	 * Probes the hidden IBluetooth interface for addRfcommServiceRecord; any lookup failure,
	 * including the class not existing, counts as unsupported.
	 */
	public static boolean supportsServiceRegistration() {
		boolean rc = false;
		try {
			rc = Reflect.hasAny(Class.forName("android.bluetooth.IBluetooth"),
					"addRfcommServiceRecord");
		} catch (Exception e) {

		}
		return rc;
	}

	/**
	 * True only when the nested BluetoothSocket$SdpHelper class exists; BluetoothThread uses this
	 * to decide whether channel 0 may mean service lookup.
	 */
	private static boolean hasSafeSdp() {
		boolean rc = false;
		try {
			rc = null != Class
					.forName("android.bluetooth.BluetoothSocket$SdpHelper");
		} catch (ClassNotFoundException e) {

		}
		return rc;
	}

	/*
	 * Registers the Open Garden service record through the hidden IBluetooth
	 * service
	 */
	private static void registerSdp(String name, UUID uuid, int channel)
			throws IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, ClassNotFoundException, IOException {
		// -1 marks failure, so an InvocationTargetException from the hidden call is reported and
		// then becomes the IOException below.
		int handle = -1;

		try {
			Object service = Reflect.call(BluetoothDevice.class, "getService");
			Class<?> IBluetoothClass = Class
					.forName("android.bluetooth.IBluetooth");
			handle = (Integer) Reflect.callOnClass(IBluetoothClass, service,
					"addRfcommServiceRecord", name, new ParcelUuid(uuid),
					channel, new Binder());
		} catch (InvocationTargetException e) {
			ErrorReporter.r(TAG, "addRfcommServiceRecord", e);
		}

		if (handle == -1)
			throw new IOException("Not able to register SDP record for " + name);
	}

	/**
	 * Listens on the default channel, falling back to randomly picked free
	 * RFCOMM channels.
	 */
	public static Pair<Integer, BluetoothServerSocket> listenUsingInsecureRfcommOnFreeChannel()
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, IOException, NoSuchFieldException {

		// Precondition: getAddress must return a colon-separated hex MAC, since the picker seeds
		// its random source from it.
		RfcommChannelPicker picker = new RfcommChannelPicker(getAddress());
		// Tries DEFAULT_CHANNEL first, and each failure draws another random channel from the
		// picker until one binds or nextChannel returns -1, so there are at most 24 attempts:
		// channel 30 plus the 23 picks.
		int channel = DEFAULT_CHANNEL;
		BluetoothServerSocket socket = null;

		while (true) {
			try {
				Log.i(TAG, "Trying: " + channel);
				
				socket = (BluetoothServerSocket) Reflect.call(getAdapter(), "listenUsingInsecureRfcommOn", channel);
				
				Log.i(TAG, String.format("Created listening Bluetooth socket on channel: %d", channel));
				break;
			} catch (Exception e) {
				Log.e(TAG, "listenUsingInsecureRfcommOnFreeChannel", e);
				
				Log.i(TAG, "picking...");
				channel = picker.nextChannel();
				Log.i(TAG, "picked: " + channel);
				if (channel == -1)
					throw new IOException("No available channels");
			}
		}

		return new Pair<Integer, BluetoothServerSocket>(channel, socket);
	}

	/**
	 * Signals that the TimeoutThread fired; blockingConnect catches it like any other failure and
	 * reports an unsuccessful attempt.
	 */
	public static class ConnectionAborted extends IOException {
		private static final long serialVersionUID = 5653261966903948887L;

		public ConnectionAborted(String message) {
			super(message);
		}
	}

	private static class BluetoothThread extends Thread {

		private TimeoutThread mTimeoutThread;
		/**
		 * mAborted is set only by the TimeoutThread and is checked under this thread's lock;
		 * mBTSocket holds the socket currently connecting so the TimeoutThread can close it.
		 */
		private volatile boolean mAborted;
		private volatile BluetoothSocket mBTSocket;

		private BluetoothSocket connect(BluetoothDevice device, int channel)
				throws IllegalArgumentException, NoSuchMethodException,
				IllegalAccessException, InvocationTargetException {
			BluetoothSocket socket;

			// Without SdpHelper, use the default Open Garden channel
			// (DEFAULT_CHANNEL) instead of a service record lookup.
			if (!hasSafeSdp() && channel == 0) {
				channel = DEFAULT_CHANNEL;
			}

			// Channel 0 means resolve the peer's channel from its service record for MY_UUID; any
			// other value connects straight to that RFCOMM channel.
			if (channel == 0) {
				socket = (BluetoothSocket) Reflect.call(device,
						"createInsecureRfcommSocketToServiceRecord", MY_UUID);
			} else {
				socket = (BluetoothSocket) Reflect.call(device,
						"createInsecureRfcommSocket", channel);
			}
			return socket;
		}

		private void connect(String mac, int channel, double timeout)
				throws SecurityException, NoSuchMethodException,
				IllegalArgumentException, IllegalAccessException,
				InvocationTargetException, IOException {
			BluetoothDevice device = getAdapter().getRemoteDevice(mac);
			Log.d(TAG, "Connecting to: " + mac + " channel:" + channel
					+ " timeout:" + timeout);
			BluetoothClass c = device.getBluetoothClass();
			if (c != null)
				Log.d(TAG, String.format("Device class: device:0x%X major:0x%X",
						c.getDeviceClass(), c.getMajorDeviceClass()));

			mBTSocket = connect(device, channel);

			// The timer starts only after the socket exists, so the TimeoutThread has a socket to
			// close; the timeout is used as a sleep length in milliseconds.
			mTimeoutThread = new TimeoutThread(this, timeout);
			mTimeoutThread.start();

			try {
				mBTSocket.connect();
			} catch (IOException e) {
				// "Host is down" and "read failed" are final; anything else
				// gets one retry with a fresh socket.
				if (e.getMessage().contains("Host is down")
						|| e.getMessage().contains("read failed")) {
					throw e;
				} else {
					Log.d(TAG, "Retrying due to " + e.toString());
					// The socket is swapped under the lock that the TimeoutThread holds while
					// closing, so a timeout always closes the current socket and never a stale
					// one. After a timeout there is no retry.
					synchronized (this) {
						if (mAborted)
							throw new ConnectionAborted("Connection aborted");
						mBTSocket.close();
						mBTSocket = connect(device, channel);
					}

					mBTSocket.connect();
				}
			}

			// Have we been aborted?
			synchronized (this) {
				// Checking under the lock means the timeout cannot close the socket between this
				// check and the handoff.
				if (mAborted)
					throw new ConnectionAborted("Connection aborted");

				Log.d(TAG, "Connection completed " + mac + " " + device.getName());
				passConnectedSocket(mBTSocket, channel);
				// Clearing the field after the handoff keeps the cleanup in blockingConnect from
				// closing a socket that passConnectedSocket has already taken and closed.
				mBTSocket = null;
			}
		}

		private void connectionFailed(Throwable e, String address) {
			Log.d(TAG, "Unable to connect: " + address + " " + e.toString());
		}

		/**
		 * Runs one attempt from start to end on the BluetoothThread. Any exception becomes a
		 * logged failure, with an InvocationTargetException unwrapped to its cause, and native
		 * code is then told the outcome along with the elapsed time in milliseconds.
		 */
		public void blockingConnect(String mac, int channel, double timeout) {
			mAborted = false;
			mTimeoutThread = null;
			boolean success = false;

			long t = System.currentTimeMillis();
			try {
				connect(mac, channel, timeout);
				success = true;
			} catch (InvocationTargetException e) {
				connectionFailed(e.getCause(), mac);
			} catch (Exception e) {
				connectionFailed(e, mac);
			}
			double duration = System.currentTimeMillis() - t;

			Log.d(TAG, "Cancel ConnectThread " + mac + " " + this);
			// Runs under the lock so this cleanup cannot race a TimeoutThread closing the same
			// socket; interrupting stops a pending timer, and a socket still set here never
			// reached passConnectedSocket, so it is closed.
			synchronized (this) {
				if (mTimeoutThread != null) {
					mTimeoutThread.interrupt();
					mTimeoutThread = null;
				}
				if (mBTSocket != null) {
					try {
						mBTSocket.close();
					} catch (IOException e) {
						ErrorReporter.r(TAG, "cancel closing", e);
					}
				}
			}

			MeshClientNative.connectAttemptComplete(true, success, duration);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// take blocks until a request arrives; only an interrupt ends the loop.
					ConnectInfo c = sQueue.take();
					blockingConnect(c.mMac, c.mChannel, c.mTimeout);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private static class TimeoutThread extends Thread {
		private final BluetoothThread mBluetoothThread;
		private final double mTimeout;

		public TimeoutThread(BluetoothThread bluetoothThread, double timeout) {
			super();
			mBluetoothThread = bluetoothThread;
			mTimeout = timeout;
		}

		public void run() {
			Log.d(TAG, "BEGIN TimeoutThread " + mBluetoothThread + " " + this);
			setName("TimeoutThread");
			try {
				// Sleeps (long) mTimeout milliseconds, so 2500.7 sleeps 2500 ms; an interrupt from
				// blockingConnect means the attempt already finished, and no timeout is issued.
				sleep((long) mTimeout);
			} catch (InterruptedException e) {
				return;
			}

			// The idea here is that we cannot allow the Blocking
			// BluetoothSocket.connect
			// thread to be killed before it sets mAborted to true. So, we do
			// this while holding the
			// lock which prevent the Blocked connect from progressing until
			// we are done.
			synchronized (mBluetoothThread) {
				Log.d(TAG, "TimeoutThread issuing timeout "
						+ mBluetoothThread + " " + this);
				try {
					mBluetoothThread.mAborted = true;
					// Close the Socket to force connect to really time out.
					if (mBluetoothThread.mBTSocket != null)
						mBluetoothThread.mBTSocket.close();
				} catch (IOException e) {
					ErrorReporter.r(TAG, "TimeoutThread", e);
				}
			}
		}
	}

	private static class AcceptThread extends Thread {
		private volatile BluetoothServerSocket mServerSocket;

		public AcceptThread(BluetoothServerSocket serverSocket) {
			mServerSocket = serverSocket;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			Log.d(TAG, "BEGIN AcceptThread" + this);
			setName("AcceptThread");

			// Loops until cancelled; cancel nulls mServerSocket before closing it, so the
			// resulting accept() exception is recognised as a shutdown and not reported.
			while (!interrupted()) {
				try {
					socket = mServerSocket.accept();
				} catch (Exception e) {
					if (mServerSocket != null) {
						ErrorReporter.r(TAG, "accept() failed", e);
						cancel();
					}
					break;
				}
				// If a connection was accepted
				if (socket != null) {
					BluetoothDevice device = socket.getRemoteDevice();
					Log.d(TAG, "Accepted connection " + device.getAddress()
							+ " " + device.getName());
					// Incoming connections are passed with channel 0.
					passConnectedSocket(socket, 0);

				}
			}
			Log.i(TAG, "END mAcceptThread");
		}

		/**
		 * Shuts down the bluetooth socket
		 */
		public void cancel() {

			Log.d(TAG, "cancel " + this);
			// Synchronized so only one caller takes and closes the server socket; interrupt also
			// ends the run loop for a thread that is between accept calls.
			synchronized (this) {
				if (mServerSocket != null) {
					BluetoothServerSocket tmp = mServerSocket;
					mServerSocket = null;
					try {
						tmp.close();
					} catch (IOException e) {
						ErrorReporter.r(TAG, "close() of server failed", e);
					}
				}
				interrupt();
			}
		}
	}

	/**
	 * Each of the three rejections reports to native code with a first argument of false, unlike
	 * queued attempts, which BluetoothThread reports with true after they run.
	 */
	public static void connect(String macAddress, int channel,
			boolean connectable, double timeout) {
		Log.d(TAG, "connect mac:" + macAddress + " channel:" + channel
				+ " connectable:" + connectable + " timeout:" + timeout);
		if (!checkAdapter()) {
			MeshClientApplication.singleton.onBluetoothDisable();
			MeshClientNative.connectAttemptComplete(false, false, 0.0);
		} else if (macAddress.equals(getAddress())) {
			Log.d(TAG, "not connecting to self");
			MeshClientNative.connectAttemptComplete(false, false, 0.0);
		} else {
			BluetoothDevice device = getAdapter().getRemoteDevice(macAddress);

			Log.d(TAG, "bonded: " + device.getBondState());
			boolean bonded = false;
			if (!connectable && !bonded) {
				Log.d(TAG,
						"not connecting because not connectable and not bonded");
				MeshClientNative.connectAttemptComplete(false, false, 0.0);
			} else {

				Log.d(TAG, "connect to: " + device.getName() + " ("
						+ device.getBondState() + ") : " + device.getAddress());
				putConnectInfo(new ConnectInfo(macAddress, channel, timeout));
			}
		}
	}

	static void putConnectInfo(ConnectInfo t) {
		// The first request creates the queue and starts the single worker thread; later requests
		// only enqueue.
		if (sThread == null) {
			sQueue = new LinkedBlockingQueue<ConnectInfo>();
			sThread = new BluetoothThread();
			sThread.start();
		}

		try {
			sQueue.put(t);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Takes the raw descriptor out of the socket's LocalSocket for native code. The
	 * ParcelFileDescriptor, if any, gives up ownership, the FileDescriptor's int is set to -1, and
	 * the socket and stream fields are cleared, so the socket object no longer refers to the
	 * returned descriptor.
	 */
	@TargetApi(12)
	private static int detachFd(BluetoothSocket s) throws IllegalArgumentException,
			NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		LocalSocket ls = (LocalSocket) Reflect.get(s, "mSocket");
		FileDescriptor fdo = ls.getFileDescriptor();

		int fd = (Integer) Reflect.call(fdo, "getInt$");
		ParcelFileDescriptor pfd = (ParcelFileDescriptor) Reflect.get(s, "mPfd");

		if (pfd != null) {
			pfd.detachFd();
			Reflect.set(s, "mPfd", null);
		}

		Reflect.call(fdo, "setInt$", -1);
		Reflect.set(s, "mSocket", null);
		Reflect.set(s, "mSocketIS", null);
		Reflect.set(s, "mSocketOS", null);
		return fd;
	}

	/**
	 * A non-zero mSocketData value is handed over directly; zero, or no such field on this
	 * platform, falls back to detaching the raw descriptor. The Java socket is closed afterwards
	 * either way, including on failure.
	 */
	private static void passConnectedSocket(BluetoothSocket s, int channel) {
		try {
			// TODO if we did this PFD trick before reading the data could we 
			// avoid direct access to the file descriptor in the native code?
			String remoteMac = s.getRemoteDevice().getAddress();

			try {
				int sd = getSocketData(s);

				if (sd != 0)
					MeshClientNative.passConnectedSocketData(sd, remoteMac,
							channel, getAddress());
				else
					MeshClientNative.passConnectedSocket(detachFd(s),
							remoteMac, channel, getAddress());
			} catch (NoSuchFieldException e) {
				MeshClientNative.passConnectedSocket(detachFd(s),
						remoteMac, channel, getAddress());
			}
			s.close();	
		} catch (Exception e) {
			ErrorReporter.r(TAG, "passConnectedSocket", e);
			try {
				s.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Channels 1 to 30 minus the seven reserved ones leave 23 candidates.
	 */
	private static class RfcommChannelPicker {
		private static final int RESERVED_RFCOMM_CHANNELS[] = { 1, 2, 3, 10,
				11, 12, 19 };
		public final static int MAX_RFCOMM_CHANNEL = 30;

		private final LinkedList<Integer> mChannels;

		private static LinkedList<Integer> sChannels;

		private static Random sRandom;

		/**
		 * The candidate list and the random source are built once per process under the class
		 * lock. The source is seeded from the local MAC, so the draw order repeats for the same
		 * device. Each picker works on its own copy, so its removals do not affect later pickers.
		 */
		public RfcommChannelPicker(String macString) {
			synchronized (RfcommChannelPicker.class) {
				if (sChannels == null) {
					sChannels = new LinkedList<Integer>();
					for (int i = 1; i <= MAX_RFCOMM_CHANNEL; i++) {
						sChannels.addLast(i);
					}
					for (int c : RESERVED_RFCOMM_CHANNELS) {
						sChannels.remove(Integer.valueOf(c));
					}
					sRandom = new Random(macToLong(macString));
				}
				mChannels = (LinkedList<Integer>) sChannels.clone();
			}
		}

		/**
		 * Packs colon-separated hex bytes into a long, so "00:1A:2B:3C:4D:5E" becomes
		 * 0x001A2B3C4D5E; each byte is masked to 8 bits as it is shifted in.
		 */
		private static final long macToLong(String macAddress) {
			long macLong = 0;
			// Convert the String MAC address to a long integer
			StringTokenizer st = new StringTokenizer(macAddress, ":");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				macLong = (macLong << 8) + (Long.parseLong(token, 16) & 0xffL);
			}
			return macLong;
		}

		/**
		 * Removes the chosen channel, so a picker never returns the same channel twice, and
		 * returns -1 once its 23 candidates are used up.
		 */
		public int nextChannel() {
			return (mChannels.size() == 0) ? -1 : mChannels.remove(sRandom
					.nextInt(mChannels.size()));
		}

	}

}
