package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.enums.ListSortType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.TypingManager
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatMessageService
import com.zalrebex.zangi.core.util.MediaItem
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.listeners.ActionMenuListener
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.MessageEventListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.sms.groupchat.RoomSettingsFragment
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.ConversationBackgroundImageView
import com.zalrebex.zangi.utils.MessageFileHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.dip
import java.lang.ref.WeakReference

/**
 * The chat screen: the toolbar with the peer's name and status, the message list and the input
 * bar. It is the presenter's view, so messaging events of the open chat reach the list.
 */
class ChatFragment : BaseScreenFragment(), MessageEventListener, ConversationAdapter.ConversationCallbacks,
        ConversationBottomSheet.BottomSheetDelegate, ConversationToolBar.ToolBarDelegate, SearchCallback {

    /** Answer of a call or block dialog opened from a chat or contact screen. */
    interface Callback {
        fun callback(result: Boolean)
    }

    enum class MenuId {
        SEARCH_MENU_ID, CALL_MENU_ID, VIDEO_CALL_MENU_ID, INFO_MENU_ID
    }

    /** What the chat shows behind its messages. */
    enum class BackgroundType {
        NO_BG, DEF_BG, CUSTOM_BG
    }

    companion object {
        /** The newest messages shown when the chat opens (the search pages the same). */
        const val PAGE_SIZE = 50
        /**
         * Request code of the document picker; onActivityResult ignores any other.
         */
        private const val PICK_FILE = 9021
    }

    lateinit var recyclerView: RecyclerView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var toolBar: ConversationToolBar
    lateinit var bottomSheet: ConversationBottomSheet
    lateinit var adapter: ConversationAdapter
    /** Shown in place of the input bar when the user can no longer write to this group. */
    var _kickBottomLayout: TextView? = null
    private var scrollToBottomButton: TextView? = null
    private val presenter = ConversationPresenter()
    /** The message the list scrolls to when the chat opens (from a search result). */
    var scrollToMessageId: Long? = null
    private var editedMessage: ZangiMessage? = null
    /** Holds the emoji panel under the input bar while the smiley button has it open. */
    private var emojiContainer: FrameLayout? = null
    private var emojiPanel: EmojiPanelFragment? = null
    /** Holds the photo panel (GalleryFragment) under the input bar while the attachment menu's gallery button has it open. */
    private var galleryContainer: FrameLayout? = null
    /** The voice message recorded and shown on the bar's wave, sent by the mic's next tap. */
    private var recordedVoice: String? = null
    /** The chat wallpaper behind the message list. */
    private var background: ConversationBackgroundImageView? = null
    /** In-chat search, made by the first search: the menu's field gives the key, the bottom bar's arrows step. */
    private var searchHolder: ChatSearchHolder? = null

    val conversation: Conversation?
        get() = ConversationHolder.ActiveConversation.getConversation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val field = SearchView(requireContext())
        field.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return true
            }

            // Typing alone does not search; only a submit does.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        // The item id is MenuId's ordinal, so reordering that enum changes the ids. The field
        // shows only while the item is expanded.
        menu.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search)).setIcon(R.drawable.search_button).setActionView(field)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /** Searches this chat's texts for key: the bottom bar shows the newest hit's place, its arrows step to the others. */
    fun search(key: String) {
        // A new chat has no peer yet and nothing to search.
        val jid = conversation?.conversationJid ?: return
        // Made on the first search and kept, so later searches reuse it within this chat.
        val holder = searchHolder ?: ChatSearchHolder(requireContext(), jid, this).also { searchHolder = it }
        bottomSheet.getBottomSearchView().visibility = View.VISIBLE
        holder.onItemSelected(key, true, ListSortType.MESSAGE)
    }

    override fun onSearchResults(searchList: List<ZangiMessage>?) {}

    override fun onNoResults() {
        bottomSheet.showSearchResultInfoText(getString(R.string.no_results))
        bottomSheet.disableSearchArrowButtons()
    }

    override fun onResultCount(count: Int) {
        bottomSheet.enableSearchArrowButtons()
    }

    override fun onNavigate(id: Long, matchIndex: Int, size: Int) {
        // matchIndex counts from 0: the first of 7 hits shows "1/7".
        bottomSheet.showSearchResultInfoText("${matchIndex + 1}/$size")
        val position = adapter.findPositionById(id)
        // A hit outside the loaded messages (position -1) updates the counter but does not scroll.
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    override fun onSearchKey(currentSearchKey: String?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Registered before the views exist; onDestroyView unsets it only while it still points
        // here.
        ConversationHolder.ActiveConversation.setChatFragment(this)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // A clickable root takes the touches, so they do not reach the screen below.
        root.isClickable = true
        root.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.settings_page_bg_color))

        toolBar = ConversationToolBar(context, false)
        // The toolbar and the input bar hold this fragment weakly, so they do not keep it alive
        // after it is gone.
        toolBar.delegate = WeakReference(this)
        root.addView(toolBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val listFrame = FrameLayout(context)
        background = ConversationBackgroundImageView(context)
        listFrame.addView(background, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        recyclerView = RecyclerView(context)
        linearLayoutManager = LinearLayoutManager(context)
        // The list fills from the bottom, so a short chat sits just above the input.
        linearLayoutManager.stackFromEnd = true
        recyclerView.layoutManager = linearLayoutManager
        adapter = ConversationAdapter(context, requireActivity(), this, false)
        adapter.listener = this
        adapter.setActionMenuListener(object : ActionMenuListener {
            override fun showMenu(items: List<Int>, message: ZangiMessage) = showMessageMenu(items, message)
        })
        recyclerView.adapter = adapter
        listFrame.addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        scrollToBottomButton = TextView(context)
        scrollToBottomButton!!.visibility = View.GONE
        listFrame.addView(scrollToBottomButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        // Height 0 with weight 1: the list takes whatever the toolbar, input bar and open panels
        // leave.
        root.addView(listFrame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        bottomSheet = ConversationBottomSheet(context, false, false)
        bottomSheet.delegate = WeakReference(this)
        root.addView(bottomSheet)
        emojiContainer = FrameLayout(context)
        // A generated id lets the child fragment manager place the panel here.
        emojiContainer!!.id = View.generateViewId()
        emojiContainer!!.visibility = View.GONE
        // Both panels are 250 dp high and stay gone until opened.
        root.addView(emojiContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dip(250)))
        galleryContainer = FrameLayout(context)
        galleryContainer!!.id = View.generateViewId()
        galleryContainer!!.visibility = View.GONE
        root.addView(galleryContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dip(250)))
        _kickBottomLayout = TextView(context)
        _kickBottomLayout!!.visibility = View.GONE
        root.addView(_kickBottomLayout)

        presenter.setView(WeakReference(this))
        // The presenter becomes the media service's scanner; onDestroyView takes it back only
        // while it is still this presenter.
        getMediaService().setMediaScanner(presenter)
        showConversation()
        return root
    }

    /**
     * Fills the status and list from the active conversation, and marks it read. A new chat
     * (home's new-chat button) has no peer yet: the contact picker opens the picked contact's chat in its place.
     */
    private fun showConversation() {
        val conversation = conversation ?: return
        val jid = conversation.conversationJid ?: return pickRecipient(conversation)
        // A group shows its member count; a one-to-one chat asks for the peer's online status
        // instead.
        if (conversation.isGroup) {
            toolBar.setOnlineStatus(ConversationToolBar.StatusState.GROUP, conversation.getMembersCount().toString())
        } else {
            getMediaService().requestOnlineStatus(jid)
        }
        // A restored draft is no typing.
        conversation.incompleteText?.takeIf { it.isNotEmpty() }?.let { bottomSheet.unsendedText = it }
        // The newest PAGE_SIZE (50) messages from offset 0; a null answer shows an empty list.
        adapter.setMessages(presenter.getMessages(jid, PAGE_SIZE, 0, null) ?: ArrayList(), true)
        presenter.removeConversation(jid)
        getContactManager().deleteMessages(jid)
    }

    private fun pickRecipient(conversation: Conversation) {
        // Only a conversation marked new opens the picker; any other without a peer shows an empty
        // chat.
        if (conversation.isNew) getNavigator().startActivityWithBundle(ContactsTabFragment::class.java,
                Bundle().apply { putSerializable("FOR_WHICH_SCREEN", ContactsTabFragment.ContactsScreenType.SINGLE_CHAT) })
    }

    override fun onStart() {
        super.onStart()
        // Observed only between onStart and onStop; typing in other chats is ignored.
        Notifications.instance.addObserver(this, Notifications.NotificationId.SHOW_TYPING) {
            val typing = it as? TypingObject
            if (typing != null && typing.jid == conversation?.conversationJid) {
                toolBar.setOnlineStatus(ConversationToolBar.StatusState.TYPING, -1, typing)
            }
        }
    }

    /**
     * The title and the wallpaper are read again: the peer may have been saved as a contact, or the
     * wallpaper changed, from the chat's info screen.
     */
    override fun onResume() {
        super.onResume()
        val conversation = conversation ?: return
        if (conversation.conversationJid != null) toolBar.titleView?.text = MessageFileHelper.getConversationDisplayName(requireContext(), conversation) ?: ""
        // The stored conversation is preferred, since its wallpaper may have changed; the held one
        // is the fallback.
        background?.setBitmapByConversation(conversation.conversationJid?.let { getContactManager().getConversationByJid(it) } ?: conversation)
    }

    override fun onStop() {
        // Removes every observer this fragment added, before the stop.
        Notifications.instance.removeObserverFromAll(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // The unsent text becomes the draft that showConversation restores on the next open.
        presenter.saveIncompleteText(conversation, bottomSheet.messageInput?.text, null)
        // Reset only while they still point here, so a newer chat that has already taken them over
        // keeps them.
        if (getMediaService().getMediaScanner() === presenter) {
            getMediaService().setMediaScanner(null)
        }
        if (ConversationHolder.ActiveConversation.getChatFragmentRef()?.get() === this) {
            ConversationHolder.ActiveConversation.setChatFragment(null)
        }
        super.onDestroyView()
    }

    /** Closes the chat and returns to the screen below it. */
    fun closeConversation() {
        val activity = activity ?: return
        val manager = activity.supportFragmentManager
        // Cleared before the fragment goes, so the holder no longer names this chat.
        ConversationHolder.ActiveConversation.setChatFragment(null)
        ConversationHolder.ActiveConversation.clear()
        // A host that shows only the chat (EmptyActivity) closes with it.
        if (manager.fragments.size == 1) {
            activity.finish()
        } else {
            // Allowing state loss lets the chat close even after the host saved its state; the
            // removal is then missing from that saved state.
            manager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /** The gallery opens over the chat: the keyboard goes away first. */
    fun prepareForGallery() {
        hideKeyboard(bottomSheet.messageInput)
    }

    /** Deletes the message as its row menu does (asks "for me or everyone" for a recent own one). */
    fun deleteMessage(message: ZangiMessage, fromImageBrowser: Boolean) {
        adapter.onMessageDelete(message, fromImageBrowser)
    }

    /** Puts a sent text back into the input; the next send replaces it. */
    fun editMessage(message: ZangiMessage) {
        // Kept until the next send, which then sends an edit instead of a new message.
        editedMessage = message
        bottomSheet.setEditMode(true)
        bottomSheet.messageInput?.setText(message.msg)
    }

    fun setInputVisible(visible: Boolean) {
        bottomSheet.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSelectedCount(count: Int) {
        setInputVisible(count == 0)
        // With picks the title shows their count; with none, the name, or the jid when there is no
        // name.
        toolBar.titleView?.text = if (count > 0) count.toString() else conversation?.displayName ?: conversation?.conversationJid
    }

    fun setSelectionActive(active: Boolean) {
    }

    fun onVoiceStateChanged() {
    }

    // Input bar

    override fun onSendClicked() {
        val conversation = conversation ?: return
        val jid = conversation.conversationJid ?: return
        val input = bottomSheet.messageInput ?: return
        val text = input.text.toString().trim()
        // Blank or spaces-only input sends nothing and keeps any edit or quoted message.
        if (TextUtils.isEmpty(text)) {
            return
        }
        val edited = editedMessage
        if (edited != null) {
            // The edit is used up here: the next send is a new message again.
            editedMessage = null
            bottomSheet.setEditMode(false)
            sendEdit(edited, text)
        } else {
            val reply = ConversationHolder.ActiveConversation.replyMessage
            // The quoted message, if any, goes with the text; both it and its view are cleared
            // after.
            val message = presenter.createMessage(text, jid, "", conversation.isGroup, null, reply, conversation.isOutgoingSMS)
            if (message != null) {
                adapter.addMessage(message)
            }
            bottomSheet.deleteReplyView()
            ConversationHolder.ActiveConversation.replyMessage = null
        }
        // Sending ends the typing state shown to the peer, and the input is emptied.
        presenter.sendTypingStatus(false, jid, 0)
        input.setText("")
    }

    /**
     * The edit goes to the peers as an EDITE_MSG naming the edited message (rel); the stored
     * message takes the new text.
     */
    private fun sendEdit(edited: ZangiMessage, text: String) {
        val notice = ZangiMessage()
        notice.to = edited.chat
        notice.chat = edited.chat
        notice.from = edited.from
        notice.isIncoming = false
        notice.isGroup = edited.isGroup
        notice.setMsgTypeByInt(ZangiMessage.EDITE_MSG)
        notice.rel = edited.msgId
        notice.msg = text
        notice.time = System.currentTimeMillis()
        // The id is "msgId" plus the send time in milliseconds, e.g. time 1234 gives "msgId1234".
        notice.msgId = "msgId" + notice.time
        notice.convId = edited.convId
        // stored as the deletion notice is, so the server's receipt can drop it
        getMediaService().encryptMessage(notice, CryptType.DO_NOT_ENCRYPT)
        getMediaService().sendMessage(notice)
        // The local copy changes only after the notice is handed on, and is marked edited for its
        // row.
        edited.msg = text
        edited.isEdited = true
        getContactManager().updateMessage(edited)
        adapter.updateMessage(edited)
    }

    /** The actions of a tapped message, by their titles' string ids. */
    private fun showMessageMenu(items: List<Int>, message: ZangiMessage) {
        val context = context ?: return
        // The titles keep the order of items, so a tapped index maps back to its string id; an id
        // without a branch below does nothing.
        val titles = items.map { getString(it) }.toTypedArray<CharSequence>()
        val dialog = AlertDialogs.createBuilder(context).setItems(titles) { _, which ->
            when (items[which]) {
                R.string.reply -> replyTo(message)
                R.string.copy_title_message -> adapter.copyText(message.msg)
                R.string.msg_status_info -> adapter.onMessageInfoClick(message)
                R.string.delete -> deleteMessage(message, false)
                R.string.forward_title -> adapter.onMessageForward(message)
                R.string.edit -> editMessage(message)
            }
        }.create()
        dialog.show()
        AlertDialogs.setCurrentDialog(dialog)
    }

    /** Opens the emoji panel under the input bar: smileys go into the text, stickers and GIFs are sent. */
    fun showEmojiPanel() {
        val container = emojiContainer ?: return
        // The panel is made once; later calls only show its container again.
        if (emojiPanel == null) {
            val panel = EmojiPanelFragment()
            panel.listener = object : EmojiPanelFragment.EmojiPanelListener {
                override fun onStickerSelected(stickerCode: GiphyResult) {
                    val jid = conversation?.conversationJid ?: return
                    getMediaService().sendGifMessage(stickerCode, jid, conversation!!.isGroup, false, ConversationHolder.ActiveConversation.replyMessage)
                }

                override fun onTextSelected(stickerCode: String) = sendSticker(stickerCode)

                override fun onTextInserted(text: SpannableStringBuilder) {
                    val input = bottomSheet.messageInput ?: return
                    // With no cursor (-1) the text goes at the start; a selection is replaced,
                    // e.g. "b" in "abc" (1 to 2) becomes the smiley.
                    val start = Math.max(input.selectionStart, 0)
                    input.text.replace(start, Math.max(input.selectionEnd, start), text)
                }

                override fun onTabSelected(fragmentType: Int) {}

                override fun onItemsReset() {
                    // A key-down of delete goes to the input, which removes the character before
                    // the cursor as a backspace would.
                    bottomSheet.messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                }
            }
            // As in closeConversation, allowing state loss keeps this from throwing after the host
            // saved its state.
            childFragmentManager.beginTransaction().replace(container.id, panel).commitAllowingStateLoss()
            emojiPanel = panel
        }
        container.visibility = View.VISIBLE
    }

    /** A sticker is a message of its own (its code in the message info); it answers the quoted message, if any. */
    private fun sendSticker(code: String) {
        val conversation = conversation ?: return
        val jid = conversation.conversationJid ?: return
        val message = getMediaService().createReplyMessage(jid, code, conversation.isGroup, ConversationHolder.ActiveConversation.replyMessage)
        if (message != null) {
            adapter.addMessage(message)
        }
        bottomSheet.deleteReplyView()
        ConversationHolder.ActiveConversation.replyMessage = null
    }

    /** Quotes the message above the input; the next send answers it. */
    fun replyTo(message: ZangiMessage) {
        ConversationHolder.ActiveConversation.replyMessage = message
        bottomSheet.initReplyView(requireContext(), message, message.msg ?: "")
    }

    override fun onGifPanelShown() {}
    override fun onEmojiPressed() {}
    /** A contact card: the contact picker sends it to this chat (answering the quoted message, if any). */
    override fun onAttachmentClicked() {
        // The picker reads the chat and the quoted message from ConversationHolder, so both are
        // set before it opens.
        ConversationHolder.conversation = conversation
        ConversationHolder.message = ConversationHolder.ActiveConversation.replyMessage
        requestContactsPermission()
    }
    /**
     * The attachment menu's gallery button opens the photo panel under the input bar, or closes it: the picked photos
     * or videos go on to the edit screen (its edit button), which sends them to this chat; "more" opens the full gallery.
     */
    override fun onCameraClicked() {
        val container = galleryContainer ?: return
        // The gallery is added once; later taps only toggle its container.
        if (childFragmentManager.findFragmentById(container.id) == null) {
            val gallery = GalleryFragment()
            gallery.setListener(object : GalleryFragment.GalleryListener {
                override fun onSelectionChanged(items: List<MediaItem>) {}
                override fun onEditModeChanged(isInEditMode: Boolean) {}
            })
            childFragmentManager.beginTransaction().replace(container.id, gallery).commitAllowingStateLoss()
        }
        container.visibility = if (container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
    /** The take-photo button (the bottom sheet routes it here): the camera, whose photo goes to this chat. */
    override fun onMicReleased() {
        requestPhotoPermission()
    }
    override fun onEmotionsClicked() {
        showEmojiPanel()
    }

    /**
     * The smiley button turned back to the keyboard closes the emoji panel; the plus button opens
     * the attachment menu (camera, location, files, contacts, gallery) or closes it.
     */
    override fun onKeyboardClicked() {
        // A tap that closes the emoji panel while the button shows the smiley ends here; otherwise
        // the button becomes the smiley and the attachment menu opens or closes.
        val emojiShown = emojiContainer?.visibility == View.VISIBLE
        emojiContainer?.visibility = View.GONE
        if (emojiShown && bottomSheet.emotionsButton?.tag == ConversationBottomSheet.EmotionsButtonState.SMILEY) return
        bottomSheet.changeSmileyButtonState(ConversationBottomSheet.EmotionsButtonState.SMILEY)
        if (bottomSheet.getMenuBtnContainer().visibility == View.VISIBLE) {
            bottomSheet.hideMenuBtnContainer()
        } else {
            bottomSheet.showMenuBtnContainer()
        }
    }
    /** The files button: the device's document picker; the picked file is sent (onActivityResult). */
    override fun onAttachClicked() {
        startActivityForResult(android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(android.content.Intent.CATEGORY_OPENABLE), PICK_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Another request, a cancel or no uri is ignored.
        if (requestCode != PICK_FILE || resultCode != android.app.Activity.RESULT_OK || uri == null) return
        // the name the picker's provider gives, split at its last dot into name and extension
        var name = uri.lastPathSegment ?: ""
        // The provider's display name replaces the uri's last segment when the query gives a row.
        requireContext().contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0)
        }
        // E.g. "report.final.pdf" gives "report.final" and "pdf"; a name with no dot or only a
        // leading one (".profile") is kept whole with an empty extension.
        val dot = name.lastIndexOf('.')
        com.zalrebex.zangi.utils.MessageFileHelper.sendPickedFile(requireContext(), conversation, uri, if (dot > 0) name.substring(0, dot) else name,
                if (dot > 0) name.substring(dot + 1) else "", ConversationHolder.ActiveConversation.replyMessage)
    }
    override fun onAttachClicked2() {}
    /**
     * The mic button: a first tap records (the bar shows its record view and timer), the next stops and shows the
     * recording on the bar's wave, the next sends it as a voice message (its length and waveform with it).
     */
    override fun onAttachClick() {
        val voice = getSessionService()
        val recorded = recordedVoice
        // The order matters: a running recording stops first, a kept one is sent next, and only
        // with neither does a new one start.
        if (voice.recordState == VoiceMessageManager.VoiceState.RECORDING) {
            voice.stopRecording(null)
            recordedVoice = voice.recordPath
            bottomSheet.showMenuBottomView()
            // 50 waveform samples, the count the sent message also carries.
            bottomSheet.showVisualizerBottomView(voice.getWaveform(50), TimeFormatter.formatElapsedClock(voice.getDuration(voice.recordPath).toLong()))
        } else if (recorded != null) {
            sendVoice(recorded)
        } else if (voice.startRecording()) {
            bottomSheet.showRecordBottomView()
            // elapsedRealtime keeps counting across clock changes, so the timer shows the real
            // length.
            recordStart = android.os.SystemClock.elapsedRealtime()
            // The first tick runs at once; each posts the next a second later on the input bar.
            recordTimer.run()
        }
    }

    /** The record view's timer counts the recording's seconds while it runs. */
    private var recordStart = 0L
    private val recordTimer = object : Runnable {
        override fun run() {
            // Ends itself once recording stops, so no further update is posted.
            if (getSessionService().recordState != VoiceMessageManager.VoiceState.RECORDING) return
            bottomSheet.findViewById<TextView>(R.id.record_timer_text)?.text = TimeFormatter.formatElapsedClock(android.os.SystemClock.elapsedRealtime() - recordStart)
            bottomSheet.postDelayed(this, 1000)
        }
    }

    private fun sendVoice(path: String) {
        val conversation = conversation ?: return
        val jid = conversation.conversationJid ?: return
        val voice = getSessionService()
        // The preview closes before the file check, so a missing file still resets the bar but
        // sends nothing.
        stopVoicePreview()
        if (!java.io.File(path).exists()) return
        val message = ZangiMessage()
        message.to = jid
        message.chat = jid
        message.isIncoming = false
        message.isGroup = conversation.isGroup
        message.filePath = path
        message.time = System.currentTimeMillis()
        // The text carries the length in seconds.
        message.msg = MediaUtils.durationToSeconds(voice.getDuration(path).toLong()).toString()
        val waveform = voice.getWaveform(50)
        message.byteData = waveform
        // The waveform goes twice: as bytes and as JSON in the message info.
        message.msgInfo = com.google.gson.Gson().toJson(waveform)
        message.msgId = "msgId" + message.time
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE)
        getMediaService().sendFileMessage(message, ConversationHolder.ActiveConversation.replyMessage)
        adapter.addMessage(message)
        bottomSheet.deleteReplyView()
        ConversationHolder.ActiveConversation.replyMessage = null
    }

    /** The recording's preview closes: the input, smiley and menu buttons come back. */
    private fun stopVoicePreview() {
        recordedVoice = null
        getSessionService().stopAll()
        bottomSheet.hideVoicePlayView()
        bottomSheet.showMenuBottomView()
    }

    /** The bin beside the recording's wave: the recording is thrown away. */
    override fun onCameraClicked2() {
        // stopVoicePreview clears recordedVoice, so the path is kept here first; with nothing
        // recorded this does nothing.
        val recorded = recordedVoice ?: return
        stopVoicePreview()
        getSessionService().deleteFile(recorded)
    }
    /** The search bar's down arrow: the hit after. */
    override fun onCameraClicked3() {
        searchHolder?.onOpen()
    }
    /** The files menu's location: the location picker, which sends to this chat. */
    override fun onLocationClick() = requestLocationPermission()
    /** The search bar's up arrow: the hit before. */
    override fun onLocationClicked() {
        searchHolder?.onClose()
    }
    /** The files menu's music: the phone's music list, whose tapped song goes to this chat. */
    override fun onAudioClicked() {
        startActivity(android.content.Intent(requireContext(), com.zalrebex.zangi.screens.BaseFragmentActivity::class.java)
                .putExtra(com.zalrebex.zangi.screens.BaseFragmentActivity.FRAGMENT_NAME, com.zalrebex.zangi.screens.sms.gallery.AudioGalleryFragment::class.java))
    }
    override fun onWaveViewUpdated(waveView: AudioWaveView) {}
    /** The input bar saw typing: the peer is told. */
    override fun setSendEnabled(sendEnabled: Boolean) {
        presenter.sendTypingStatus(sendEnabled, conversation?.conversationJid, 0)
    }
    override fun getInputHeight(): Int = bottomSheet.height
    override fun getGifLayout(): GifLinearLayout = GifLinearLayout(requireContext())
    /** The play button beside the recording's wave plays it there. */
    override fun attachAudioWave(waveView: AudioWaveView) {
        val recorded = recordedVoice ?: return
        getSessionService().play(recorded, recorded, waveView)
    }
    override fun detachAudioWave(waveView: AudioWaveView) {}

    /** The title opens the group's settings (on the stored group, as its events left it) for a group chat, else the peer's info screen (its mute and wallpaper rows act on it). */
    override fun onTitleClick() {
        val conversation = conversation ?: return
        if (conversation.isGroup) {
            RoomManager.conversation = getContactManager().getConversationByJid(conversation.conversationJid!!) ?: conversation
            getNavigator().startActivity(RoomSettingsFragment::class.java)
            return
        }
        ContactManager.setFromConversation(true)
        // The info screen reads the contact and conversation from ContactManager's statics, so
        // they are set before it starts.
        ContactManager.setConversation(conversation)
        val contact = getContactManager().getContact(conversation.conversationJid)
        ContactManager.setContact(contact)
        // a number not in the contacts: the screen reads it as the recents hand it over
        if (contact == null) ContactManager.setRecentGroup(RecentChat().apply { key = conversation.conversationJid })
        AbstractZangiActivity.startContactInfoACtivity(requireContext(), false)
    }

    // Presenter events

    override fun onReady() {
        adapter.notifyDataSetChanged()
    }

    override fun onRegistrationEvent(args: ZangiRegistrationEventArgs) {}

    override fun onConversationUpdated(conversation: Conversation, value: String) {
        adapter.notifyDataSetChanged()
    }

    override fun onInstantMessage(message: InstantMessage) {
        // Events may come off the main thread and views change only on it; with no activity
        // (detached) the event is dropped.
        activity?.runOnUiThread {
            // Status 1 is online; any other shows the last activity.
            if (message.status == 1) {
                toolBar.setOnlineStatus(ConversationToolBar.StatusState.ONLINE, -1)
            } else {
                toolBar.setOnlineStatus(ConversationToolBar.StatusState.LAST_VISIT, message.lastActivity)
            }
        }
    }

    override fun onMessage(message: ZangiMessage) {
        activity?.runOnUiThread {
            adapter.addMessage(message)
            presenter.removeConversation(message.chat)
        }
    }

    override fun onMessageWithText(message: ZangiMessage, status: String) {
        activity?.runOnUiThread { adapter.updateMessage(message) }
    }

    override fun onStatusChanged(transferState: ChatMessageService.TransferState, progress: Int, error: String) {}

    override fun onText(callID: String) {
        activity?.runOnUiThread { adapter.notifyDataSetChanged() }
    }

    override fun onNotification(peerNumber: String, info: String, number: String) {}

    override fun onNotificationWithId(JID: String, displayName: String, number: String, readState: Int) {}

    /**
     * The list's copy takes the status at once, on the engine's thread, before the engine stores it:
     * a row bound meanwhile saves its copy (link info) and must not write back an older status.
     */
    override fun onMessageStatus(delivered: Boolean, message: ZangiMessage) {
        adapter.updateMessageStatus(message)
    }

    override fun onMessageDelivered(msg: ZangiMessage) {
        activity?.runOnUiThread { adapter.updateMessage(msg) }
    }

    override fun onMessageDeliveredWith(message: ZangiMessage, status: String) {
        adapter.updateMessageStatus(message)
    }

    override fun onError(error: String) {}

    override fun onRefresh() {
        activity?.runOnUiThread { adapter.notifyDataSetChanged() }
    }

    override fun onMessageRead(message: ZangiMessage) {
        activity?.runOnUiThread { adapter.updateMessage(message) }
    }

    override fun onMessageDeleted(message: ZangiMessage) {
        activity?.runOnUiThread { adapter.updateMessage(message) }
    }

    // List callbacks

    override fun setScrollListener(listener: View.OnClickListener) {
        scrollToBottomButton?.setOnClickListener(listener)
    }

    override fun setEmptyState(personalChat: Boolean) {}

    override fun onReplyClicked(replyId: Long) {
        val position = adapter.findPositionById(replyId)
        // A quoted message not in the loaded list (position -1) does not scroll.
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    override fun onDeleteRequested(isFileMsg: Boolean, message: ZangiMessage) {
        deleteMessage(message, false)
    }

    override fun onMessageBubbleClicked(msg: ZangiMessage) {}

    override fun onScrollToBottom() {
        // The last row is the newest message.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    override fun onUnreadCleared() {}

    override fun hideMenu() {}

    override fun getScrollToBottomButton(): TextView? = scrollToBottomButton

    override fun onMessageStatusClicked(msg: ZangiMessage) {}

    override fun onAvatarClicked(msg: ZangiMessage) {}

    override fun setInputEnabled(bol: Boolean?) {
        // A null counts as enabled.
        bottomSheet.isEnabled = bol ?: true
    }

    override fun refreshSelection() {}

    override fun onSelectionCleared() {
        setSelectedCount(0)
    }

    /** A chat with an input bar offers the full message menu (reply, edit). */
    override fun isSelecting(): Boolean = true

    override fun isPendingAction(): Boolean = false

    /**
     * True when the last row shows, and on an empty list, where both sides are -1.
     */
    override fun isAtBottom(): Boolean = linearLayoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1

    /** A photo or video not downloaded yet (auto-download off, failed or cancelled) downloads on a tap; a downloaded one opens full screen. */
    override fun onMediaClicked(view: View, message: ZangiMessage) {
        // An incoming message in state -5 or -6 downloads on a tap whatever its type; the type
        // checks apply only otherwise.
        if (message.isIncoming && (message.msgStatus == -5 || message.msgStatus == -6)) {
            Engine.getInstance().messagingService.requestDownload(message)
        } else if (message.msgType == ZangiMessage.MessageType.IMAGE || message.msgType == ZangiMessage.MessageType.VIDEO) {
            startActivity(android.content.Intent(activity, com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser::class.java)
                    .putExtra("message_jid", message.chat).putExtra("message_id", message.msgId))
        } else if (message.msgType == ZangiMessage.MessageType.LOCATION) {
            // msgInfo holds "latitude*longitude"; the map screen takes them as floats
            val latlng = message.msgInfo.split("*")
            // E.g. "40.18*44.51" gives 40.18f and 44.51f.
            startActivity(android.content.Intent(activity, ScreenMap::class.java).putExtra("latitude", latlng[0].toFloat()).putExtra("longitude", latlng[1].toFloat()))
        }
    }
}
