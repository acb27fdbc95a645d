/*
 * A centred TextView styled once in init: the unread label at the date text size, in the message
 * colour, over a translucent band. It has no per-message state to bind.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

/** Full-width bar above the first unread message of a chat; tapping it dismisses it. */
class UnreadInfoItem(context: Context) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        setText(R.string.unread_messages)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.conversation_date_text_size).toFloat())
        setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_trans_3))
        // Padding goes only above and below, so the band spans whatever width the parent gives.
        val padding = DensityUtils.dpToPx(6)
        setPadding(0, padding, 0, padding)
    }
}
