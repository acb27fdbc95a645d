package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import com.google.android.material.appbar.AppBarLayout
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.enums.ContactAction
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.helper.ScreenHelper
import com.zalrebex.zangi.screens.sms.ChatFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.pcglobalco.bingotelapp.R
import java.util.ArrayList

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertListener {

    private var contentView: View? = null
    private var separatorView: View? = null
    private var footerView: View? = null
    private var actionBar: RelativeLayout? = null
    private var headerLayout: LinearLayout? = null
    private var numbersLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var infoLayout: LinearLayout? = null
    private var optionsLayout: LinearLayout? = null
    private var detailsLayout: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var alertDialog: AlertDialog? = null
    private var addContactPending = false
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var infoNumberAdapter: InfoNumberAdapter? = null
    private var listView: ListView? = null
    private var numberPairs: ArrayList<Pair<String, String>>? = null
    private var recentItems: ArrayList<RecentItem>? = null
    private var progressBar: ProgressBar? = null
    private var rootLayout: RelativeLayout? = null
    private var emptyView: View? = null
    private val className = ContactInfoScreen::class.java.canonicalName
    private var contact: ZangiContact? = null
    private var conversation: Conversation? = null
    private var chatInfo: ChatInfo? = null
    private var screenHelper: ScreenHelper? = null

    fun onNumberClicked(zangiNumber: String) {
        val model = Engine.getInstance().blockContactService.getThreadByContact(zangiNumber)
        // When the block service returns a thread for this number, no call is attempted and the
        // number is passed to CallHelper.blockContact instead.
        if (model == null) {
            ensureProgressOverlay()
            showCallBackProgress(actionBar, rootLayout, progressBar)
            // A false result from callBack means the call did not proceed, so the overlay is
            // hidden and the header re-enabled. On true the overlay stays shown.
            if (!callBack(zangiNumber, actionBar, view)) {
                hideProgressOverlay()
            }
        } else {
            CallHelper.blockContact(activity, zangiNumber, object : ChatFragment.Callback {
                override fun callback(result: Boolean) {
                    if (result) {
                        labelLayout?.let { l ->
                            setLabelResource(l, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private fun ensureProgressOverlay() {
        // The overlay is built once and added to rootLayout. Later calls reuse the same actionBar
        // and progressBar.
        if (actionBar == null) {
            actionBar = RelativeLayout(context)
            actionBar?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            progressBar = ProgressBar(context)
            val progressParams = RelativeLayout.LayoutParams(DensityUtils.dpToPx(200), DensityUtils.dpToPx(7))
            progressParams.addRule(RelativeLayout.END_OF)
            progressBar?.layoutParams = progressParams
            actionBar?.addView(progressBar)
            rootLayout?.addView(actionBar)
        }
    }

    /**
     * This undoes the disabled state of the tab layout and the header views.
     */
    private fun hideProgressOverlay() {
        actionBar?.let { DensityUtils.hideView(it) }
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabledRecursive(headerLayout, true)
    }

    private var recentContact: RecentChat? = null

    private fun setFavoriteForNumber(number: String, favorite: Boolean) {
        val zangiContact = contact ?: return
        val selectedNumbers = zangiContact.numbers
                .filter { PhoneUtils.stripPlusSign(it.number, PhoneUtils.getZipCode(), false) == PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), false) }
        for (info in selectedNumbers) {
            info.setFavorite(favorite)
        }
        // The list is redrawn from the changed contact before the contact is saved to storage.
        fillNumbers(zangiContact.numbers)
        val engine = ZangiEngine.getInstance()
        engine.contactService.contactStorage.updateContact(zangiContact, true)
    }

    private fun callNumber(numberFormatted: String, regionId: String, numberZangiId: String?) {
        val number = PhoneUtils.stripPlusSign(numberFormatted, regionId, true)
        val model = Engine.getInstance().blockContactService.getThreadByContact(number)
        if (model == null) {
            CallHelper.startCall(activity, numberFormatted, numberZangiId)
            // Without a zangi id, the formatted number is stored under this preference key. With
            // one, the stored value is overwritten with an empty string.
            if (TextUtils.isEmpty(numberZangiId)) {
                preferencesService.setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberFormatted, true)
            } else {
                preferencesService.setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            }
        } else {
            CallHelper.blockContact(activity, number, object : ChatFragment.Callback {
                override fun callback(result: Boolean) {
                    if (result) {
                        labelLayout?.let { l ->
                            setLabelResource(l, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private var showAllNumbers = true

    private fun openChatBackgroundScreen() {
        showAllNumbers = true
        val contact = contact
        val recentContact = recentContact
        val chatBg = Intent(activity, ScreenChooseBackground::class.java)
        if (contact != null && contact.onlyZangiNumbersList != null && contact.onlyZangiNumbersList.isNotEmpty()) {
            // With several zangi numbers, the user picks one from a bottom sheet. With exactly
            // one, the background screen opens for it directly.
            if (contact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.DisplayMode.ALL, showAllNumbers, false)
                showNumbersSheet(ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
            } else if (contact.onlyZangiNumbersList.size == 1) {
                // Short numbers never get a background screen. A toast is shown instead.
                if (PhoneUtils.isShortNumber(contact.onlyZangiNumbersList[0].number)) {
                    showCustomToastRes(activity, R.string.invalid_number)
                    return
                }
                chatBg.putExtra(AppConstants.userIndividualBackgroundKey, contact.onlyZangiNumbersList[0].number)
                startActivity(chatBg)
            }
        } else if (recentContact != null && recentContact.displayNumber != null && recentContact.displayNumber.isNotEmpty()) {
            if (PhoneUtils.isShortNumber(this.recentContact?.displayNumber)) {
                showCustomToastRes(activity, R.string.invalid_number)
                return
            }
            chatBg.putExtra(AppConstants.userIndividualBackgroundKey, recentContact.displayNumber)
            startActivity(chatBg)
        }
    }

    private fun openChatBackgroundForNumber(number: String) {
        // This uses the same short-number rule as openChatBackgroundScreen.
        if (PhoneUtils.isShortNumber(number)) {
            showCustomToastRes(activity, R.string.invalid_number)
            return
        }
        val chatBg = Intent(activity, ScreenChooseBackground::class.java)
        chatBg.putExtra(AppConstants.userIndividualBackgroundKey, number)
        startActivity(chatBg)
    }

    fun onRegistrationSignal(args: ZangiRegistrationEventArgs) {
        // The flag is set for every signal, before the contact is checked and even if the handling
        // below throws.
        addContactPending = true
        try {
            AppLogger.logInfo(className, "Main Signal Receive " + args.event + "!!!!!!!!!!")
            if (contact != null) {
                val zangiContact = contact as ZangiContact
                when (args.event) {
                    RegistrationEvent.REGISTRATION_OK -> {
                        // On successful registration, each zangi number is checked. Numbers that
                        // strip to null or empty are skipped, as are numbers equal to
                        // PhoneUtils.getDisplayName().
                        if (zangiContact.onlyZangiNumbersList != null && zangiContact.onlyZangiNumbersList.isNotEmpty()) {
                            val zipCode = PhoneUtils.getZipCode()
                            val displayName = PhoneUtils.getDisplayName()
                            zangiContact.onlyZangiNumbersList
                                    .map { number -> PhoneUtils.stripPlusSign(number.number, zipCode, false) }
                                    .filter { number -> number != null && number.isNotEmpty() && number != displayName }
                                    .forEach { messageService.checkNumber(it) }
                        }
                    }
                    else -> {
                        // For any other event, only the contact's display number is checked.
                        val contactFormatted = PhoneUtils.stripPlusSign(contact?.displayNumber, PhoneUtils.getZipCode(), false)
                        messageService.checkNumber(contactFormatted)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logInfo(className, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }
    }

    private fun styleCallButton(button: Button, icon: Int, label: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(buttonWidth, DensityUtils.dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        val drawable: Drawable
        // Resources.getDrawable(int, Theme) exists only from API 21. Older devices use the
        // theme-less overload.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = button.context.resources.getDrawable(icon, button.context.theme)
        } else {
            drawable = button.context.resources.getDrawable(icon)
        }
        // mutate() gives this button its own drawable state, so changes to it do not reach other
        // users of the same resource.
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

        // A ColorStateList uses the first state set that matches, so the enabled entry must stay
        // before the disabled one.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val enabledColor : Int
        val disabledColor : Int

        // Resources.getColor(int, Theme) exists only from API 23. Below that, ContextCompat
        // resolves the color.
        if (Build.VERSION.SDK_INT >= 23) {
            enabledColor = button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
            disabledColor = button.resources.getColor(R.color.color_gray, button.context.theme)
        } else {
            enabledColor = ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
            disabledColor = ContextCompat.getColor(button.context, R.color.color_gray)
        }
        val colors = intArrayOf(enabledColor, disabledColor)

        button.setTextColor(ColorStateList(states, colors))
        button.setText(button.context.resources.getText(label))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        // A minimum of two lines keeps all call buttons the same height when their labels wrap
        // differently.
        button.setMinLines(2)
        return button
    }

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetChangeListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                var scale: Float
                var alpha: Float
                var translatedX: Float = callLayoutStart.toFloat()
                var translatedY: Float = 0f
                var translatedScale : Float
                var callRowTranslation: Float
                // The header is animated only while collapsingOffset + i is below
                // collapseThreshold. Above it, every view is put back to its resting state.
                if (collapsingOffset + i < collapseThreshold) {
                    // translation runs from 0 at collapsedMinOffset up to 1 at collapseThreshold.
                    // For example, with collapsingOffset 300, i -200, collapsedMinOffset 0 and
                    // collapseThreshold 200, it is (300 - 200 - 0) / 200 = 0.5.
                    val translation: Float = (collapsingOffset + i - collapsedMinOffset) /
                            (collapseThreshold - collapsedMinOffset)
                    // This interpolates linearly between startScale and endScale. Dividing by
                    // endScale makes the scale exactly 1 when translation reaches 1.
                    val setvalue: Float = startScale + (endScale - startScale) * translation
                    scale = setvalue / endScale

                    // This is the full vertical travel at the start of the range. It shrinks
                    // linearly to 0 as translation approaches 1.
                    val avatarTranslateY = avatarTravel * (1f - startScale / endScale)
                    val titleTranslateY = titleTravel * (1f - startScale / endScale)
                    translatedScale = avatarTranslateY - avatarTranslateY * translation
                    val translatedY1: Float = titleTranslateY - titleTranslateY * translation

                    // Only half of the title travel is applied on top of titleBaseY.
                    translatedY = titleBaseY + translatedY1 / 2
                    callRowTranslation = callRowStartY - callRowOffset

                    // The avatar, divider and status fade in step with translation: transparent at
                    // 0, opaque at 1.
                    alpha = translation
                    val remaining = 1f - translation
                    // The call row offset from callRowStartY - callRowOffset is scaled by
                    // remaining, so it drops to 0 when translation reaches 1.
                    callRowTranslation *= remaining
                    // In RTL the title moves right by half the avatar offset instead of left,
                    // mirroring the LTR layout.
                    if (isRtl) {
                        titleX = avatarBaseX + translatedScale / 2
                    } else {
                        titleX = avatarBaseX - translatedScale / 2
                    }
                    if (isRtl) {
                        // In RTL the call row starts on the opposite side of callLayoutStart and
                        // slides back to it as remaining drops to 0.
                        translatedX = callLayoutStart - (callRowEndX - callLayoutStart) * remaining
                    } else {
                        translatedX = callLayoutStart + (callRowEndX - callLayoutStart) * remaining
                    }
                } else {
                    // The title is reset only if it has already been positioned. The call row
                    // returns to callLayoutStart, because translatedX was initialised to it.
                    if (titleX != null) {
                        titleX = avatarBaseX
                    }
                    alpha = 1.0f
                    scale = 1.0f
                    callRowTranslation = 0f
                }

                if (titleX != null) {
                    titleView?.x = titleX as Float
                }

                titleView?.let {
                    val offsetTitle: Int
                    // With no subtitle, the title moves down by half the call row offset to fill
                    // the empty line. With a subtitle it keeps translatedY.
                    if (subtitleView?.text.isNullOrEmpty()) {
                        offsetTitle = callRowTranslation.toInt() / 2
                    } else {
                        offsetTitle = 0
                    }
                    it.y = translatedY + offsetTitle
                }

                avatarImage?.alpha = alpha
                dividerView?.alpha = alpha
                statusView?.alpha = alpha

                callButtonsLayout?.x = translatedX
                callButtonsLayout?.y = callRowTranslation + callRowBaseY

                titleView?.scaleX = scale
                titleView?.scaleY = scale
            }
        }
    }
}
