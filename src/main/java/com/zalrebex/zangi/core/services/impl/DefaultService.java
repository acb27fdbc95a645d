package com.zalrebex.zangi.core.services.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.services.NotificationService;

/**
 * The app's notifications: started, it makes sure the default channel exists (Android 8 and
 * later post nothing without one); stopped, it takes down what the app has posted.
 */
public class DefaultService extends ServiceBase implements NotificationService {
    public static final String DEFAULT_CHANNEL_ID = "com.pcglobalco.bingotelapp.DEFAULT";

    private static final DefaultService instance = new DefaultService();

    public static DefaultService getInstance() {
        return instance;
    }

    @Override
    public boolean isActive() {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return true;
    }

    @Override
    public boolean isSuspended() {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (manager != null) {
            manager.cancelAll();
        }
        return true;
    }

    /**
     * A notification on the default channel with the app's name as title, for a service that
     * shows it itself (the call's foreground service); notificationId only tells which one it is.
     */
    public Notification createNotification(int notificationId, int drawableId, String text) {
        isActive();
        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(drawableId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .build();
    }
}
