// Stand-in for the Facebook Android SDK 3.x: a Graph request. Only an open session may ask for its user, and
// no session opens here, so the callback gets no user.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    /**
     * Calls back at once on the calling thread, unlike the SDK, which runs the request in the
     * background.
     */
    public void executeAsync() {
        if (callback != null) {
            callback.onCompleted(null, new Response());
        }
    }
}
