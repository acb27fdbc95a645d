/*
 * Declares the events a signaling handler receives: registration, incoming invites and network
 * changes, plus a notice for a missed push.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.events.ZangiInviteEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs

interface ISignalingManager {

    fun actionRegistrationEvent(args: ZangiRegistrationEventArgs)

    /**
     * The invite arrives with an integer timeout passed alongside its arguments.
     */
    fun actionInviteEvent(args: ZangiInviteEventArgs, timeout: Int)

    fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs)

    /**
     * Title and message may be null, but userId may not.
     */
    fun missedPushNotify(userId: String, title: String?, message: String?)
}
