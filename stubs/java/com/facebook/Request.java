// Stand-in for Facebook SDK 3's Request: requests are answered by LocalGraph from the
// users-and-friends file instead of the Graph API; callbacks run on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
    private static final String TAG = "Request";

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored, whereas the SDK's Request keeps it for the call.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The graph is also evaluated on the main looper, whereas the SDK's executeAsync
                // performs the request in a background task.
                Response response = LocalGraph.answer(session, graphPath, parameters);
                Log.d(TAG, graphPath + " " + parameters + " -> " + response);
                callback.onCompleted(response);
            }
        });
    }

    /** The rows of a response's "data" array. */
    public static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> graphObjectClass) {
        return response.getGraphObjectAs(GraphObject.class).getPropertyAsList("data", graphObjectClass);
    }
}
