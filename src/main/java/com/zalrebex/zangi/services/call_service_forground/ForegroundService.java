/*
 * Runs as a started service that promotes itself to the foreground with a call notification built
 * by DefaultService, and takes itself down again on request. A start intent with action
 * STARTFOREGROUND_ACTION can carry the notification id, icon and text; these are kept in fields
 * and reused on later starts. A stop can come from a STOPFOREGROUND_ACTION intent or from the
 * Notifications observer registered in onCreate and removed in onDestroy. When no usable
 * notification can be built, the service records that in shared preferences and stays out of the
 * foreground.
 */
package com.zalrebex.zangi.services.call_service_forground;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.zangi.core.services.impl.DefaultService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Notifications;

import kotlin.Unit;

public class ForegroundService extends Service {

    private static final String LOG_TAG = "ForegroundService";
    /**
     * Kept across onStartCommand calls and replaced only when a start intent carries the id extra,
     * so a later start without extras reuses the last id, icon and text; the default 0 matches
     * neither accepted id, so nothing is shown until one arrives.
     */
    int notificationId = 0;
    int drawableId = 0;
    String notoficationText = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The observer is keyed by this service instance, which lets onDestroy drop it with
        // removeObserverFromAll; when it fires, the service leaves the foreground, removes its
        // notification and stops.
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.CALL_FORGROUND_NOTIFICATION, obj -> {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the platform can pass when restarting a START_STICKY service, or an
        // unknown action, matches neither branch and only returns START_STICKY.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STARTFOREGROUND_ACTION")) {
            if (intent.hasExtra("STOPFOREGROUND_NOTIFICATION_ID")) {
                notificationId = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0);
                drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0);
                notoficationText = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT");
            }
            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            // Only these two ids lead to startForeground; any other id, including the default 0,
            // leaves the service running in the background.
            if (notificationId == 19833898 || notificationId == 19833892) {
                Notification mNotification = DefaultService.getInstance().createNotification(notificationId, drawableId, notoficationText);
                boolean channelIdIsNotEmpty = true;
                // Notification.getChannelId exists only from API 26, so on older versions
                // channelIdIsNotEmpty stays true and only the null check decides.
                if (mNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channelIdIsNotEmpty = !TextUtils.isEmpty(mNotification.getChannelId());
                }
                try {
                    if (mNotification != null && channelIdIsNotEmpty) {
                        // The foreground id is fixed at 101 whatever notificationId is, so each
                        // start replaces the same foreground notification.
                        startForeground(101, mNotification);
                        AppLogger.logError("NOTIFICATION_FOREGROUND", " is ok");
                    } else {
                        // Stores false under CALL_FORGROUND_CHANEL_IS_EXIST in the private
                        // "NOTIFICATION" preferences; apply writes to disk asynchronously.
                        SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false);
                        editor.apply();
                        AppLogger.logError("NOTIFICATION_FOREGROUND", "is null");
                    }

                } catch (Exception e) {

                }
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("STOPFOREGROUND_ACTION")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Notifications.INSTANCE.removeObserverFromAll(this);
        Log.i(LOG_TAG, "In onDestroy");
    }
}
