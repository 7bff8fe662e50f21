/*
 * Runs the app-wide singleton that starts the native mesh core thread, turns its Callbacks into
 * local broadcasts, and feeds system state (connectivity, Wi-Fi scans, cell and GPS location,
 * Bluetooth, screen and battery) back into MeshClientNative. onCreate loads preferences, builds
 * the native thread with mCallbacks, registers mReceiver, schedules the repeating WAKEUP and
 * UPDATE_CHECK alarms, starts MeshClientService and then the core. Most handlers do nothing until
 * initialize() sets the initialized flag. Shared fields such as peer_connections, my_hops and
 * og_active decide the foreground notification, Wi-Fi Direct discovery and VPN start-up. GPS,
 * rating, install and update prompts are each gated by preference timestamps or flags.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshClientApplication extends Application {
	public static final String TAG = "MeshClientApplication";
	/**
	 * These names are matched exactly as action strings; the five starting with a dot are the ones
	 * registerReceiver adds to the local filter together with UPDATE_NOTIFY.
	 */
	static final String INITIALIZE = ".MeshClientApplication.INITIALIZE";
	static final String CONNECT = ".MeshClientApplication.CONNECT";
	static final String CONNECTION_ATTEMPTS_COMPLETE = ".MeshClientApplication.CONNECTION_ATTEMPTS_COMPLETE";
	static final String FIRST_PEER = ".MeshClientApplication.FIRST_PEER";
	static final String PEER_LIST = ".MeshClientApplication.PEER_LIST";
	static final String STATS = ".MeshClientApplication.STATS";
	static final String UPDATE_NOTIFY = "com.elrora.android.MeshClient.MeshClientApplication.UPDATE_NOTIFY";
	static final String UPDATE_CHECK = "com.elrora.android.MeshClient.MeshClientApplication.UPDATE_CHECK";
	/**
	 * WAKEUP, UPDATE_CHECK and RATING_NOTIFICATION_CLICKED are sent through
	 * PendingIntent.getBroadcast, which goes through the system and not through the local
	 * sendBroadcast override.
	 */
	static final String WAKEUP = "com.elrora.android.MeshClient.MeshClientApplication.WAKEUP";
	static final String RATING_NOTIFICATION_CLICKED = "com.elrora.android.MeshClient.MeshClientApplication.RATING_NOTIFICATION_CLICKED";
	/**
	 * The four notification ids differ, so each kind replaces only its own earlier notification.
	 * The interval constants are milliseconds: the install wait is 10,800,000 (3 h), the rating
	 * delay 86,400,000 (24 h), and the rating threshold is 10,000,000 combined bytes.
	 */
	final static int SERVICE_NOTIFICATION = 1;
	final static int SERVICE_BYTE_THRESHOLD = 512;
	final static int SERVICE_DISMISS_DELAY = 60 * 1000;
	final static int RATING_NOTIFICATION = 2;
	final static int INSTALL_NOTIFICATION = 3;
	final static int INSTALL_NOTIFICATION_INTERVAL = 3 * 60 * 60 * 1000;
	final static int UPDATE_NOTIFICATION = 4;
	final static long RATING_BYTES = 10 * 1000000;
	final static long RATING_DELAY = 24 * 60 * 60 * 1000;
	private static final String GooglePlayStorePackageNameNew = "com.android.vending";
	private static final String GooglePlayStorePackageNameOld = "com.google.market";
	/**
	 * MIN_ACCURACY is in metres, as Location.getAccuracy reports. The times are milliseconds:
	 * other providers 300,000, passive 1,000, network fix maximum age 600,000, GPS 3,600,000
	 * (multiplied by 12 after the first connection).
	 */
	static final int MIN_ACCURACY = 100;
	static final int NETWORK_LOCATION_TIME = 5 * 60 * 1000;
	static final int NETWORK_LOCATION_MAX_AGE = 10 * 60 * 1000;
	static final int PASSIVE_LOCATION_TIME = 1 * 1000;
	static final int GPS_LOCATION_TIME = 60 * 60 * 1000;
	
	/**
	 * Volatile because the update-check worker thread reads it through
	 * singleton.getVersionNumber().
	 */
	public static volatile MeshClientApplication singleton = null;
	
	public static boolean charging = false;
	public static float batteryPct = 100.0f;
	public static volatile int lastTemperature = 0;	
	/**
	 * Toggled only on transitions by batteryOkay() and batteryLow(). maybeEnableGps refuses to
	 * register GPS while it is false.
	 */
	public static boolean batteryOkay = true;
	
    public boolean bluetooth_declined = false;
    
	/**
	 * Set once by initialize(). fetchPeerList, scanResults, beacon, onConnectivityChange and the
	 * Bluetooth handlers all return early until then.
	 */
	private boolean initialized = false;
	
	boolean needs_vpn = false;
	private boolean vpn_started = false;
	public boolean vpn_broken = false;
	
	/**
	 * Tracks whether mGpsLocationListener is registered, so disableGps removes it only once and
	 * maybeEnableGps does not register it twice.
	 */
	private boolean gps_registered = false;

	/**
	 * og_active turns true when traffic grows while peers are connected and false in
	 * dismissService; it picks the service notification icon and text and keeps the foreground
	 * state when the screen comes on. last_byte_count is the byte total onStats last saw crossing
	 * the threshold.
	 */
	private boolean og_active = false;
	private long last_byte_count = 0;
	public int peer_connections = 0;
	
	// Hop count reported with the last peer list; -1 when not known.
	private int my_hops = -1;

	/**
	 * Set by the library update thread after it writes a new native library; the next onScreenOff
	 * then ends the process.
	 */
	private boolean needs_restart = false;
	
	/**
	 * mLocation holds the latest fix from any provider (first the most accurate last-known one).
	 * mGpsLocation and mNetworkLocation split fixes by provider for the GPS scheduling in
	 * maybeEnableGps.
	 */
	Location mLocation;
	Location mGpsLocation;
	Location mNetworkLocation;
	LocationListener mLocationListener;
	/**
	 * Created only when a GPS provider exists, and registered lazily by maybeEnableGps; the other
	 * providers all share mLocationListener.
	 */
	LocationListener mGpsLocationListener;

	private MeshClientNative.MeshClientNativeThread mNativeThread;

	Preferences mPrefs;

	/**
	 * Created in onCreate, so delayed runnables posted here run on the main thread.
	 */
	Handler mHandler;
    
	/**
	 * Set by serviceCreated and cleared by serviceStopped; callers null-check it because the
	 * service may not be running.
	 */
	private MeshClientService mService;
	
	WifiP2pListener mWifiP2pListener;
	TrafficCounter mTrafficCounter;

	String GOOGLE_PLAY_URL;
	String AMAZON_STORE_URL;

	/**
	 * Treats a device with no phone radio as a tablet; this is the same test isPhone makes, with
	 * the result inverted.
	 */
	public boolean isTablet() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int type = telephonyManager.getPhoneType();
		return type == TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate() " + this);
		
		EasyTracker.getInstance().setContext(getApplicationContext());

		// Throwing and catching at once gives ErrorReporter an exception with a stack trace. The
		// newer instance still replaces the old one below.
		if (singleton != null) {
			try {
				throw new Exception("Application already created! " + singleton + " and " + this);
			} catch (Exception e) {
				ErrorReporter.r(TAG, "onCreate", e);
			}
		}
		singleton = this;
		
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			GoogleAnalytics.getInstance(this).setDebug(true);
		}
		
		mHandler = new Handler();
		
		mPrefs = new Preferences(PreferenceManager.getDefaultSharedPreferences(this));
		// Written only on the first run. maybeShowInstallNotification measures its 3-hour wait
		// from this value.
		if (mPrefs.getLong("appStartedAt", 0) == 0) {
			mPrefs.putLong("appStartedAt", System.currentTimeMillis());
		}
		if (mPrefs.getBoolean("made_first_connection", false)) {
			mPrefs.putBoolean("facebook_seen", true);
		}
		// Debuggable builds skip the onboarding steps by marking them done.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			mPrefs.putBoolean("splash_done", true);
			mPrefs.putBoolean("wizard_seen", true);
			mPrefs.putBoolean("made_first_connection", true);
		}

		// Falls back to the resource path when the code path file is absent.
		String apk = getPackageCodePath();
		if (!new File(apk).exists()) {
			apk = getPackageResourcePath();
		}
		String data_dir = getFilesDir().toString();
		String cache_dir = getCacheDir().toString();
		// mCallbacks is already non-null here because field initializers run when the object is
		// constructed, before onCreate.
		mNativeThread = new MeshClientNative.MeshClientNativeThread(getVersionName(), apk, data_dir, cache_dir, mCallbacks);
		
		// Pushes the saved enabled state to the native side before the core thread starts.
		MeshClientNative.setEnabled(mPrefs.getBoolean("enabled", true));
		
		GOOGLE_PLAY_URL = "market://details?id=" + getPackageName();
		AMAZON_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();

		mTrafficCounter = new TrafficCounter();

        // Registering before startCore ensures mReceiver is in place for the INITIALIZE broadcast
        // that Callbacks.initialized sends.
        registerReceiver();

        Intent wakeupIntent = new Intent(MeshClientApplication.WAKEUP);
		// Both alarms use request code 0, but their intents have different actions, so
		// FLAG_UPDATE_CURRENT yields two distinct PendingIntents. Each first fires right away,
		// then about every 15 minutes or every 24 hours.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 15 * 60 * 1000L, pi);

		Intent updateIntent = new Intent(MeshClientApplication.UPDATE_CHECK);
		pi = PendingIntent.getBroadcast(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 24 * 60 * 60 * 1000L, pi);
        
        startService(new Intent(this, MeshClientService.class));
        
        startCore();
	}

	void notifyUpdate() {
		// The timestamp is stored before the notification is shown, so UPDATE_NOTIFY broadcasts
		// shown within 86,400,000 ms of the last one are dropped.
		long lastUpdateNotify = mPrefs.getLong("LastUpdateNotify", 0);
		if (System.currentTimeMillis() - lastUpdateNotify >= 24 * 60 * 60 * 1000) {
			mPrefs.putLong("LastUpdateNotify", System.currentTimeMillis());
			
			showUpdateNotification();
		}
	}
	
	void checkForUpdate() {
		// The check time is saved before the worker threads start, so a failed check still waits a
		// full day before the next one.
		long lastUpdateCheck = mPrefs.getLong("LastUpdateCheck", 0);
		if (System.currentTimeMillis() - lastUpdateCheck >= 24 * 60 * 60 * 1000) {
			mPrefs.putLong("LastUpdateCheck", System.currentTimeMillis());

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						int v = MeshClientNative.getLibraryVersion();
						Log.i(TAG, "Checking for update to library version: " + v);
						
						// The request path carries the native library version and the CPU ABI, so
						// the response is specific to this build and architecture.
						byte[] b = Misc.get("https://meshapp.example/android/update/" + v + "/" + Build.CPU_ABI);
						
						// Only accept an ELF image of plausible size
						if (b != null && b.length > 4096 && b[0] == 0x7f && b[1] == 0x45 && b[2] == 0x4c && b[3] == 0x46) {
							Log.i(TAG, "Got an update for version:" + v + ", writing " + b.length + " bytes");
							// Overwrites the library in the files directory; needs_restart makes
							// the next screen-off exit the process, and the rewritten file is only
							// in effect after that restart.
							Misc.writeFile(getFilesDir().toString() + "/libmeshclient.so", b);
							needs_restart = true;
						} else {
							Log.i(TAG, "No update for version: " + v);
						}
					} catch (Exception e) {
						Log.e(TAG, "checkForUpdate", e);
					}
				}
			});
			t.start();			

			t = new Thread(new Runnable() {
				public void run() {
					int v, v2;
					try {
						v = singleton.getVersionNumber();
						Log.i(TAG, "Checking for update to app version: " + v);
						
						// A HEAD request is enough because only the final URL after redirects and
						// the Last-Modified header are used.
						HttpClient client = new DefaultHttpClient();
						HttpHead request = new HttpHead("https://meshapp.example/com.elrora.android.MeshClient.apk");
						
						HttpContext context = new BasicHttpContext();
						HttpResponse response = client.execute(request, context);
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new IOException(response.getStatusLine().toString());
						}

						// These HttpClient context attributes hold the last request and target
						// host after redirects; a relative request URI gets the host prefixed to
						// form the full URL.
						HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
						HttpHost currentHost = (HttpHost) context.getAttribute("http.target_host");
	
						String currentUrl;
						if (currentReq.getURI().isAbsolute()) {
							currentUrl = currentReq.getURI().toString();
						} else {
							currentUrl = currentHost.toURI() + currentReq.getURI();
						}
						
						// Extract the version number from the file name the request was redirected to.
						String vs, patt = "MeshClient.([\\.\\d]*?).apk";
						Pattern p = Pattern.compile(patt);
						Matcher m = p.matcher(currentUrl);
						if (!m.find()) {
							Log.d(TAG, "pattern didn't match [" + currentUrl + "]");
							return;
						} else {
							vs = m.group(1);
						}
						// The unescaped dots in the pattern match any character, so a final URL
						// ending in MeshClient-2.0.5.apk gives vs = "2.0.5" and v2 = 205, which is
						// compared with versionCode. An empty group makes parseInt throw, and the
						// catch below logs it.
						v2 = Integer.parseInt(vs.replace(".", ""));
	
						if (v2 > v) {
							String dateString = "";
							Log.i(TAG, "A new version is available: " + v2);
							// Only the first Last-Modified header is used. With none, dateString
							// stays empty, parse throws ParseException and no notification is
							// sent.
							Header[] headers = response.getHeaders("Last-Modified");
							for (Header h : headers) {
								dateString = h.getValue();
								break;
							}
							DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
							Date lastModified = df.parse(dateString);
							
							// 7 days is 604,800,000 ms, which still fits in int arithmetic. Only
							// releases older than that lead to an UPDATE_NOTIFY broadcast.
							if (new Date().getTime() - lastModified.getTime() > 7 * 24 * 60 * 60 * 1000) {
								Log.d(TAG, "A new version is available and quite old: " + v2);
								
								Intent i = new Intent(MeshClientApplication.UPDATE_NOTIFY);
								i.putExtra("version", vs);
								sendBroadcast(i);
							}
						} else {
							Log.i(TAG, "No update for app version: " + v);
						}
					} catch (Exception e) {
						Log.e(TAG, "checkForUpdate", e);
					}
				}
			});
			t.start();			
		}
    }
	
	public void onWakeup() {
		if (mNativeThread.isAlive()) {
			// && binds tighter than ||, so discovery runs when there are no peer connections, or
			// when my_hops is 0 with fewer than 2 connections. For example, 1 connection with
			// my_hops 0 discovers, while 1 connection with my_hops 2 does not.
			if ((peer_connections == 0 || my_hops == 0 && peer_connections < 2) && mWifiP2pListener != null) {
				mWifiP2pListener.discoverServices();
			}
			MeshClientNative.tryOneConnection();
		}
	}

	void listenCellLocation() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		try {
			// Every cell change re-runs onConnectivityChange, so the origin label sent to the
			// native side follows the current cell. A SecurityException from listen is silently
			// skipped.
			tm.listen(new PhoneStateListener() {
				@Override
				public void onCellLocationChanged(CellLocation location) {
					onConnectivityChange();
				}
			}, PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (SecurityException e) {}

		try {
			CellLocation.requestLocationUpdate();
		} catch (SecurityException e) {
			ErrorReporter.r(TAG, "requestLocationUpdate failed", e);
		}
	}

	public void startCore() {
    	Log.d(TAG, "startCore()");
    	// The isAlive check keeps repeated calls from starting the native thread a second time
    	// while it runs.
    	if (!mNativeThread.isAlive()) {
    		Bluetooth.createListeningSocket();
    		
    		mNativeThread.start();
    	}
    }
	
	public void onFirstConnection() {
		Log.d(TAG, "[install] Canceling notification");
		// Clears the install prompt once a first connection exists. disableGps resets
		// gps_registered, so the following maybeEnableGps evaluates GPS again from scratch.
		notificationManager().cancel(INSTALL_NOTIFICATION);
		
		disableGps();
		maybeEnableGps();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "onLowMemory()");
	}
	
	void initialize() {
		Log.d(TAG, "initialize");
		// The flag goes up first, so onConnectivityChange and beacon below do their work instead
		// of returning early.
		initialized = true;
		Bluetooth.startAcceptThreads();
		onConnectivityChange();
		
		if (isWifiDirectSupported()) {
			// WifiP2pListener may refer to classes that the device lacks.
			try {
				mWifiP2pListener = new WifiP2pListener(this);
			} catch (NoClassDefFoundError e) {
				Log.e(TAG, "", e);
			}
		} else {
			Log.w(TAG, "Wi-Fi Direct not supported.");
		}

		listenCellLocation();
		
		mLocationListener = makeLocationListener();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			// A smaller getAccuracy value means a tighter fix, so mLocation ends up as the most
			// accurate last-known location across providers.
			if (l != null && (mLocation == null || mLocation.getAccuracy() > l.getAccuracy())) {
				mLocation = l;
			}
			int minTime = NETWORK_LOCATION_TIME;
			if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
				minTime = PASSIVE_LOCATION_TIME;
			} else if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// GPS gets its own listener but is not registered here; maybeEnableGps registers
				// it only when its conditions hold.
				mGpsLocationListener = makeLocationListener();
				continue;
			}
			Log.d(TAG, "registering provider: " + provider + " minTime:" + minTime + " lastKnownLocation:" + l);
			// The minimum distance is 0, so only minTime limits how often each provider reports.
			lm.requestLocationUpdates(provider, minTime, 0, mLocationListener);
		}
				
		discover();
		beacon();		
		checkForUpdate();
	}	
	
	void fetchPeerList() {
		if (initialized) {
			MeshClientNative.fetchPeerList();
		}
	}
	
	void discover() {
		if (Bluetooth.checkAdapter()) {
			Log.d(TAG, "paired devices:");
			// Each bonded Bluetooth device is handed to the native peer table.
			for (BluetoothDevice device: Bluetooth.getAdapter().getBondedDevices()) {
				Log.d(TAG, "  " + device);
				MeshClientNative.insertPeer(device.getAddress(), 0, true, false, false);
			}
		}
	}

	void onBluetoothEnable() {
		if (initialized) {
			Bluetooth.createAndListen();
			MeshClientNative.setBluetoothState(true);
			onConnectivityChange();
			discover();
		}
	}
	
	void onBluetoothDisable() {
		if (initialized) {
			Bluetooth.stopAcceptThreads();
			MeshClientNative.setBluetoothState(false);
		}
	}
	
	void scanResults() {
		if (initialized) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			String s = "";
			List<ScanResult> l = wm.getScanResults();
			if (l != null) {
				Log.d(TAG, "scanResults: " + l.size());
				for (ScanResult result : l) {
					// BSSIDs are joined with colons removed and no separator, so two results give
					// a 24-character string such as aabbccddeeffaabbccddee00. A null scan list
					// passes an empty string.
					s += result.BSSID.replace(":", "");
				}
			}
			MeshClientNative.setBSSIDs(s);
		}
	}

	void onScreenOn() {
		// With the screen on, the foreground notification stays only while traffic is active. GPS
		// is also turned off, since maybeEnableGps allows it only with the screen off.
		if (!og_active && mService != null) {
			mService.stopForeground(true);
		}
		if (mGpsLocationListener != null) {
			disableGps();
		}
		MeshClientNative.setUserActive(true);
	}
	
	void batteryOkay() {
		if (!batteryOkay) {
			batteryOkay = true;
			maybeEnableGps();
		}
	}
	
	void batteryLow() {
		if (batteryOkay) {
			batteryOkay = false;
			disableGps();
		}
	}
	
	void onScreenOff() {
		// Ending the process here restarts it at a moment when the user is not looking at the
		// screen, after a library update was written.
		if (needs_restart) {
			Log.i(TAG, "Restarting");
			System.exit(1);
		}
		if (mService != null) {
			mService.startForeground();
		}
		maybeEnableGps();
		MeshClientNative.setUserActive(false);
	}
	
	void getReferrer(String referrer) {
		Log.d(TAG, referrer);
		// Captures the utm_source value up to the next ampersand; for
		// "utm_source=abc&utm_medium=x" it stores "abc". Referrers without the key are only
		// logged.
		String patt = "utm_source=([^&]*)";
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(referrer);
		String s;
		if (!m.find()) {
			Log.d(TAG, "Referrer not found");
			return;
		} else {
			s = m.group(1);
		}

		Log.d(TAG, "got referrer: " + s);
		mPrefs.putString("utm_source", s);
		StatsReporter.updateOSStats();
	}
	
	long timeSince(Location l) {
		// Milliseconds since the fix, because Location.getTime is wall-clock milliseconds.
		return System.currentTimeMillis() - l.getTime();
	}
	
	boolean networkLocationAccurate() {
		// True only for a network fix better than 100 m that is under 600,000 ms old.
		return mNetworkLocation != null && mNetworkLocation.getAccuracy() < MIN_ACCURACY && timeSince(mNetworkLocation) < NETWORK_LOCATION_MAX_AGE;
	}
	
	void disableGps() {
		// Any pending re-check is always cancelled, even when GPS is not registered, so the
		// schedule cannot fire after GPS was turned off.
		mHandler.removeCallbacks(mLocationRunnable);
		if (gps_registered) {
			gps_registered = false;
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(mGpsLocationListener);
		}
	}

	boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// isScreenOn is called by reflection.
		boolean screen_on = true;
		try {
			// The screen state is obtained by reflection. If the call fails, the screen counts as
			// on, which keeps GPS off.
			screen_on = (Boolean) Reflect.call(pm, "isScreenOn");
		} catch (Exception e) {
			// Assume the screen is on.
		}
		return screen_on;
	}
	
	void maybeEnableGps() {
		// GPS needs every gate at once: enabled preference, a GPS provider, screen off and battery
		// okay.
		if (mPrefs.getBoolean("enabled", true) && mGpsLocationListener != null && !isScreenOn() && batteryOkay) {
			if (networkLocationAccurate()) {
				// A good network fix makes GPS unnecessary until that fix expires. For example, a
				// 50 m fix that is 4 minutes old schedules a re-check in 600,000 - 240,000 =
				// 360,000 ms.
				disableGps();
				mHandler.postDelayed(mLocationRunnable, NETWORK_LOCATION_MAX_AGE - timeSince(mNetworkLocation));
			} else {
				long gps_time = GPS_LOCATION_TIME;
				if (mPrefs.getBoolean("made_first_connection", false)) {
					// After the first connection the interval becomes 12 hours (43,200,000 ms). A
					// younger GPS fix schedules a re-check for when it reaches that age; otherwise
					// GPS is registered with that minTime.
					gps_time *= 12;
				}
				if (mGpsLocation != null && timeSince(mGpsLocation) < gps_time) {
					disableGps();
					mHandler.postDelayed(mLocationRunnable, gps_time - timeSince(mGpsLocation));
				} else if (!gps_registered) {
					gps_registered = true;
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, gps_time, 0, mGpsLocationListener);
				}
			}
		}				
	}
	
	private Runnable mLocationRunnable = new Runnable() {
		public void run() {
			// Removes any other queued copies, so the call below is the only thing that schedules
			// the next check.
			mHandler.removeCallbacks(this);
			maybeEnableGps();
		}
	};

	private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INITIALIZE);
        filter.addAction(CONNECT);
        filter.addAction(PEER_LIST);
        filter.addAction(STATS);
        filter.addAction(MeshClientApplication.UPDATE_NOTIFY);
        // App-internal actions go through LocalBroadcastManager. The screen and battery broadcasts
        // come from the system, so the same receiver is also registered on the context; screen
        // on/off can only be received by a receiver registered at runtime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        IntentFilter screen_filter = new IntentFilter();
        screen_filter.addAction(Intent.ACTION_SCREEN_ON);
        screen_filter.addAction(Intent.ACTION_SCREEN_OFF);
        screen_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        screen_filter.addAction(Intent.ACTION_BATTERY_LOW);
        screen_filter.addAction(Intent.ACTION_BATTERY_OKAY);
        registerReceiver(mReceiver, screen_filter);
    }

	private MeshClientReceiver mReceiver = new MeshClientReceiver();

	private Callbacks mCallbacks = new Callbacks();

	/**
	 * Every sendBroadcast from this class, including the Callbacks relays and the update thread's
	 * UPDATE_NOTIFY, stays inside the process.
	 */
	@Override
	public void sendBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void onConnectivityChange() {
		if (initialized) {
			boolean connected = false;
			boolean wifi = false;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				connected = info.isConnected();
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					wifi = true;
				} else {
					wifi = false;
				}
			}
			
			String origin = null;

			if (connected) {
				if (wifi) {
					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					origin = wm.getConnectionInfo().getSSID();
					// A quoted SSID has its first and last characters dropped, so "\"Home\""
					// becomes Home.
					if (origin != null && origin.startsWith("\"")) {
						origin = origin.substring(1, origin.length() - 1);
					}
					if (origin == null) {
						origin = "Unknown Wi-Fi";
					}
				} else {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null) {
						CellLocation location = tm.getCellLocation();
						if (location instanceof GsmCellLocation) {
							GsmCellLocation l = (GsmCellLocation) location;
							// CID and LAC are masked to their low 16 bits; a CID of 0x1ABCD is
							// reported as 43981 (0xABCD).
							origin = "gsm:" + (l.getCid() & 0x0000FFFF) + "," + (l.getLac() & 0x0000FFFF);
						} else if (location instanceof CdmaCellLocation) {
							CdmaCellLocation l = (CdmaCellLocation) location;
							origin = "cdma:" + l.getBaseStationId() + "," + l.getNetworkId() + "," + l.getSystemId();
						}
						// When no cell position is known, the label falls back to the radio type,
						// then to a generic cell label, so the native side always gets a non-null
						// origin.
						if (origin == null) {
							switch (tm.getPhoneType()) {
								case TelephonyManager.PHONE_TYPE_GSM:
									origin = "gsm:unknown";
									break;
								case TelephonyManager.PHONE_TYPE_CDMA:
									origin = "cdma:unknown";
									break;
								default:
									break;
							}
						}
						if (origin == null) {
							origin = "Unknown cell";
						}
					}
				}
			}
	
			if (origin == null) {
				origin = "Unknown origin type";
			}
			
			// The install reminder is considered only on a Wi-Fi connection.
			if (connected && wifi) {
				maybeShowInstallNotification();
			}
	
			// Wi-Fi BSSIDs are refreshed before the connection state is reported to the native
			// side.
			scanResults();
			
			MeshClientNative.internetConnection(connected, wifi, origin);
		}
	}

	public void maybeShowInstallNotification() {
		boolean showed_install_notification = mPrefs.getBoolean("installNotificationShown", false);
		// If appStartedAt is missing it defaults to now, which counts as 0 ms elapsed and
		// suppresses the notification. Because of the stored flag it appears at most once; a start
		// 2 hours ago waits, and one 3 or more hours ago shows it.
		long appStartedAt = mPrefs.getLong("appStartedAt", System.currentTimeMillis());
		boolean made_first_connection = mPrefs.getBoolean("made_first_connection", false);
		if (!made_first_connection && !showed_install_notification && System.currentTimeMillis() - appStartedAt >= INSTALL_NOTIFICATION_INTERVAL) {
			Log.d(TAG, "  showing install notification");
			mPrefs.putBoolean("installNotificationShown", true);

			showInstallNotification();
		}
	}
	
	LocationListener makeLocationListener() {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				Log.d(TAG, "New location: " + location);
				mLocation = location;
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					mGpsLocation = mLocation;
				} else {
					// A non-GPS fix can make GPS unnecessary, so GPS scheduling is re-evaluated
					// right away instead of waiting for the queued runnable.
					mNetworkLocation = mLocation;
					if (mGpsLocationListener != null) {
						mHandler.removeCallbacks(mLocationRunnable);
						mLocationRunnable.run();
					}
				}
				// Every new fix is pushed to the native side at once through beacon.
				beacon();
			}
		
			@Override
			public void onProviderDisabled(String provider) {
				Log.d(TAG, "Location provider disabled: " + provider);
			}
		
			@Override
			public void onProviderEnabled(String provider) {
				Log.d(TAG, "Location provider enabled: " + provider);
			}
		
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d(TAG, String.format("Location status changed: %s, %d, %s", provider, status, extras));
			}
		};		
	}
	
	public void beacon() {
		if (initialized) {
			// A missing Bluetooth address is sent as an empty string. The location is sent as
			// "lat,lon,accuracy", or empty before any fix.
			String mac = Bluetooth.getAddress();
			if (mac == null) {
				mac = "";
			}
			int channel = Bluetooth.sChannel;
			String name = Bluetooth.getName();
			String loc = "";
			if (mLocation != null) {
				loc = String.format("%s,%s,%s", mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAccuracy());
			}
			Log.d(TAG, "Location: " + loc + "::" + mLocation);
			boolean connectable = true;
			StatsReporter.updateOSStats();
			MeshClientNative.beacon(mac, channel, name, loc, connectable);
		}
	}
	
	public boolean isProviderSupported(String checkProvider) {
		// Any Throwable from the location service counts as unsupported.
		boolean supported = false;
		List<String> providers;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			providers = lm.getAllProviders();
		} catch (Throwable e) {
			return supported;
		}
		for (String provider : providers) {
			if (checkProvider.equals(provider)) {
				supported = true;
				break;
			}
		}
		return supported;
	}
	
	public boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				return false;
			default:
				return true;
		}
	}
	
	public boolean isWifiDirectSupported() {
		// Returns false below API level 16 without querying the feature.
		if (Build.VERSION.SDK_INT < 16) {
			return false;
		}
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
	}
	
	public boolean isVpnSupported() {
		// A set vpn_broken flag overrides the class check, so VPN is reported as unsupported even
		// on capable platforms.
		boolean supported = false;
		if (!vpn_broken) {
			try {
				Class.forName("android.net.VpnService");
				supported = true;
			} catch (ClassNotFoundException e) {}
		}
		return supported;
	}
		
	public boolean isBTLESupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); 
	}
	
	public int getVersionNumber() {
		// Returns 0 when the package lookup fails; the app update check would then treat any
		// parsed version as newer.
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.r(TAG, "getVersionNumber PackageName not found", e);
		}
		return v;
	}

	public String getVersionName() {
		String v = "";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.r(TAG, "getVersionName PackageName not found", e);
		}
		return v;
	}
	
	public boolean isPackageInstalled(String packagename) {
	    try {
	        getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}

	public String readRawResource(int resource) {
		return Misc.readInputStream(getResources().openRawResource(resource));
	}
	
	boolean checkPlay(String pack) {
		// A package counts as installed when PackageManager can resolve it, the same test
		// isPackageInstalled makes.
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {}
		return app_installed;
	}
	
	public boolean isAmazon() {
		// Reports the alternative store when neither of the two Play Store package names is
		// installed; startGooglePlayMeshClient uses this to pick the store URL.
		return !checkPlay(GooglePlayStorePackageNameNew) && !checkPlay(GooglePlayStorePackageNameOld);
	}
	
	public boolean checkPeerCache() {
		boolean found = false;
		String this_mac = Bluetooth.getAddress();
		if (this_mac != null) {
			// Both sides are upper-cased, so MAC matching ignores case. The result is true as soon
			// as the cache holds any MAC-shaped token other than this device's own address, and
			// false when the address or file is missing.
			this_mac = this_mac.toUpperCase(Locale.US);
			String data = Misc.readFileString("peer_cache.dat");
			if (data != null) {
				data = data.toUpperCase(Locale.US);
				String patt = "([0-9A-F]{2}:){5}[0-9A-F]{2}";
				Pattern p = Pattern.compile(patt);
				Matcher m = p.matcher(data);
				while(m.find()) {
					if (!m.group().equals(this_mac)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
	boolean hasRatingBytes() {
		return  TrafficCounter.bytesDown + TrafficCounter.bytesUp >= RATING_BYTES;
	}
	void showRatingDialog() {
		Log.d(TAG, "showRatingDialog()");
		sendBroadcast(new Intent(MeshClient.RATING_DIALOG));
	}
	boolean canShowRatingDialog() {
		return hasRatingBytes()
		&& isNotRated()
		&& System.currentTimeMillis() - mPrefs.getLong("rating_time", 0) >= RATING_DELAY;
	}
	boolean isNotRated() {
		// ratings_deferred counts deferrals until a sentinel is stored: MAX_VALUE-2 after the
		// notification is clicked, MAX_VALUE-1 after the dialog is clicked, MAX_VALUE after a
		// decline. Any sentinel stops further prompts, while a count such as 3 still allows them.
		return mPrefs.getInt("ratings_deferred", 0) < Integer.MAX_VALUE - 2;
	}
	void setShowedRatingDialog() {
		mPrefs.putLong("rating_time", System.currentTimeMillis());
	}
	void clickedRatingDialog() {
		mPrefs.putInt("ratings_deferred", Integer.MAX_VALUE - 1);
	}
	void clickedRatingNotification() {
		mPrefs.putInt("ratings_deferred", Integer.MAX_VALUE - 2);
	}
	void setRatingDeferred() {
		if (isNotRated()) {
			// Increments only while below the sentinels, so a deferral never overwrites a clicked
			// or declined state.
			mPrefs.putInt("ratings_deferred", mPrefs.getInt("ratings_deferred", 0) + 1);
		}
	}
	void setRatingDeclined() {
		mPrefs.putInt("ratings_deferred", Integer.MAX_VALUE);
	}
	void maybeShowRatingDialog() {
		// Records the time after showing, so canShowRatingDialog waits another 24 hours before the
		// next prompt.
		if (isNotRated() && canShowRatingDialog()) {
			showRatingNotification();
			showRatingDialog();
			setShowedRatingDialog();
		}
	}

	NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@TargetApi(16)
	public Notification jbCreateNotification(int content, Integer ticker, int icon, PendingIntent contentIntent) {
        Notification.Builder builder = new Notification.Builder(this)
        .setContentTitle(getText(R.string.service_label))
        .setContentText(getText(content));
		if (ticker != null) {
			builder.setTicker(getText(ticker));
		}
		builder.setContentIntent(contentIntent)
		.setOngoing(true)
		.setSmallIcon(icon);
        Notification n;
		try {
        	// build() needs API level 16; older Notification.Builder versions only have
        	// getNotification, so the NoSuchMethodError branch uses that.
        	n = builder.build();
        } catch (NoSuchMethodError e) {
        	n = builder.getNotification();
        }
		return n;
	}
	
	public Notification createServiceNotification() {
		int icon, content;
		Integer ticker = null;
		// The icon and text follow og_active; ticker stays null, so no ticker is set on this
		// notification.
		if (og_active) {
			icon = R.drawable.iconon;
		} else {
			icon = R.drawable.iconblank;
		}
		if (og_active) {
			content = R.string.service_is_connected;
		} else {
			content = R.string.service_is_idle;
		}
		
        Intent intent = intentToStartActivity(this);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        boolean hasBuilder = false;
        try {
        	// The platform Notification.Builder is used when it exists, and the support-library
        	// builder otherwise.
        	Class.forName("android.app.Notification$Builder");
        	hasBuilder = true;
        } catch (ClassNotFoundException e) {}
        
        Notification n;
        if (hasBuilder) {
        	n = jbCreateNotification(content, ticker, icon, contentIntent);
        } else {
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentTitle(getText(R.string.service_label))
			.setContentText(getText(content));
        	if (ticker != null) {
        		builder.setTicker(getText(ticker));
        	}
        	builder.setContentIntent(contentIntent)
			.setOngoing(true)
			.setSmallIcon(icon);
        	n = builder.getNotification();
        }
        return n;
	}
	
	private void showUpdateNotification() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://meshapp.example"));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setTicker("Update MeshApp")
		.setContentTitle("Update MeshApp")
		.setContentText("A new version of MeshApp is available!")
		.setContentIntent(contentIntent)
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.app_icon);
		
		notificationManager().notify(UPDATE_NOTIFICATION, builder.getNotification());
    }
	

    private void showInstallNotification() {
        Intent i = intentToStartActivity(this);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setTicker(getText(R.string.install_title))
		.setContentTitle(getText(R.string.install_title))
		.setContentText(getText(R.string.install_notification_text))
		.setContentIntent(contentIntent)
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.app_icon);
		
		notificationManager().notify(INSTALL_NOTIFICATION, builder.getNotification());
    }

    private void showRatingNotification() {
        // Clicking the notification fires the RATING_NOTIFICATION_CLICKED broadcast instead of
        // opening an activity.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(RATING_NOTIFICATION_CLICKED), 0);
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setContentTitle(getText(R.string.rating_title))
		.setContentText(getText(R.string.rating_notification_text))
		.setTicker(getText(R.string.rating_ticker))
		.setContentIntent(contentIntent)
		.setOngoing(true)
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.app_icon);
		
		notificationManager().notify(RATING_NOTIFICATION, builder.getNotification());
    }

    void startGooglePlayMeshClient() {
    	Log.d(TAG, "startGooglePlayMeshClient()");
		Intent meshClient = new Intent(Intent.ACTION_VIEW);
		if (isAmazon()) {
			meshClient.setData(Uri.parse(AMAZON_STORE_URL));
		} else {
			meshClient.setData(Uri.parse(GOOGLE_PLAY_URL));
		}
		// NEW_TASK is required because the activity is started from the Application context, not
		// from an activity.
		meshClient.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(meshClient);
    }

	public static Intent intentToStartActivity(Context context) {
		Intent intent = new Intent(context, MeshClient.class);
		// These flags bring an existing MeshClient activity to the front instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	void serviceCreated(MeshClientService service) {
		mService = service;
		// onStats may have started the service while mService was null, so an already active state
		// goes to the foreground as soon as the service reports in.
		if (og_active) {
			mService.startForeground();
		}
	}
	
	void serviceStopped() {
		mService = null;
	}
	
	void setEnabled(boolean enabled) {
		Log.d(TAG, "setEnabled:" + enabled);
		MeshClientNative.setEnabled(enabled);
		// Disabling stops Bluetooth accept threads, Wi-Fi Direct, GPS, the VPN and the foreground
		// state; enabling restarts the listeners and GPS scheduling only.
		if (!enabled) {
			Bluetooth.stopAcceptThreads();
			if (mWifiP2pListener != null) {
				mWifiP2pListener.onPause();
			}
			disableGps();
			stopVpnService();
			dismissService();
		} else {
			Bluetooth.startAcceptThreads();
			if (mWifiP2pListener != null) {
				mWifiP2pListener.onResume();
			}
			maybeEnableGps();
		}
	}
	
	public void onPeerList(String peer_list) {
		try {
			// Expects {"hops":n,"peer_list":[{"hops":h,"type":t},...]}. A peer counts when h > -1
			// and t != 2, so [(0,1),(-1,1),(1,2)] gives 1. On a JSONException partway through,
			// my_hops and the partial count are kept.
			JSONObject obj = new JSONObject(peer_list);
			my_hops = obj.getInt("hops");
			JSONArray list = obj.getJSONArray("peer_list");
			peer_connections = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject peer = list.getJSONObject(i);
				int hops = peer.getInt("hops");
				int type = peer.getInt("type");
				if (hops > -1 && type != 2) {
					peer_connections++;
				}
			}
			if (isVpnSupported() && peer_connections > 0) {
				// The VPN is requested only when peers are connected; an unknown own hop count
				// (-1) marks this device as the candidate allowed to open the approval screen.
				startVpnService(my_hops == -1 /* is_vpn_candidate */);
			}
			if (peer_connections == 0) {
				dismissService();
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
	}
	
	private Runnable mDismissServiceRunnable = new Runnable() {
		@Override
		public void run() {
			dismissService();
		}};
		
	private void dismissService() {
    	// Cancels the pending delayed dismissal, so a manual dismissal and the timer do not both
    	// run.
    	mHandler.removeCallbacks(mDismissServiceRunnable);
		og_active = false;
		if (mService != null) {
			mService.stopForeground(true);
		}
	}
	
	public void onStats(long peer_bytes_up, long peer_bytes_down) {
		onStats(peer_bytes_up, peer_bytes_down, 0);
	}
	
	public void onStats(long peer_bytes_up, long peer_bytes_down, long bytes_credit) {
		TrafficCounter.bytesUp = peer_bytes_up;
		TrafficCounter.bytesDown = peer_bytes_down;
		// Only growth past 512 bytes counts. With last_byte_count 1000, a total of 1600 passes
		// (1600 > 1512) and becomes the new baseline, while 1400 does not. Each passing burst
		// restarts the 60-second dismiss timer, so the notification goes away after a minute
		// without traffic.
		if (peer_bytes_up + peer_bytes_down > last_byte_count + SERVICE_BYTE_THRESHOLD) {
			last_byte_count = peer_bytes_up + peer_bytes_down;
			if (peer_connections > 0) {
				og_active = true;
				if (mService == null) {
					startService(new Intent(this, MeshClientService.class));
				} else {
					mService.startForeground();
				}
		    	mHandler.removeCallbacks(mDismissServiceRunnable);
		    	mHandler.postDelayed(mDismissServiceRunnable, SERVICE_DISMISS_DELAY);
			}
		}
		mTrafficCounter.updateTraffic(peer_bytes_up + peer_bytes_down);
		// Runs on every stats update, since TrafficCounter totals were just refreshed for the
		// rating byte check.
		maybeShowRatingDialog();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)  //  Only called when VPN is supported
	synchronized void startVpnService(boolean vpnCandidate) {
		needs_vpn = true;
		// Synchronized with the other VPN methods so vpn_started and needs_vpn are read and
		// written under the same lock. prepare returning null means approval is already granted,
		// so the service starts directly; otherwise only a candidate opens the activity with the
		// vpn extra.
		if (!vpn_started && !waiting_for_vpn_result && mPrefs.getBoolean("enabled", true)) {
			Log.d(TAG, "startVpnService");
			Intent i = MeshClientVpnService.prepare(this);
			if (i == null) {
				startService(new Intent(this, MeshClientVpnService.class));
			} else {
				if (vpnCandidate) {
					Log.d(TAG, "Need to start the Activity for VPN approval");
					Intent intent = MeshClientApplication.intentToStartActivity(getApplicationContext());
					intent.putExtra("vpn", true);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * While true, startVpnService does not request the VPN again.
	 */
	public boolean waiting_for_vpn_result = false;
	
	synchronized void stopVpnService() {
		needs_vpn = false;
		if (vpn_started) {
			Log.d(TAG, "stopVpnService");
			stopService(new Intent(this, MeshClientVpnService.class));

			// The divert file is closed only when the VPN service was recorded as started.
			MeshClientNative.closeDivertFile();
		}
	}
	
	synchronized void startedVpnService() {
		Log.d(TAG, "startedVpnService");
		vpn_started = true;
	}
	
	synchronized void stoppedVpnService() {
		Log.d(TAG, "stoppedVpnService");
		vpn_started = false;
	}
	    
    /**
     * Passed to the native thread's constructor in onCreate. Each method copies its arguments into
     * intent extras and sends them through the local sendBroadcast override, so receivers run on
     * the main thread and not on the caller's.
     */
    public class Callbacks {
    	private static final String TAG = "Callbacks";

		void initialized() {
			Intent intent = new Intent(INITIALIZE);
			Log.d(TAG, "initialize intent " + intent);
			MeshClientApplication.this.sendBroadcast(intent);
		}

		void connect(String mac, int port, boolean connectable, double timeout) {
			Intent intent = new Intent(CONNECT);
			intent.putExtra("mac", mac);
			intent.putExtra("port", port);
			intent.putExtra("connectable", connectable);
			intent.putExtra("timeout", timeout);
			MeshClientApplication.this.sendBroadcast(intent);
		}
		void connection_attempts_complete(int peer_connections, int internet_connected) {
			Intent intent = new Intent(CONNECTION_ATTEMPTS_COMPLETE);
			intent.putExtra("peer_connections", peer_connections);
			intent.putExtra("internet_connected", internet_connected);
			MeshClientApplication.this.sendBroadcast(intent);
		}

		void first_peer(String name) {
			Intent intent = new Intent(FIRST_PEER);
			intent.putExtra("name", name);
			MeshClientApplication.this.sendBroadcast(intent);
		}

		void peer_list(String json_str) {
			Intent intent = new Intent(PEER_LIST);
			intent.putExtra("json_str", json_str);
			MeshClientApplication.this.sendBroadcast(intent);
		}
		
		void stats(long peer_bytes_down, long peer_bytes_up) {
			stats(peer_bytes_down, peer_bytes_up, 0);
		}
		
		void stats(long peer_bytes_down, long peer_bytes_up, long bytes_credit) {
			// The extras are named by direction, so receivers read them by key no matter the
			// parameter order, which here is down then up, unlike onStats.
			Intent intent = new Intent(STATS);
			intent.putExtra("peer_bytes_down", peer_bytes_down);
			intent.putExtra("peer_bytes_up", peer_bytes_up);
			MeshClientApplication.this.sendBroadcast(intent);
		}
    }

}
