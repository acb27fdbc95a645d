package com.zalrebex.zangi.core.managers

import android.content.Intent
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * What the signalling's events do in the app: registration events go to Home (REGISTRATION_EVENT)
 * and to the messaging service; an incoming or outgoing call opens the call screen, and the call's
 * later events go to it (ACTION_UI_EVENT); a network
 * change is handed to the engine and the registration.
 */
object SignalingManager : ISignalingManager {
    private val TAG = SignalingManager::class.java.canonicalName

    /** The call screen; it reads the call's session id from this extra. */
    const val CALL_SCREEN_CLASS = "com.zalrebex.zangi.screens.CallingFragmentActivity"
    /**
     * The call screen reads the id under this exact text, so the string must not change.
     */
    const val AV_SESSION_ID = "com.pcglobalco.bingotelapp.AV_SESSION_ID"

    override fun actionRegistrationEvent(args: ZangiRegistrationEventArgs) {
        AppLogger.logInfo(TAG, "registration event " + args.eventType)
        // The messaging service is told before the UI notification is posted.
        Engine.getInstance().messagingService.onRegistrationEvent(args)
        Notifications.instance.postNotification(Notifications.NotificationId.REGISTRATION_EVENT, args)
    }

    override fun actionInviteEvent(args: ZangiInviteEventArgs, timeout: Int) {
        AppLogger.logInfo(TAG, "invite event " + args.eventType + " call " + args.callId)
        when (args.eventType) {
            // These two open the call screen instead of being posted. The screen gets the session
            // id from the intent extra, and later events come through ACTION_UI_EVENT.
            InviteEventType.INCOMING, InviteEventType.OUTGOING -> openCallScreen(args.callId)
            else -> Notifications.instance.postNotification(Notifications.NotificationId.ACTION_UI_EVENT, args)
        }
    }

    override fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs) {
        // The engine learns the new network type before the signalling service reacts.
        ZangiWrapper.onNetChange(args.networkType)
        Engine.getInstance().signallingService.onNetworkChange()
    }

    override fun missedPushNotify(userId: String, title: String?, message: String?) {
        val notification = MsgNotification()
        // The user id also serves as the number shown.
        notification.setJid(userId)
        notification.setDisplayNumber(userId)
        notification.setDisplayName(title)
        notification.setMessage(message)
        Notifications.instance.postNotification(Notifications.NotificationId.MISSED_NOTIFICATION, notification)
    }

    private fun openCallScreen(sessionId: String?) {
        val context = MainApplication.getAppContext()
        // The activity is named by a string, so renaming it breaks this without a compile error.
        val intent = Intent().setClassName(context, CALL_SCREEN_CLASS)
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP brings
        // back an open call screen instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(AV_SESSION_ID, sessionId)
        context.startActivity(intent)
    }
}
