/*
 * Builds a vertical contact-options panel in code: a title, a tappable "create new contact" row
 * and a tappable block/unblock row, in that order. Each row is a horizontal LinearLayout holding
 * an icon and a label, with margins given in dp through DensityUtils. Tapping a row only forwards
 * to the optional delegate, so any action is up to whoever sets it. The block row's label depends
 * on isBlocked when the view is built.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundResource

/**
 * title and isBlocked are read only while init runs. Changing isBlocked later does not rewrite the
 * block row's label.
 */
class AlertScreen(context: Context, val title: String, var isBlocked: Boolean) : LinearLayout(context) {

    lateinit var tvTitle: TextView
    lateinit var layouCreateNewContact: LinearLayout
    lateinit var layoutAddToExisting: LinearLayout
    lateinit var blockContactLayout: LinearLayout
    lateinit var createNewContactImage: ImageView
    lateinit var createNewContactTextView: TextView
    lateinit var existingImage: ImageView
    lateinit var existingText: TextView
    lateinit var blockContactImage: ImageView
    lateinit var blockContactText: TextView
    /**
     * Click listeners read this field at tap time, not at build time, so it can be set after
     * construction. While it is null, taps on the rows do nothing.
     */
    var delegate: AlertScreenDelegate? = null

    /**
     * The calls below add children in order, so their order is the top-to-bottom order on screen.
     * Each row builder also expects its helpers to run after the row LinearLayout exists, because
     * they add into it.
     */
    init {
        orientation = VERTICAL
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = DensityUtils.dp(24)
        layoutParams.leftMargin = DensityUtils.dp(24)
        layoutParams.rightMargin = DensityUtils.dp(24)
        layoutParams.bottomMargin = DensityUtils.dp(12)
        // These params only take effect once this view is added to a parent whose LayoutParams
        // type matches.
        setLayoutParams(layoutParams)
        createTitle()
        createNewContactLayout()
        createBlockContactLayout()
    }

    fun createTitle() {
        tvTitle = TextView(context)
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.gravity = Gravity.NO_GRAVITY
        tvTitle.setTextSize(20f)
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // These margins add to the panel's own 24dp side margins. For example, the title text
        // starts 24 + 24 = 48dp from the parent's left edge.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.bottomMargin = DensityUtils.dp(16)
        layoutParams.topMargin = DensityUtils.dp(24)
        layoutParams.leftMargin = DensityUtils.dp(24)
        layoutParams.rightMargin = DensityUtils.dp(24)
        tvTitle.layoutParams = layoutParams
        addView(tvTitle)
    }

    fun createNewContactLayout() {
        layouCreateNewContact = LinearLayout(context)
        layouCreateNewContact.orientation = LinearLayout.HORIZONTAL
        // Fixed 54dp height. The icon and label are centered inside it through their own
        // CENTER_VERTICAL gravity.
        val linerlayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp(54))
        // The whole row is the touch target, so taps on the icon or the label both reach
        // onSelectionCleared.
        layouCreateNewContact.setOnClickListener {
            delegate?.onSelectionCleared()
        }
        linerlayoutParams.leftMargin = DensityUtils.dp(24)
        linerlayoutParams.rightMargin = DensityUtils.dp(24)
        layouCreateNewContact.layoutParams = linerlayoutParams
        createNewContactImageView()
        createNewContactText()
        addView(layouCreateNewContact)
    }


    fun createNewContactImageView() {
        createNewContactImage = ImageView(context)
        createNewContactImage.setImageResource(R.drawable.ic_action_create_new_contact)
        // WRAP_CONTENT lets the drawable's intrinsic size set the icon size.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        createNewContactImage.layoutParams = layoutParams
        layouCreateNewContact.addView(createNewContactImage)
    }

    fun createNewContactText() {
        createNewContactTextView = TextView(context)
        createNewContactTextView.text = context.getString(R.string.create_new_contact)
        createNewContactTextView.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.setTextSize(16f)
        createNewContactTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // In a horizontal row, a MATCH_PARENT width after a wrap-content icon fills the width left
        // over. The 16dp margins then separate the label from the icon and from the row's right
        // edge.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = DensityUtils.dp(16)
        layoutParams.rightMargin = DensityUtils.dp(16)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.layoutParams = layoutParams
        layouCreateNewContact.addView(createNewContactTextView)
    }

    fun createExistingLayout() {
        layoutAddToExisting = LinearLayout(context)
        layoutAddToExisting.orientation = LinearLayout.HORIZONTAL
        layoutAddToExisting.setOnClickListener {
            delegate?.openInviteContacts()
        }
        val linerlayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp(54))
        linerlayoutParams.leftMargin = DensityUtils.dp(24)
        linerlayoutParams.rightMargin = DensityUtils.dp(24)
        layoutAddToExisting.layoutParams = linerlayoutParams
        createExistingImageView()
        createExistingText()
        addView(layoutAddToExisting)
    }


    fun createExistingImageView() {
        existingImage = ImageView(context)
        existingImage.backgroundResource = R.drawable.ic_action_add_to_existing_
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        existingImage.layoutParams = layoutParams
        layoutAddToExisting.addView(existingImage)
    }

    fun createExistingText() {
        existingText = TextView(context)
        existingText.text = context.getString(R.string.add_to_existing_contact)
        existingText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        existingText.setTextSize(16f)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = DensityUtils.dp(16)
        layoutParams.rightMargin = DensityUtils.dp(16)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        existingText.layoutParams = layoutParams
        layoutAddToExisting.addView(existingText)
    }


    fun createBlockContactLayout() {
        blockContactLayout = LinearLayout(context)
        blockContactLayout.orientation = LinearLayout.HORIZONTAL
        // This runs openVideoCapture whether the label reads block or unblock. The delegate has to
        // check the state itself if it needs to.
        blockContactLayout.setOnClickListener {
            delegate?.openVideoCapture()
        }
        val linerlayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp(54))
        linerlayoutParams.leftMargin = DensityUtils.dp(24)
        linerlayoutParams.rightMargin = DensityUtils.dp(24)
        // Only the last row has a bottom margin. It adds to the panel's own 12dp bottom margin, so
        // the gap below the last row is 24dp.
        linerlayoutParams.bottomMargin = DensityUtils.dp(12)
        blockContactLayout.layoutParams = linerlayoutParams
        createBlockContactImageView()
        createBlockContactTtext()
        addView(blockContactLayout)
    }

    fun createBlockContactImageView() {
        blockContactImage = ImageView(context)
        // The drawable is set as the background, not as the image source. With WRAP_CONTENT, the
        // background's minimum size sets the view size.
        blockContactImage.backgroundResource = R.drawable.ic_action_block_contact_
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        blockContactImage.layoutParams = layoutParams
        blockContactLayout.addView(blockContactImage)
    }

    fun createBlockContactTtext() {
        blockContactText = TextView(context)
        // Picks the label once. For example, isBlocked = true shows the unblock_contact string.
        if (isBlocked) {
            blockContactText.text = context.getString(R.string.unblock_contact)
        } else {
            blockContactText.text = context.getString(R.string.block_contact)
        }
        blockContactText.setTextColor(ContextCompat.getColor(context, R.color.color_black))

        blockContactText.setTextSize(16f)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = DensityUtils.dp(16)
        layoutParams.rightMargin = DensityUtils.dp(16)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        blockContactText.layoutParams = layoutParams
        blockContactLayout.addView(blockContactText)
    }

    /**
     * These are callbacks that AlertScreen calls when a row is tapped. In the rows built in init,
     * the create-new-contact row calls onSelectionCleared and the block row calls
     * openVideoCapture.
     */
    interface AlertScreenDelegate {
        fun openInviteContacts()
        fun openVideoCapture()
        fun onSelectionCleared()
    }
}
