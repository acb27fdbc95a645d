package com.zalrebex.zangi.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.util.AppLogger;

/**
 * The app's push service: a push wakes the app in the background so the engine registers again and
 * the waiting call or messages come in. Before the engine is prepared the app's own start registers.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = PushMessagingService.class.getCanonicalName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the key names go to the log, not their values.
        AppLogger.logInfo(TAG, "push received, data keys " + message.getData().keySet());
        // Null when this push alone started the process; there is nothing to wake then.
        if (Engine.getInstance() != null) {
            Engine.getInstance().getSignallingService().onWakeFromPush();
        }
    }
}
