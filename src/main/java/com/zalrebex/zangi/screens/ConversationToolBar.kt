/*
 * Builds a conversation toolbar with a tappable title and, under it, a status line showing online,
 * last-seen, group, typing or waiting-for-network text. Callers pass a StatusState to
 * setOnlineStatus, which turns it into text and assigns the status property. That property swaps
 * the text through a chained pair of alpha animations unless isChangeWithAnimation is false.
 * States requested before the 1300 ms delayed start are stored and replayed when it fires. While
 * attached, connection changes arrive through Notifications, and the lazily built typing indicator
 * reports back through the TypingDelegate callbacks.
 */
package com.zalrebex.zangi.screens

import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.rightPadding
import java.lang.ref.WeakReference
import java.util.Date
import java.util.GregorianCalendar

/**
 * The context must be non-null because the constructor force-unwraps it; with isShortCut true no
 * views, animations or delayed start are created.
 */
class ConversationToolBar(context: Context?, isShortCut: Boolean): Toolbar(context!!), TypingAnimation.TypingDelegate {

    /**
     * PREV re-shows the remembered lastStatus rather than naming a status of its own.
     */
    enum class StatusState {
        ONLINE, TAB_FOR_INFO, LAST_VISIT, GROUP, SYSTEM_MESSAGE, TYPING, PREV, PERSONAL, WAITING_NETWORK
    }

    interface ToolBarDelegate {
        fun onTitleClick()
    }

    private var titleLayout: LinearLayout? = null

    var titleView: SimpleTextView? = null
    lateinit var statusTextView: SimpleTextView
    private var fadeOut: AlphaAnimation? = null
    private var fadeIn: AlphaAnimation? = null
    private var _typingView: TypingAnimation? = null
    private var lastStatus: CharSequence? = null
    val calendar = GregorianCalendar()
    var isChangeWithAnimation = true
    private var statusState: StatusState = StatusState.TAB_FOR_INFO
    /**
     * Payload for the stored state: a Long count of seconds for LAST_VISIT, a String for GROUP,
     * and -1 otherwise.
     */
    private var additional: Any = -1
    private var isNetwork = false
    /**
     * Ensures at most one waiting-network runnable is pending at a time.
     */
    private var isDuringDelay = false
    private var bottomLayout: LinearLayout? = null
    // Until the delayed start has run, requested statuses are only remembered, not shown
    private var isSetStatus = false
    var delegate: WeakReference<ToolBarDelegate>? = null

    /**
     * createTitleLayout must run first because it creates statusTextView, which the delayed start
     * and the status setter use.
     */
    init {
        if (!isShortCut) {
            this.backgroundColor =  ContextCompat.getColor(context!!, R.color.app_main_color)
            createTitleLayout()
            // Replays the last stored state once, 1300 ms after construction, because
            // setOnlineStatus only records states until isSetStatus is true.
            MainApplication.getMainHandler().postDelayed({
                isSetStatus = true
                setOnlineStatus(statusState, additional)
            }, 1300)
            createAnimation()
        }
    }

    /**
     * Builds the typing view on first access, so callers never get null.
     */
    fun getTypingView(): TypingAnimation {
        val view = _typingView
        if (view == null) {
            createTypingView()
            return _typingView!!
        }
        return view
    }

    /**
     * fadeIn dims from 1.0 to 0.2 alpha and holds it through fillAfter; when it ends, the text is
     * swapped and fadeOut restores full alpha.
     */
    fun createAnimation() {
        fadeIn = AlphaAnimation(1.0f, 0.2f)
        fadeIn?.interpolator = DecelerateInterpolator()
        fadeIn?.duration = 250
        fadeIn?.fillAfter = true
        fadeOut = AlphaAnimation(0.2f, 1.0f)
        fadeOut?.setInterpolator(AccelerateInterpolator())
        fadeOut?.duration = 250
        fadeIn?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Reads the status backing field at the end of the fade, so the last value
                // assigned during the 250 ms is the one shown.
                statusTextView.text = status
                statusTextView.clearAnimation()
                statusTextView.startAnimation(fadeOut)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
    }

    /**
     * Compares against the text currently shown, not the backing field. In TYPING state the text
     * is written directly and the field keeps the pre-typing value.
     */
    var status: CharSequence? = null
        set(v) {

            if (statusTextView.text != v) {
                if (statusState == StatusState.TYPING) {
                    statusTextView.clearAnimation()
                    statusTextView.text = v
                } else {
                    field = v
                    if (isChangeWithAnimation) {
                        // the text is swapped when the fade-in animation ends
                        statusTextView.clearAnimation()
                        statusTextView.startAnimation(fadeIn)
                    } else {
                        statusTextView.text = v
                    }
                }

            }
        }

    /**
     * titleView must already exist; a null title is shown as an empty string.
     */
    var conversationTitle: CharSequence?
        get() {
            return titleView!!.text
        }
        set(v) {
            titleView!!.text = v ?: ""
        }

    @Suppress("DEPRECATION")
    fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        titleLayout!!.layoutParams = params
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        // The delegate is held weakly, so the tap is dropped once the delegate is collected.
        titleLayout!!.setOnClickListener {
            delegate?.get()?.onTitleClick()
        }
        titleLayout!!.rightPadding = context.dimen(R.dimen.padding)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        createBottomLayout()
        this.addView(titleLayout!!)
    }

    fun getTitleLayout(): LinearLayout? {
        return titleLayout
    }

    fun setTitleLayout(value: LinearLayout?) {
        titleLayout = value
    }
    fun createTitleView() {
        resources.getBoolean(R.bool.is_rtl)
        titleView = SimpleTextView(context)
        val params3 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleView!!.textColor = (ContextCompat.getColor(context, R.color.color_white))
        titleView!!.layoutParams = params3
        titleView!!.textSize = 17
        titleView!!.text = "  "
        val typeFace = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView!!.typeface = typeFace
        setContentInsetStartWithNavigation(0)

        titleLayout!!.addView(titleView!!)
    }

    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL

        createStatusTextView()

        titleLayout!!.addView(bottomLayout!!)
    }

    fun createStatusTextView() {
        statusTextView = SimpleTextView(context)
        val params2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The margin is a raw value in pixels, not converted from dp.
        params2.topMargin = 5

        // In RTL layouts the weight lets the status text take the spare width beside the typing
        // view.
        if (context.resources.getBoolean(R.bool.is_rtl)) {
            params2.weight = 15.0f
        }
        statusTextView.layoutParams = params2
        statusTextView.textColor = (ContextCompat.getColor(context, R.color.color_white))
        statusTextView.textSize = 13
        statusTextView.text = context.getString(R.string.tab_for_info_contact)
        status = context.getString(R.string.tab_for_info_contact)
        lastStatus = status
        bottomLayout!!.addView(statusTextView)
        setContentInsetStartWithNavigation(0)
    }

    fun createTypingView() {
        val isRtl = context.resources.getBoolean(R.bool.is_rtl)
        _typingView = TypingAnimation(context)
        // Fixed 35 dp width; the height follows the animation because adjustViewBounds is on.
        val params4 = LinearLayout.LayoutParams(context.dip(35), ViewGroup.LayoutParams.WRAP_CONTENT)
        params4.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            params4.weight = 1.0f
        }
        _typingView!!.rightPadding = context.dimen(R.dimen.conversation_seek_bar_padding_size)
        _typingView!!.adjustViewBounds = true
        _typingView!!.layoutParams = params4
        _typingView!!.clearAnimation()
        _typingView!!.setAnimation("typing.json")
        // A weak reference back to this toolbar avoids the typing view keeping it alive.
        _typingView!!.delegate = WeakReference(this)
        _typingView!!.visibility = View.GONE
        // In RTL layouts the indicator is appended after the status text; otherwise it is inserted
        // at index 0, before it.
        if (isRtl) {
            bottomLayout!!.addView(_typingView)
        } else {
            bottomLayout!!.addView(_typingView, 0)
        }

    }

    /**
     * The observer lives only while attached, and onDetachedFromWindow removes every registration
     * for this toolbar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Notifications.instance.addObserver(this, Notifications.NotificationId.CONNECTION_STATUS_CHANGED) {
            connectionStatusChanged(it as Boolean)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Notifications.instance.removeObserverFromAll(this)
    }

    override fun startAnimatingTyping() {
    }

    override fun typingCountChanged() {
        // Group typing shows the typing users' text supplied by the typing view.
        status = getTypingView().getTypingUsers()
    }

    override fun stopAnimatingTyping() {
        // Typing ended, so the status before typing is restored.
        setOnlineStatus(StatusState.PREV, -1)
    }

    // typingAction 1 starts the typing indicator, any other value stops it
    fun onTypingAction(typingAction: Int, typingObject: TypingObject? = null) {
        // The stop event is skipped when no typing view exists yet, so stopping never creates one.
        if (typingAction != 1) {
            if (_typingView != null) {
                getTypingView().typingEvent(TypingAnimation.TypingState.STOP, typingObject)
            }
        } else {
            getTypingView().typingEvent(TypingAnimation.TypingState.START, typingObject)
            // A group shows who is typing; a one-to-one chat shows the generic typing string.
            status = if (typingObject != null && typingObject.isGroup()) {
                getTypingView().getTypingUsers()
            } else {
                context.resources.getString(R.string.subtitle_typing)
            }
        }
    }

    // Runs after the connection was lost for a while; shows the waiting status if it is still down
    val runnable = Runnable {
        // Cleared first so a later disconnect can schedule a new check.
        isDuringDelay = false
        AppLogger.logInfoParts("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
        if (!isNetwork) {
            AppLogger.logInfoParts("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
            setOnlineStatus(StatusState.WAITING_NETWORK, -1)
            setContentInsetStartWithNavigation(0)
        } else {
            setOnlineStatus(StatusState.PREV, -1)
        }
    }

    /**
     * Reconnection restores PREV at once but leaves any pending runnable queued; when it runs it
     * sees isNetwork true and restores PREV again. A disconnect schedules the 7000 ms check only
     * when the title layout is visible.
     */
    fun connectionStatusChanged(isConnected: Boolean) {
        AppLogger.logInfoParts("WAITING_NETWORK ", "connectionStatusChanged ( isConnected: $isConnected )")
        if (isConnected) {
            isNetwork = true
            setOnlineStatus(StatusState.PREV, -1)
        } else {
            isNetwork = false
            AppLogger.logInfoParts("WAITING_NETWORK ", "connectionStatusChanged -> start async task")
            if (titleLayout != null) {
                if (titleLayout!!.visibility == View.VISIBLE && !isDuringDelay) {
                    isDuringDelay = true
                    this.postDelayed(runnable, 7000)
                }
            }
        }
    }

    /**
     * Stops the fade, restores the previous status and drops any pending waiting-network check.
     */
    fun cancelAnimation() {
        statusTextView.clearAnimation()
        setOnlineStatus(StatusState.PREV, -1)
        removeCallbacks(runnable)
        isDuringDelay = false
    }

    /**
     * Before the delayed start, only states other than PREV and TYPING are stored, so the replay
     * starts from a real status. After it, each state except TYPING first stops typing, then sets
     * both status and lastStatus. WAITING_NETWORK leaves lastStatus alone, so a later PREV returns
     * to the text shown before the connection dropped.
     */
    fun setOnlineStatus(_anEnum: StatusState, _additional: Any, typingObject: TypingObject? = null) {
        if (!isSetStatus) {
            if (_anEnum != StatusState.PREV && _anEnum != StatusState.TYPING) {
                statusState = _anEnum
                additional = _additional
            }
            return
        }
        when (_anEnum) {
            StatusState.TAB_FOR_INFO -> {
                onTypingAction(0, typingObject)
                status = context.getString(R.string.tab_for_info_contact)
                lastStatus = context.getString(R.string.tab_for_info_contact)

            }
            StatusState.LAST_VISIT -> {
                onTypingAction(0, typingObject)
                val calendar = GregorianCalendar()
                // _additional must be a Long; for example 90 places the calendar 90 000 ms before
                // now, which TimeFormatter then formats.
                calendar.time = Date(System.currentTimeMillis() - 1000 * (_additional as Long))
                status = TimeFormatter.formatLastOnline(context, calendar, false)
                lastStatus = TimeFormatter.formatLastOnline(context, calendar, false)
            }
            StatusState.ONLINE -> {
                onTypingAction(0, typingObject)
                status = context.getString(R.string.online)
                lastStatus = context.getString(R.string.online)
            }
            StatusState.GROUP -> {
                onTypingAction(0, typingObject)
                status = _additional as String
                lastStatus = _additional
            }
            StatusState.SYSTEM_MESSAGE -> {
                onTypingAction(0, typingObject)
                status = ""
                lastStatus = ""
            }
            StatusState.TYPING -> {
                // Set before onTypingAction so the status setter sees TYPING and writes the text
                // directly, without the fade.
                statusState = _anEnum
                onTypingAction(1, typingObject)
            }
            StatusState.PREV -> {
                onTypingAction(0, typingObject)
                // statusState still holds the old value here, so PREV arriving from TYPING writes
                // lastStatus directly, without the fade; an unset lastStatus shows as empty text.
                status = lastStatus ?: ""
            }
            StatusState.PERSONAL -> {
                onTypingAction(0, typingObject)
                status = context.getString(R.string.view_shared_media)
                lastStatus = context.getString(R.string.view_shared_media)
            }
            StatusState.WAITING_NETWORK -> {
                onTypingAction(0, typingObject)
                status = context.resources.getString(R.string.waiting_network)
            }
        }
        // Recorded only after the text change, so each branch's status assignment sees the
        // previous state.
        statusState = _anEnum
        statusTextView.visibility = View.VISIBLE
    }
}
