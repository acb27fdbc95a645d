/*
 * Builds a vertical bubble whose six text children are created and appended in property order by
 * text(), so that order is their order on screen. configureView fills the text, links and date,
 * and picks the optional lines from the message's system info. updateItem then decides on the
 * sender's name and lets the helper set the row's alpha. Both run on each bind and set the invite
 * button, thank-you line and name visibility every time, so a reused bubble does not keep the
 * previous message's state.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R

/**
 * Bubble of a system message in a chat (view types 131 and 133): the sender's name, the text, and
 * for an invite the invite button, for a completed invite the thank-you line, then the time. The
 * adapter finds the children by their ids.
 */
class BuildViewSystemInvite(context: Context, private val messageHelper: MessageLayoutHelper) : LinearLayout(context) {
    /**
     * Property initializers run in declaration order before the init block, and each call adds its
     * view as the last child, so reordering these lines reorders the bubble.
     */
    private val contactName = text(R.id.system_contact_name, R.dimen.conversation_bubble_contact_name_text_size)
    private val messageText = text(R.id.system_incoming_message, R.dimen.incoming_outgoing_text_size)
    private val linkDescription = text(R.id.system_link_description, R.dimen.incoming_outgoing_text_size)
    private val inviteButton = text(R.id.system_invite_button, R.dimen.incoming_outgoing_text_size)
    private val thankText = text(R.id.system_thank_text_view, R.dimen.incoming_outgoing_text_size)
    private val messageDate = text(R.id.system_message_date, R.dimen.conversation_date_text_size)

    /**
     * Runs once all six children exist and only styles them; everything that depends on the
     * message is set later by configureView and updateItem.
     */
    init {
        id = R.id.system_message_container
        orientation = VERTICAL
        // Horizontal padding is this value and vertical padding half of it, in pixels after
        // conversion.
        val padding = DensityUtils.dpToPx(8)
        setPadding(padding, padding / 2, padding, padding / 2)
        contactName.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        inviteButton.setText(R.string.invite_btn)
        inviteButton.gravity = Gravity.CENTER
        inviteButton.setTextColor(ContextCompat.getColor(context, R.color.link_color))
        // Hidden here, and this class never shows it again.
        linkDescription.visibility = View.GONE
        messageDate.gravity = Gravity.END
        messageDate.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
    }

    /**
     * Creates one TextView with the given id and takes the text size in pixels from the dimension
     * resource. COMPLEX_UNIT_PX keeps that pixel value from being scaled again. The view gets the
     * default message colour and is appended as the last child; init overrides the colour where a
     * child needs another.
     */
    private fun text(viewId: Int, sizeRes: Int): TextView {
        val view = TextView(context)
        view.id = viewId
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(sizeRes).toFloat())
        view.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        return view
    }

    /** Text, links and the part that suits the system message's kind; incoming tells who sent it. */
    fun configureView(message: ZangiMessage, chatId: String?, position: Int, holder: ConversationAdapter.MessageHolder,
                      linkClickListener: LinkClickListener?, incoming: Boolean) {
        // A null body becomes empty text, so Linkify always has a string to scan.
        messageText.text = message.msg ?: ""
        // Only web URLs become links; the movement method set next routes taps to the listener
        // along with this row's cloud layout and position.
        Linkify.addLinks(messageText, Linkify.WEB_URLS)
        messageText.movementMethod = LinkMovementHelper.createMovementMethod(holder.cloudLayout, position, linkClickListener)
        // A null time is formatted as 0.
        messageDate.text = TimeFormatter.formatShortTime(message.time ?: 0L, context)
        val type = message.systemMessageInfo?.enumType
        // The button needs both the INVITE type and an incoming message; a null system info gives
        // a null type and hides it.
        inviteButton.visibility = if (type == SystemMessageInfo.SystemMessageType.INVITE && incoming) View.VISIBLE else View.GONE
        // The listener is replaced on every bind, so it always uses the current message's chat id
        // and sender.
        inviteButton.setOnClickListener {
            // Invites the sender's contact the way the app invites by SMS: the messaging app opens on that number.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (chatId ?: message.from)))
            // Starting an activity from a context that is not an Activity requires NEW_TASK, and
            // this view's context is not checked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        val bonus = message.systemMessageInfo?.bonus
        // Both the COMPLIED type and a non-null bonus are needed; a COMPLIED message without a
        // bonus leaves the line hidden.
        if (type == SystemMessageInfo.SystemMessageType.COMPLIED && bonus != null) {
            // The bonus fills the format argument of invite_result_text.
            thankText.text = context.getString(R.string.invite_result_text, bonus)
            thankText.visibility = View.VISIBLE
        } else {
            thankText.visibility = View.GONE
        }
    }

    /** The sender's name shows on the first message of a run in a group. */
    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.MessageHolder, position: Int, incoming: Boolean, firstInGroup: Boolean) {
        // All three conditions must hold; an outgoing message, a one-to-one chat or a later
        // message of a run hides the name.
        if (incoming && message.isGroup && firstInGroup) {
            messageHelper.bindContactName(contactName, message)
        } else {
            contactName.visibility = View.GONE
        }
        // Runs for every row, whether or not the name is shown.
        messageHelper.updateHolderAlpha(message, holder)
    }
}
