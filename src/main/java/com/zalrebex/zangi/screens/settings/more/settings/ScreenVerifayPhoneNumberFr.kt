/*
 * Builds, entirely in code, a vertical settings screen with an intro text, an email label and
 * value pair, a tappable verify-phone row and a closing note, each followed by a 1dp divider. Each
 * create method appends its view with addView, so the order of calls in init is the order on
 * screen. Taps on the verify row go to the optional delegate. Whether the row shows a count badge
 * is decided once, at construction, from a stored boolean preference. The helpers assign lateinit
 * fields that nested helpers then use, so they must run in the order init calls them.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import androidx.core.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ScreenVerifayPhoneNumberFr(context: Context) : LinearLayout(context) {

    lateinit var verifayPhoneNumberText: TextView

    lateinit var emailLayout: LinearLayout
    lateinit var tvEmail: TextView
    lateinit var tvEmailValue: TextView

    lateinit var verifayPhoneNumberLayout: RelativeLayout
    lateinit var tvVerifayPhoneNumaberTextView: TextView
    /**
     * Stays uninitialized when the stored preference is true, so reading it in that case throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvVerifyPhoneNumberIcon: TextView

    lateinit var tvText: TextView

    /**
     * Each createView call overwrites this, so after init it refers only to the last of the four
     * dividers.
     */
    lateinit var view:View

    /**
     * The host implements this to react when the verify-phone row is tapped.
     */
    interface VerifyPhoneNumberDelegate {
        fun onVerifyClick()
    }

    /**
     * While this is null, taps on the row do nothing, because the click listener uses a safe call.
     */
    var delegate: VerifyPhoneNumberDelegate? = null

    init {

        orientation = LinearLayout.VERTICAL;
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

        // Since each call appends a child, this sequence fixes the layout top to bottom: text,
        // divider, email block, divider, verify row, divider, note, divider.
        createVerifayPhoneNumberText()
        createView()
        createEmailLayout()
        createView()
        createVerifayPhoneNumberLayout()
        createView()
        createTvText()
        createView()
    }
    /**
     * Adds a full-width divider 1dp tall, inset 18dp on the left and right; dpToPx converts these
     * dp values for the screen density.
     */
    fun createView(){
        view = View(context);
        view.backgroundColor = ContextCompat.getColor(context,R.color.divider_color);
        val params = LinearLayout.LayoutParams(matchParent, DensityUtils.dpToPx(1));
        params.rightMargin = DensityUtils.dpToPx(18)
        params.leftMargin = DensityUtils.dpToPx(18)
        view.layoutParams = params
        addView(view)
    }

    fun createVerifayPhoneNumberText() {
        verifayPhoneNumberText = TextView(context)
        verifayPhoneNumberText.textColor = ContextCompat.getColor(context,R.color.verify_phone_text_color)
        verifayPhoneNumberText.text = context.getString(R.string.You_have_verified_your_account_with_the_following_email_address)
        verifayPhoneNumberText.textSize = 14f
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.rightMargin = DensityUtils.dpToPx(18)
        params.leftMargin = DensityUtils.dpToPx(18);
        params.topMargin = DensityUtils.dpToPx(24);
        params.bottomMargin = DensityUtils.dpToPx(24);
        verifayPhoneNumberText.layoutParams = params

        this.addView(verifayPhoneNumberText)
    }

    /**
     * emailLayout must be assigned before createTvEmail and createTvEmailValue run, because both
     * add their views to it. The finished group is added to this screen only after it is filled,
     * as one child with 18dp margins.
     */
    fun createEmailLayout() {
        emailLayout = LinearLayout(context)
        emailLayout.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.bottomMargin = DensityUtils.dpToPx(18)
        params.topMargin = DensityUtils.dpToPx(18)
        params.rightMargin = DensityUtils.dpToPx(18)
        params.leftMargin = DensityUtils.dpToPx(18)
        emailLayout.layoutParams = params
        createTvEmail()
        createTvEmailValue()
        this.addView(emailLayout)
    }

    fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail.text = "Email"
        tvEmail.textSize = 16F
        tvEmail.textColor = ContextCompat.getColor(context, R.color.verify_phone_text_color)
        tvEmail.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        emailLayout.addView(tvEmail)
    }

    fun createTvEmailValue() {
        tvEmailValue = TextView(context)
        tvEmailValue.textSize = 16F
        tvEmailValue.text = "example.user@mail.example"
        tvEmailValue.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        tvEmailValue.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        emailLayout.addView(tvEmailValue)
    }

    fun createVerifayPhoneNumberLayout() {
        verifayPhoneNumberLayout = RelativeLayout(context)
        // The whole row is clickable, not just its label. The listener reads delegate at tap time,
        // so a delegate set after construction still receives clicks.
        verifayPhoneNumberLayout.setOnClickListener { delegate?.onVerifyClick() }
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)

        params.bottomMargin = DensityUtils.dpToPx(18)
        params.topMargin = DensityUtils.dpToPx(18)
        params.rightMargin = DensityUtils.dpToPx(18)
        params.leftMargin = DensityUtils.dpToPx(18)
        verifayPhoneNumberLayout.layoutParams = params
        // The label is added before the optional badge. Both are vertically centered in the row,
        // and the badge is aligned to the right edge.
        createTvVerifayPhoneNumberTextView()
        // the badge is shown only while the stored flag is not set
        if (!Engine.getInstance().getStorageService().getBooleanPreference("verifyPhoneNumberIcon", false)) {
            createTvVerifyPhoneNumberIcon()
        }
        this.addView(verifayPhoneNumberLayout)
    }

    fun createTvVerifayPhoneNumberTextView() {
        tvVerifayPhoneNumaberTextView = TextView(context)
        tvVerifayPhoneNumaberTextView.textSize = 16F
        tvVerifayPhoneNumaberTextView.text = context.getString(R.string.verifay_phone_number)
        tvVerifayPhoneNumaberTextView.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.bottomMargin = DensityUtils.dpToPx(10);
        tvVerifayPhoneNumaberTextView.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifayPhoneNumaberTextView)
    }

    /**
     * Builds a small badge: white text centered over the verify_phone_bg drawable, sized to its
     * content.
     */
    fun createTvVerifyPhoneNumberIcon() {
        tvVerifyPhoneNumberIcon = TextView(context)
        tvVerifyPhoneNumberIcon.textSize = 15F
        tvVerifyPhoneNumberIcon.text = "1"
        tvVerifyPhoneNumberIcon.gravity = Gravity.CENTER;
        tvVerifyPhoneNumberIcon.textColor = ContextCompat.getColor(context, R.color.color_white)
        tvVerifyPhoneNumberIcon.backgroundResource = R.drawable.verify_phone_bg
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        tvVerifyPhoneNumberIcon.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifyPhoneNumberIcon)
    }

    /**
     * Closing note with 18dp margins on every side; init adds the final divider after it.
     */
    fun createTvText() {
        tvText = TextView(context)
        tvText.textSize = 14F
        tvText.text = context.getString(R.string.By_also_verifying_your_phone_number)
        tvText.textColor = ContextCompat.getColor(context, R.color.verify_phone_text_color)
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.rightMargin = DensityUtils.dpToPx(18)
        params.leftMargin = DensityUtils.dpToPx(18)
        params.bottomMargin = DensityUtils.dpToPx(18)
        params.topMargin = DensityUtils.dpToPx(18)
        tvText.layoutParams = params
        this.addView(tvText)
    }
}
