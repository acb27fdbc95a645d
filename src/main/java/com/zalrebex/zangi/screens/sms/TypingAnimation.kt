/*
 * A Lottie animation view that is shown while typing notifications are active and hidden once none
 * remain. Each START event adds a TypingObject to a TimeoutQueue created with a timeout of 4. The
 * queue reports finished items through onFinish, which reposts to the main handler, hides the view
 * once the queue is empty, and tells a weakly held delegate whether typing stopped or the count
 * changed.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.util.FinishListener
import com.zalrebex.zangi.core.util.TimeoutQueue
import com.zalrebex.zangi.core.util.Timestamped
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class TypingAnimation : LottieAnimationView, FinishListener {

    /**
     * Held weakly so this view does not keep the delegate from being garbage collected.
     */
    var delegate : WeakReference<TypingDelegate>? = null
    val TAG  = TypingAnimation::class.java.canonicalName

    val TYPING_PAUSE_SCHEDULER : Long = 4
    private val timer = TimeoutQueue(this)
    var state: TypingState = TypingState.STOP

    constructor(context: Context) : super(context)

    init {
        timer.setTimeout(TYPING_PAUSE_SCHEDULER)
    }

    fun typingEvent(isTyping : TypingState, typingObject: TypingObject?) {
        if (isTyping == TypingState.START) {
            // A START event must carry a non-null typingObject, or the `!!` throws.
            timer.addItem(typingObject!!)
            start()
            delegate?.get()?.startAnimatingTyping()
        } else {
            timer.clear()
            stop()
        }
    }

    fun getTypingUsers() : String {
        var from = ""
        var i = 0
        var count = 0

        // Iterates over a copy taken while holding the timer's lock, so changes to the queue
        // during the loop do not affect it. The first three names are joined with commas. Every
        // later item increments count and appends the formatted group_typing_title. For five items
        // A to E, this gives "A, B, C" followed by the text formatted with 1 and then the text
        // formatted with 2. An empty queue returns "".
        for(el in synchronized(timer) { ArrayList(timer.items) }) {
            el as TypingObject
            if (from == "") {
                from = ZangiNumber.getNumberName(el.from, el.email)
            } else {
                if (i < 3) {
                    from += ", " + ZangiNumber.getNumberName(el.from, el.email)
                } else {
                    count ++
                    from += " " + String.format(MainApplication.getMainContext().resources.getString(R.string.group_typing_title), count)
                }
            }
            i++
        }
        return from
    }

    override fun onFinish(obj: Timestamped) {
        MainApplication.getMainHandler().post {
            stop()
            // stop() has no effect while items remain, so the delegate either hears that all
            // typing ended or gets the new count.
            if (timer.size == 0) {
                delegate?.get()?.stopAnimatingTyping()
            } else {
                delegate?.get()?.typingCountChanged()
            }
        }
    }

    fun start() {
        // Runs only when the view is not yet visible, so repeated START events do not restart the
        // looping animation.
        if (visibility != View.VISIBLE) {
            state = TypingState.START
            visibility = View.VISIBLE
            playAnimation()
            loop(true)
        }
    }

    fun stop() {
        // Hides the view only when no typing items are left in the timer.
        if (timer.size == 0) {
            state = TypingState.STOP
            visibility = View.GONE
            cancelAnimation()
            loop(false)
        }
    }

    enum class TypingState {
        PAUSE,
        START,
        STOP
    }

    interface TypingDelegate {
        fun startAnimatingTyping()
        fun stopAnimatingTyping()
        fun typingCountChanged()
    }
}
