/*
 * Fetches the app's configs on a background thread and hands them to Configs, then passes the same
 * map, or null after a failed fetch, to the metadata callback on the main thread.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.interfaces.GetMetaDataCallback;

import java.util.HashMap;

public class GetConfigsTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

    /**
     * Fetches and persists the configs off the main thread; a failed fetch keeps the local ones.
     */
    protected HashMap<String, Object> doInBackground(Void... params) {
        HashMap<String, Object> configs = Api.getInstance().getConfigs();
        Configs.getInstance().handleRemoteConfigs(configs);
        return configs;
    }

    protected void onPostExecute(HashMap<String, Object> configs) {
        GetMetaDataCallback callback = TalvivelService.getInstance().getMetaDataCallback();
        // With no callback registered, the configs are still stored but nobody is told.
        if (callback != null) {
            callback.handleMetaData(configs);
        }
    }
}
