/*
 * Fetches a URL on a background thread and gives it to an optional callback on the main thread. If
 * the API returns null, the configured default URL is used instead.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.interfaces.GetUrlCallback;

public class GetUrlTask extends AsyncTask<Void, Void, String> {
    private final GetUrlCallback _callback;

    public GetUrlTask(GetUrlCallback callback) {
        _callback = callback;
    }

    /**
     * Runs off the main thread, so the blocking API call here does not stall the UI.
     */
    protected String doInBackground(Void... params) {
        String jsonString = Api.getInstance().getUrl();
        if (jsonString == null) {
            // No URL from the API, so fall back to the default URL
            return Configs.getInstance().getDefaultUrl();
        }

        return jsonString;
    }

    protected void onPostExecute(String url) {
        // A null callback is allowed, and the fetched URL is then dropped.
        if (_callback != null) {
            _callback.handleUrl(url);
        }
    }
}
