/*
 * Holds the app context, keys and metadata callback that setAppKeyAndSecretKey stores, and that
 * call must come first because the queue file lives under that context's files directory. Each
 * tracked event becomes a string map added to an in-memory queue. The queue is loaded lazily from
 * a serialized file and written back whole on every change. Reaching the autoflush count, or a
 * flushNow request, starts a background task that posts a snapshot of the queue and then removes
 * only the events that were sent. All queue access is synchronized on the singleton.
 */
package com.talvivel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.talvivel.android.async.GetUrlTask;
import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.SystemInfo;
import com.talvivel.android.interfaces.GetMetaDataCallback;
import com.talvivel.android.interfaces.GetUrlCallback;
import com.talvivel.android.invites.ContactsListActivity;
import com.talvivel.android.rewards.RewardActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton behind the public calls: keeps the app's context and keys, and queues
 * events in a file until they are sent to the event server.
 */
public class TalvivelService {
	private static final String TAG = "TalvivelService";
	private static TalvivelService _instance = new TalvivelService();

	private Context _context;
	private String _appKey;
	private String _secretKey;
	private GetMetaDataCallback _getMetaDataCallback;
	/**
	 * Null until getEventQueue loads it from the file; read and written only while holding this
	 * object's lock.
	 */
	private ArrayList<HashMap<String, String>> _eventQueue;

	private TalvivelService() { }

	public static TalvivelService getInstance() {
		return _instance;
	}

	public void setAppKeyAndSecretKey(Context context, String appKey, String secretKey, GetMetaDataCallback getMetaDataCallback) {
		// Only the application context is kept, so the singleton holds no activity alive.
		_context = context.getApplicationContext();
		_appKey = appKey;
		_secretKey = secretKey;
		_getMetaDataCallback = getMetaDataCallback;
		// The queue is read again from this context's files on the next event.
		synchronized (this) {
			// Clearing under the same lock as trackEvent and flushEvents keeps them from seeing a
			// half-switched queue.
			_eventQueue = null;
		}
		// persistEventQueue writes into this directory, so it must exist before the first event;
		// otherwise each write fails and is only logged.
		new File(_context.getFilesDir(), Constants.TALVIVEL_BASE_PATH).mkdirs();
		SystemInfo.getInstance().markStart();

		SharedPreferences preferences = _context.getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0);
		// The flag lives in shared preferences, so the install event is queued once per install
		// rather than on each start.
		if (!preferences.getBoolean(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_INSTALL_TRACKED, false)) {
			trackEvent(Constants.TALVIVEL_EVENT_NAME_APP_INSTALL, null, null, false);
			preferences.edit().putBoolean(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_INSTALL_TRACKED, true).commit();
		}
		// flushNow is true, so everything queued so far, including a first install event, is sent
		// at each start.
		trackEvent(Constants.TALVIVEL_EVENT_NAME_APP_ON_CREATE, null, null, true);

		// GetConfigsTask hands its result to _getMetaDataCallback.
		Configs.getInstance().initConfigs(false);
	}

	public Context getContext() {
		return _context;
	}

	public String getAppKey() {
		return _appKey;
	}

	public String getSecretKey() {
		return _secretKey;
	}

	public GetMetaDataCallback getMetaDataCallback() {
		return _getMetaDataCallback;
	}

	public Class<?> getInviteActivityClass() {
		String displayRewardView = Configs.getInstance().getConfig(Configs.KEY_DISPLAY_REWARD_VIEW);
		// parseBoolean gives true only for "true" in any case, so a missing config (null) or any
		// other value picks ContactsListActivity.
		return Boolean.parseBoolean(displayRewardView) ? RewardActivity.class : ContactsListActivity.class;
	}

	public void getUrl(GetUrlCallback callback) {
		runTask(new GetUrlTask(callback));
	}

	public void trackInvites(int count, String channel, boolean flushNow) {
		trackEvent("user_sent_invites", Integer.toString(count), channel, flushNow);
	}

	public void trackInviteActivityShown() {
		trackEvent("user_viewed_invite_activity", null, null, true);
	}

	/**
	 * Queues the event; the queue goes to the event server once it holds
	 * TALVIVEL_EVENT_QUEUE_AUTOFLUSH events, or now when flushNow is set. Past
	 * TALVIVEL_EVENT_QUEUE_MAX_SIZE the oldest event is dropped.
	 */
	public void trackEvent(String eventName, String eventValue, String eventExtra, boolean flushNow) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("event_name", eventName);
		event.put("event_value", eventValue);
		event.put("event_extra", eventExtra);
		event.put("timestamp", Long.toString(SystemInfo.getInstance().getCurrentTimeLong()));
		event.put("sdk_version", Constants.TALVIVEL_SDK_VERSION);
		boolean flush;
		synchronized (this) {
			ArrayList<HashMap<String, String>> queue = getEventQueue();
			queue.add(event);
			// The queue grows by one per call, so once the maximum is reached, dropping the oldest
			// single event on each add keeps it there.
			if (queue.size() > Constants.TALVIVEL_EVENT_QUEUE_MAX_SIZE) {
				queue.remove(0);
			}
			// The whole queue is rewritten on every event, so queued events survive a process
			// restart.
			persistEventQueue();
			// The decision is taken under the lock, but the task starts after the lock is
			// released.
			flush = flushNow || queue.size() >= Constants.TALVIVEL_EVENT_QUEUE_AUTOFLUSH;
		}
		if (flush) {
			runTask(new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					flushEvents();
					return null;
				}
			});
		}
	}

	public void runTask(AsyncTask<Void, ?, ?> task) {
		task.execute();
	}

	public static void log(Constants.LOG_LEVEL level, String message) {
		if (!Talvivel.TALVIVEL_ENABLE_LOGGING) {
			return;
		}
		switch (level) {
			case VERBOSE: Log.v(TAG, message); break;
			case DEBUG: Log.d(TAG, message); break;
			case INFO: Log.i(TAG, message); break;
			case WARN: Log.w(TAG, message); break;
			// ERROR and any level without its own case are logged as errors.
			default: Log.e(TAG, message); break;
		}
	}

	/**
	 * Runs off the main thread. Events queued while the upload runs stay for the next flush.
	 */
	private void flushEvents() {
		ArrayList<HashMap<String, String>> batch;
		synchronized (this) {
			// Uploading a copy lets trackEvent keep adding events while the blocking request runs
			// without the lock.
			batch = new ArrayList<HashMap<String, String>>(getEventQueue());
		}
		// On an empty queue or a failed send nothing is removed, so the events wait for the next
		// flush.
		if (batch.isEmpty() || !Api.getInstance().sendEvents(batch)) {
			return;
		}
		synchronized (this) {
			// Events are matched by identity, not equals, so only the exact maps that were sent
			// are removed; events queued meanwhile stay, and sent ones already dropped by the size
			// cap are simply not found.
			for (HashMap<String, String> sent : batch) {
				for (int i = 0; i < getEventQueue().size(); i++) {
					if (_eventQueue.get(i) == sent) {
						_eventQueue.remove(i);
						break;
					}
				}
			}
			persistEventQueue();
		}
	}

	private File getEventQueueFile() {
		return new File(_context.getFilesDir(), Constants.TALVIVEL_BASE_PATH + File.separator + Constants.TALVIVEL_EVENT_QUEUE_PATH);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> getEventQueue() {
		// A read failure is logged and leaves an empty queue, which the next persist writes over
		// the file.
		if (_eventQueue == null) {
			_eventQueue = new ArrayList<HashMap<String, String>>();
			File file = getEventQueueFile();
			if (file.exists()) {
				try {
					ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
					_eventQueue = (ArrayList<HashMap<String, String>>) input.readObject();
					input.close();
				} catch (Exception e) {
					log(Constants.LOG_LEVEL.ERROR, "TalvivelService - failed to read the event queue: " + e);
				}
			}
		}
		return _eventQueue;
	}

	private void persistEventQueue() {
		try {
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(getEventQueueFile()));
			// Callers hold the lock and have loaded the queue through getEventQueue first, so the
			// field holds the current list.
			output.writeObject(_eventQueue);
			output.close();
		} catch (Exception e) {
			log(Constants.LOG_LEVEL.ERROR, "TalvivelService - failed to persist the event queue: " + e);
		}
	}
}
