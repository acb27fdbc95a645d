package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.pcglobalco.bingotelapp.R

/**
 * Incoming text bubble of the holder-based rows, the counterpart of MessageRowTextOutgoingItem: the
 * sender's name above the text, at most the helper's text width wide. The adapter finds the
 * layout and the name by their ids.
 */
class MessageRowTextIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {
    init {
        // The adapter looks the bubble up by this id, so it must stay unique within a row.
        id = R.id.incoming_row_message_layout
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(8)
        // Vertical padding is half the horizontal: 8dp at the sides, 4dp above and below.
        setPadding(padding, padding / 2, padding, padding / 2)
        val contactName = TextView(context)
        contactName.id = R.id.incoming_row_contact_name
        contactName.setTypeface(null, Typeface.BOLD)
        // The dimension is already in pixels, so it is set as px; setting it as sp would scale it
        // a second time.
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size).toFloat())
        contactName.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        // The name is capped at the text width, so a long name wraps instead of widening the
        // bubble.
        contactName.maxWidth = conversationAdapterHelper.getMaxTextWidth()
        addView(contactName, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
