/*
 * Builds one email row in code: a fixed-height RelativeLayout holding a delete icon, a label, an
 * email field and a bottom divider. The init block creates the children in order, because outside
 * edit mode the label's position rule reads the delete icon's id, so the icon must exist first.
 * When isFromEdit is true, the icon is hidden and the label and field are disabled, giving a
 * read-only row.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class EmailsAdapterView(context: Context, private var isFromEdit: Boolean): RelativeLayout(context) {

    private var deleteButton: ImageView? = null
    private var tvEmailLabel: TextView? = null
    private var contactEmail: EditText? = null
    private var divider: View? = null

    init {
        id = R.id.email_adapter_main_layout
        // Height comes from a dimension resource and falls back to 0 if resources were null.
        layoutParams = RelativeLayout.LayoutParams(matchParent, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        createDeleteButton()
        createTvEmailLabel()
        createContactEmail()
        createDivider()
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.id = R.id.email_adapter_delete_button
        // A 24dp square, vertically centred at the row's start because it has no horizontal rule.
        deleteButton?.layoutParams = RelativeLayout.LayoutParams(DensityUtils.dpToPx(24), DensityUtils.dpToPx(24)).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        if (isFromEdit) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createTvEmailLabel() {
        tvEmailLabel = TextView(context)
        tvEmailLabel?.id = R.id.email_adapter_tv_label
        tvEmailLabel?.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // In edit mode the icon is gone and no rule ties the label to it, so the label sits at
            // the row's start.
            if (!isFromEdit) {
                // END_OF and setMarginStart are the layout-direction-aware forms from API 17;
                // older versions fall back to RIGHT_OF and a left margin.
                if (Build.VERSION.SDK_INT >= 17)
                    addRule(RelativeLayout.END_OF, deleteButton!!.id)
                else
                    addRule(RelativeLayout.RIGHT_OF, deleteButton!!.id)
                val marginStart = DensityUtils.dpToPx(6)
                if (Build.VERSION.SDK_INT >= 17)
                    (this as ViewGroup.MarginLayoutParams).setMarginStart(marginStart)
                else
                    leftMargin = marginStart
            }
        }
        // Default label until the adapter binds the item's own label.
        tvEmailLabel?.text = context.getString(R.string.title_home)
        // Capped at 120dp: with the 24dp icon and 6dp margin, the label ends by 150dp, where the
        // email field begins, so the two do not overlap.
        tvEmailLabel?.maxWidth = DensityUtils.dpToPx(120)
        tvEmailLabel?.singleLine = true
        if (isFromEdit){
            tvEmailLabel?.isClickable = false
            tvEmailLabel?.isEnabled = false
        }
        tvEmailLabel?.ellipsize = TextUtils.TruncateAt.END
        tvEmailLabel?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        tvEmailLabel?.textSize = 16F
        addView(tvEmailLabel)
    }

    private fun createContactEmail() {
        contactEmail = EditText(context)
        contactEmail?.id = R.id.email_adapter_contact_number
        contactEmail?.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // The field starts 150dp in, matching the widest label (24 + 6 + 120) rather than
            // following the label's actual width.
            val marginStart = DensityUtils.dpToPx(150)
            if (Build.VERSION.SDK_INT >= 17)
                (this as ViewGroup.MarginLayoutParams).setMarginStart(marginStart)
            else
                leftMargin = marginStart
        }
        contactEmail?.textColor = ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color)
        contactEmail?.textSize = 18F
        contactEmail?.hint = resources.getString(R.string.add_contact_email)
        contactEmail?.requestFocus()
        contactEmail?.ellipsize = TextUtils.TruncateAt.END
        if (isFromEdit){
            contactEmail?.isClickable = false
            contactEmail?.isEnabled = false
        }
        contactEmail?.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
        // The email-address variation of text input asks the keyboard for an email layout.
        contactEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        if (Build.VERSION.SDK_INT >= 17){
            contactEmail?.background = null
        }
        addView(contactEmail)
    }

    private fun createDivider() {
        divider = View(context)
        // A 1dp line pinned to the row bottom separates consecutive rows.
        divider?.layoutParams = RelativeLayout.LayoutParams(matchParent, DensityUtils.dpToPx(1)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        divider?.backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
        addView(divider)
    }
}
