package com.elrora.android.MeshClient;

import android.util.Log;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a history of traffic samples and persists it to a file
 */
class TrafficCounter {
	//Updating periods in seconds:
	static final int SAMPLING_INTERVAL = 1;
	/**
	 * With 0, every updateTraffic call rewrites the file.
	 */
	private static final long SAVE_INTERVAL = 0;
	/**
	 * trim keeps the history near this many points.
	 */
	private final int DATA_SIZE = 300;

	static volatile long bytesUp = 0;
	static volatile long bytesDown = 0;

	private static final String DATA_FILE = "traffic_history.dat";
	private static final String TAG = "TrafficCounter";

	long mLastSaveTime;
	LinkedList<long[]> mData = new LinkedList<long[]>();

	TrafficCounter(){
		// Load data from file
		readData();

		// Add current time and traffic amount as a new point
		// in order to make graph reflect actual state
		if(!mData.isEmpty()){
			// Points are {seconds, cumulative bytes}. Repeating the last count at the current time
			// extends the graph flat up to now.
			final long lastBytes = mData.get(mData.size() - 1)[1];
			mData.add(new long[]{System.currentTimeMillis() / 1000, lastBytes});
		}
	}

	public LinkedList<long[]> getTrafficData() {
		// Each point is cloned, so callers can't change the stored history.
		LinkedList<long[]> copy = new LinkedList<long[]>();
		for(long[] point : mData){
			copy.add(point.clone());
		}
		return copy;
	}

	void updateTraffic(long bytes){
		long time = System.currentTimeMillis() / 1000;
		if(mData.isEmpty()){
			mData.add(new long[]{time, bytes});
		} else {
			final long[] prevPoint = mData.get(mData.size() - 1);
			// The stored count never decreases, and a lower reading is replaced by the previous
			// maximum.
			final long max = Math.max(prevPoint[1], bytes);

			// Within one second of the last point, that point is raised in place. After that, a
			// new point is added only when the count grew.
			if(prevPoint[0] + SAMPLING_INTERVAL > System.currentTimeMillis() / 1000){
				prevPoint[1] = max;
			} else if(prevPoint[1] != max){
				mData.add(new long[]{time, max});
			}
		}

		trim();
		writeData();
	}

	void trim(){
		// Each update adds at most one point, so removing one keeps the size at the bound once it
		// is reached.
		if(mData.size() > DATA_SIZE)
			mData.remove(0);
	}

	boolean writeData(){
		if(System.currentTimeMillis() / 1000 - mLastSaveTime < SAVE_INTERVAL)
			return false;
		mLastSaveTime = System.currentTimeMillis() / 1000;

		JSONArray jsonArray = new JSONArray();
		for(int i = 0; i < mData.size(); i++){
			final JSONArray pair = new JSONArray();
			pair.put(mData.get(i)[0]);
			pair.put(mData.get(i)[1]);
			jsonArray.put(pair);
		}
		return Misc.writeFile(DATA_FILE, jsonArray.toString());
	}

	boolean readData(){
		Log.d(TAG, "Reading " + DATA_FILE);
		final String jsonStr = Misc.readFileString(DATA_FILE);
		if(jsonStr == null)
			return false;
		final LinkedList<long[]> data = new LinkedList<long[]>();
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			for(int i = 0; i < jsonArray.length(); i++){
				final JSONArray jsonPair = jsonArray.getJSONArray(i);
				data.add(new long[]{jsonPair.getLong(0), jsonPair.getLong(1)});
			}
		} catch (JSONException e) {
			Log.d(TAG, "JSONException", e);
		}

		// Points parsed before a JSON error are still used. An empty result leaves mData
		// untouched.
		if(data.size() <= 0)
			return false;
		mData = data;
		return true;
	}
}
