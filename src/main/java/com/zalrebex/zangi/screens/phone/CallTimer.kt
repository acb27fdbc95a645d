/*
 * A text view shows call text but swaps it for a "waiting for network" string while the signalling
 * connection is down. callText keeps the latest value either way, so reconnecting restores it. The
 * "with wait" path gives a 5-second grace period and then re-checks Engine's signalling service.
 * The other path switches at once. Both paths act only on a change of state.
 */
package com.zalrebex.zangi.screens.phone

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.zalrebex.zangi.Engine
import com.pcglobalco.bingotelapp.R

class CallTimer : TextView {
    private var isNetwork = true
    private var isNetworkProcessing = false

    /**
     * During the grace period (isNetworkProcessing true), new text is still shown. After the grace
     * period ends offline, the waiting string is shown instead.
     */
    var callText: CharSequence = ""
        set(value) {
            field = value
            if (isNetwork || isNetworkProcessing) {
                setText(callText)
            } else {
                text = context.getString(R.string.waiting_network)
            }
        }

    constructor(context: Context, atts: AttributeSet) : super(context, atts) {}

    fun connectionStatusChanged(connected: Boolean, withWaite: Boolean) {
        if (withWaite) {
            if (connected) {
                if (!isNetwork) {
                    isNetwork = true
                    setText(callText)
                }
            } else {
                // Only the first disconnect schedules a check. Repeated disconnect notices while
                // offline post nothing.
                if (isNetwork) {
                    isNetwork = false
                    isNetworkProcessing = true
                    // Re-check the signalling connection before showing the waiting message
                    postDelayed(Runnable {
                        val connection = Engine.getInstance().signallingService
                        if (connection.isConnected()) {
                            isNetwork = true
                            setText(callText)
                        } else if (!isNetwork) {
                            isNetworkProcessing = false
                            text = context.getString(R.string.waiting_network)
                        }
                    }, 5000)
                }
            }
        } else {
            connectionStatusChangedWOWaiting(connected)
        }
    }

    /**
     * Clears isNetworkProcessing, so later callText updates also show the waiting string at once.
     */
    fun connectionStatusChangedWOWaiting(connected: Boolean) {
        if (connected) {
            if (!isNetwork) {
                isNetwork = true
                setText(callText)
            }
        } else {
            if (isNetwork) {
                isNetwork = false
                isNetworkProcessing = false
                text = context.getString(R.string.waiting_network)
            }
        }
    }
}
