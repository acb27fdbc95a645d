package com.zalrebex.zangi.core.services.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.mute.MuteItem.MuteType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.enums.NotificationAction;

import java.util.Collections;

import kotlin.Unit;

/**
 * The app's notifications: started, it makes sure the default channel exists (Android 8 and
 * later post nothing without one) and becomes the messaging service's listener, posting incoming
 * messages of chats not muted and missed calls; stopped, it takes down what the app has posted.
 */
public class DefaultService extends ServiceBase implements NotificationService, ChatEventListener {
    public static final String DEFAULT_CHANNEL_ID = "com.pcglobalco.bingotelapp.DEFAULT";
    /** The screen a message notification opens: it shows the chat of the MsgNotification it is given. */
    static final String CHAT_SCREEN_CLASS = "com.zalrebex.zangi.screens.EmptyActivity";
    /** The screen a missed-call notification opens, on its calls tab. */
    static final String HOME_SCREEN_CLASS = "com.zalrebex.zangi.screens.HomeActivity";

    /**
     * Created eagerly. The context used below comes from ServiceBase and must be set before start.
     */
    private static final DefaultService instance = new DefaultService();

    /** Whether the missed-call observer is registered; it is registered once and only acts while started. */
    private boolean missedCallObserverAdded;
    /**
     * Read by the missed-call observer, which may run on a thread other than the one that starts
     * or stops the service.
     */
    private volatile boolean started;

    public static DefaultService getInstance() {
        return instance;
    }

    @Override
    public boolean isActive() {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        // Channels exist only from Android 8 (API 26). Creating the same channel again does not
        // add a second, so this runs on every start.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Replaces any earlier listener. From here on, incoming messages arrive at onNotification.
        Engine.getInstance().getMessagingService().setListener(this);
        started = true;
        // Added once over all starts, so a missed call is not posted twice. While stopped, started
        // turns it off.
        if (!missedCallObserverAdded) {
            missedCallObserverAdded = true;
            Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.MISSED_NOTIFICATION, value -> {
                if (started && value instanceof MsgNotification) {
                    onMissedCall((MsgNotification) value);
                }
                // The observer API is Kotlin, so the lambda must return Unit.
                return Unit.INSTANCE;
            });
        }
        return true;
    }

    @Override
    public boolean isSuspended() {
        // Cleared first, so a missed call arriving during stop is not posted after cancelAll.
        started = false;
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (manager != null) {
            // Takes down every notification this app has posted.
            manager.cancelAll();
        }
        return true;
    }

    /**
     * A notification on the default channel with the app's name as title, for a service that
     * shows it itself (the call's foreground service); notificationId only tells which one it is.
     */
    public Notification createNotification(int notificationId, int drawableId, String text) {
        // Called for its effects: on Android 8 and later the channel must exist before this
        // notification is shown. It also sets the listener and marks the service started.
        isActive();
        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(drawableId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .build();
    }

    /** An incoming message: one notification per chat, opening that chat. */
    @Override
    public void onNotification(MsgNotification notification, ZangiMessage message) {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (manager == null || isMuted(notification.getJid())) {
            return;
        }
        // The id comes from the jid, so a new message in the same chat replaces that chat's
        // notification. String.valueOf makes a null jid hash as "null" instead of throwing.
        int id = String.valueOf(notification.getJid()).hashCode();
        Intent intent = new Intent().setClassName(context, CHAT_SCREEN_CLASS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(AppConstants.unreadMsgAction, notification);
        // The id doubles as the request code, so each chat keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT gives it the newest extras, and Android 12 and later require a
        // mutability flag.
        manager.notify(id, new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_new_message)
                .setContentTitle(notification.getDisplayName())
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** A missed call (the signalling's MsgNotification): one notification, opening Home's calls tab. */
    private void onMissedCall(MsgNotification notification) {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (manager == null) {
            return;
        }
        // One fixed id, so a later missed call replaces the earlier notification instead of
        // stacking.
        int id = AppConstants.missedCallNotificationId;
        Intent intent = new Intent().setClassName(context, HOME_SCREEN_CLASS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(AppConstants.zangiAction, NotificationAction.ACTION_SHOW_MISSED_CALL.ordinal())
                .putExtra("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 2);
        // A missing or empty name falls back to the number.
        String from = notification.getDisplayName();
        manager.notify(id, new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_call)
                .setContentTitle(AppConstants.missedCallsTitle)
                .setContentText(from == null || from.isEmpty() ? notification.getDisplayNumber() : from)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public boolean isMuted(String jid) {
        // Anything but NOT_MUTED counts as muted, a null state included.
        return Engine.getInstance().getServicesL().getMuteState(jid) != MuteType.NOT_MUTED;
    }

    /** A message's row changed (its thumbnail or length is ready): the screens redraw it. */
    @Override
    public void onTypingChanged(String msgId) {
        // The id goes under the "msgId" key, which the screens use to find the row to redraw.
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED,
                Collections.singletonMap("msgId", msgId));
    }

    /** The user's virtual network changed under them: the contacts are checked again. */
    @Override
    public void onSyncRequested() {
        // Only starts a new contact check. Nothing waits for it here.
        Engine.getInstance().getContactService().triggerContactCheck();
    }
}
