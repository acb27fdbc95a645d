package com.zalrebex.zangi.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.ListSortType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.zangi.ConversationItemDelegate;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.items.conversationAdapterItems.EventItem;
import com.zalrebex.zangi.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.zangi.items.conversationAdapterItems.MessageRowTextIncomingItem;
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem;
import com.zalrebex.zangi.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem;
import com.zalrebex.zangi.listeners.ActionMenuListener;
import com.zalrebex.zangi.listeners.LinkClickListener;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.MessageSelection;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.screens.settings.free.minutes.GetFreeMinutesFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.GroupMsgStatusFragment;
import com.zalrebex.zangi.screens.utils.ScreenUtils;
import com.zalrebex.zangi.utils.AlertDialogView;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.ImageRequest2;
import com.zalrebex.zangi.utils.LinkPreviewManager;
import com.zalrebex.zangi.utils.MessageLayoutHelper;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.ViewUtils;
import com.bumptech.glide.Glide;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Chat message list adapter
 */

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ConversationItemDelegate, MessageLayoutHelper.MessageActionListener {

    /**
     * Log tag passed to every AppLogger call in this adapter.
     */
    private final static String TAG = "h";

    /**
     * Host activity, used for clipboard copies, permission checks, posting link-preview results to
     * the UI thread, and finishing the screen when a deleted group conversation becomes empty.
     */
    private FragmentActivity activity;
    /**
     * Owning chat screen; its recyclerView and linearLayoutManager are read for scrolling and for
     * finding on-screen child views by list index. It stays null when the constructor gets null or
     * skippSetup, and the scroll and lookup paths check for that.
     */
    private ChatFragment conversationScreen;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared with every row view; it holds the spanned-text and width caches and is given the same
     * list object as messages, so setMessages has to re-point it whenever it swaps the list.
     */
    public MessageLayoutHelper messageHelper;

    private ListSortType chatType;
    private String chatId;
    /**
     * -1 means the preference has not been read yet; otherwise 1 or 0. isChatSoundEnabled fills it
     * on first use and keeps it for the adapter's lifetime.
     */
    private int chatSoundCache = -1;

    /**
     * Rows in display order, kept sorted by ZangiMessage.compareTo so that binarySearch and
     * insertSorted work, and may also hold separatorMessage. Most methods lock this list object,
     * while insertSorted, updateMessage and updateMessageStatus lock the adapter instead.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    /**
     * Incoming messages that addMessage placed more than one row below the last visible row,
     * sorted the same way as messages. Its size decides where the separator goes; it is emptied by
     * the scroll-to-bottom tap, when the anchor row binds, and by removeUnreadInfo.
     */
    private List<ZangiMessage> hiddenMessages = new ArrayList<>();
    /**
     * Created on the first call to getSelectionManager. Code that must not create it reads this
     * field for null first, as isSelectionMode, toggleSelection, setMessages and the bind-time
     * highlight do.
     */
    private MessageSelection selectionManager;

    /**
     * The hidden message whose row, once bound while the scroll-to-bottom button is visible and
     * the list is not at the bottom, hides that button and clears hiddenMessages.
     */
    private ZangiMessage unreadAnchor = null;
    /**
     * Serializes the background smile-text caching done by saveMessage and saveMessagesSync, which
     * run on a shared executor and may overlap.
     */
    private final Object updateLock = new Object();

    /**
     * True while separatorMessage sits in messages, so addMessage inserts it at most once;
     * removeUnreadInfo resets it.
     */
    private boolean unreadInserted = false;
    /**
     * Unread count for the next setMessages; it decides where the separator goes and is set to 0
     * once the separator is inserted.
     */
    private int unreadCount;

    /**
     * Receives menu entries as string-resource ids together with the message; when it is null,
     * built menus are dropped.
     */
    private ActionMenuListener actionMenuListener;

    /**
     * The one instance inserted every time, so removeUnreadInfo and deleteMessage find it again
     * through remove and indexOf on this same object.
     */
    private ZangiMessage separatorMessage = new ZangiMessage();
    /**
     * Host callbacks. Menu building, handleItemClick, handleMessageClick, confirmDelete and
     * several delegate methods call it without a null check, so it must be set before the list
     * takes user input.
     */
    public ConversationCallbacks listener;

    private ScreenUtils screenUtils;
    /**
     * Layout direction from the is_rtl resource, handed to each ConversationItemView and
     * IncomingMessagesContainer.
     */
    private boolean rtl;

    /**
     * Stored in a message's extra when a preview lookup finished without a title, so later binds
     * neither show text nor start a new lookup; showExtraText hides it.
     */
    private String noLinkMarker = "NONE";
    /**
     * Stored in the extra when a preview lookup failed; showExtraText hides it as well.
     */
    private String failedLinkMarker = "faild";

    /**
     * Highlight color for selected rows, resolved once in the constructor; unselected rows are set
     * back to Color.TRANSPARENT.
     */
    private int selectedBackgroundColor;

    /**
     * Given to the host through setScrollListener when an incoming message lands below the visible
     * rows. A tap drops the hidden list, smooth-scrolls to the end of the list and hides the
     * tapped view.
     */
    private View.OnClickListener scrollToBottomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Holds the list lock so the size used as the scroll target cannot change while the
            // hidden list is cleared.
            synchronized (messages) {
                hiddenMessages.clear();
                if (conversationScreen != null) {
                    conversationScreen.recyclerView.smoothScrollToPosition(messages.size());
                }
                v.setVisibility(8);
            }
        }
    };

    /**
     * Shared by every ConversationItemView and system invite row; the position it receives is an
     * index into messages.
     */
    private LinkClickListener linkClickListener = new LinkClickListener() {
        @Override
        public void onLinkClicked(View view, String link, int position) {
            // In selection mode a link tap only toggles the row's selection and never opens the
            // link.
            if (isSelectionMode()) {
                toggleSelection(position, view);
            } else if (link != null) {
                // A non-null link is opened or turned into a contact menu by onLinkOrPhoneClick.
                ZangiMessage message = messages.get(position);
                onLinkOrPhoneClick(link, message);
            } else {
                // Only this null-link path checks the index; a position past the end is logged and
                // the tap ignored.
                if (position > messages.size() - 1) {
                    AppLogger.logError(TAG, "Invalid index, size is " + messages.size() + " index is" + position);
                    return;
                }
                ZangiMessage message = messages.get(position);
                openMessageMenu(message.getMsg(), context, message);
            }
        }
    };

    /**
     * Hooks the adapter calls on its host for scrolling, the empty state, reply and delete
     * requests, hiding menus, selection refreshes and media or avatar taps. The host also reports
     * its own state back through isSelecting, isPendingAction and isAtBottom, which change how
     * taps and menus behave.
     */
    public interface ConversationCallbacks {
        void setScrollListener(View.OnClickListener listener);
        void setEmptyState(boolean personalChat);
        void onReplyClicked(long replyId);
        void onDeleteRequested(boolean isFileMsg, ZangiMessage message);
        void onMessageBubbleClicked(ZangiMessage msg);
        void onScrollToBottom();
        void onUnreadCleared();
        void hideMenu();
        TextView getScrollToBottomButton();
        void onMessageStatusClicked(ZangiMessage msg);
        void onAvatarClicked(ZangiMessage msg);
        void setInputEnabled(Boolean bol);
        void refreshSelection();
        void onSelectionCleared();
        boolean isSelecting();
        boolean isPendingAction();
        boolean isAtBottom();
        void onMediaClicked(View view, ZangiMessage message);
    }

    /**
     * With skippSetup true the constructor returns at once, leaving context, activity, inflater,
     * messageHelper and screenUtils null and the separator unconfigured, so only members that
     * touch none of these can be used. Otherwise it resolves the highlight color, wires
     * messageHelper to this adapter's list, screen and listener, and prepares the separator row.
     */
    public ConversationAdapter(Context context, FragmentActivity activity, ChatFragment conversationScreen, Boolean skippSetup) {
        if (skippSetup) {
            return;
        }
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;

        // getColor(int, Theme) exists from API 23; older versions fall back to the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 23 ){
            selectedBackgroundColor = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
        } else {
            selectedBackgroundColor = context.getResources().getColor(R.color.color_black_trans_3);
        }

        // A null screen leaves conversationScreen null; updateAndScroll, onVideoConvertState and
        // the scroll-to-bottom tap then return early or skip their scroll.
        if (conversationScreen != null) {
            this.conversationScreen = conversationScreen;
        }

        this.screenUtils = new ScreenUtils(context);
        this.messageHelper = new MessageLayoutHelper(this.context);
        // The helper gets this exact list object, so rows see inserts and removals made here
        // without a copy.
        this.messageHelper.setMessages(this.messages);
        this.messageHelper.setConversationScreen(this.conversationScreen);
        this.messageHelper.setListener(this);

        // Placeholder row that marks where unread messages start
        separatorMessage.setMsgTypeByInt(18);
        // The separator's time is fixed here; once it is in the list, insertSorted compares later
        // messages against this time like any other row.
        long time = System.currentTimeMillis();
        separatorMessage.setTime(time);
        separatorMessage.setMsgId("msgId" + time);

        rtl = this.context.getResources().getBoolean(R.bool.is_rtl);

    }

    /**
     * The row type is the message's strict type with false passed in; onCreateViewHolder maps
     * these values to row classes, so a new value falls into its default branch.
     */
    @Override
    public int getItemViewType(int position) {
        return getMessage(position).getMsgStrictType(false);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("AAAA","AAAA onCreateViewHolder");

        // Type 100 gets a ConversationItemView holder with no MessageHolder; 29 and 122 get an
        // EventItem; 126 the unread info row; 131 and 133 a system invite row; every other value
        // falls through to the incoming text row built around an IncomingRowHolder.
        switch (viewType) {

            case 100:

                final ConversationItemView v = new ConversationItemView(context, activity, rtl,messageHelper,this);

                // The row gets the adapter's MessageSelection, creating it now if it does not
                // exist yet.
                v.set_selectionManager(getSelectionManager());

                ViewHolder holder = new ViewHolder(v,null);

                // The click reads message and position from the view at click time, as set in
                // onBindViewHolder, because one holder is rebound to many positions over its life.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(v, holder, viewType);
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onItemLongClick(v);
                    }
                });

                // Link taps inside the row go to linkClickListener with the row's position.
                v.setLinkMovementMethodClickListener(linkClickListener);

                return holder;
            case 29:
            case 122:
                EventItem eventItem = new EventItem(context);
                return new EventHolder(eventItem);

            case 126:
                UnreadInfoItem unreadInfoItem = new UnreadInfoItem(context);
                // Tapping the unread info row removes the separator and resets all unread
                // bookkeeping through removeUnreadInfo.
                unreadInfoItem.setOnClickListener(this::dismissUnreadInfo);
                return new UnreadInfoHolder(unreadInfoItem);

            case 131:
            case 133:
                SystemInviteHolder systemHolder = new SystemInviteHolder();
                // The builder fills the holder's view references; the returned container becomes
                // the row's item view.
                View viewR = buildSystemInviteView(systemHolder);
                return new ViewHolder(viewR, systemHolder);

            default:
                IncomingRowHolder incomingHolder = new IncomingRowHolder();
                View view = buildIncomingTextView(incomingHolder);
                return new ViewHolder(view, incomingHolder);
        }
    }

    /**
     * Matches the View.OnClickListener signature; the tapped view itself is not used.
     */
    private void dismissUnreadInfo(View v) {
        removeUnreadInfo();
    }

    /**
     * Relies on onBindViewHolder having called setMessage and setPosition on the view; a message
     * that is still null is ignored by handleItemClick.
     */
    private void onItemClick(View view, ViewHolder holder, int viewType) {
        ConversationItemView itemView = (ConversationItemView) view;
        ZangiMessage message = itemView.getMessage();
        int position = itemView.getPosition();

        handleItemClick(message, holder, position, viewType);
    }

    /**
     * A long-press can only start a selection; see selectItem for when it returns true.
     */
    private boolean onItemLongClick(View view) {
        ConversationItemView itemView = (ConversationItemView) view;
        int position = itemView.getPosition();
        return selectItem(position, view);
    }

    /**
     * Binds in three stages: side effects on shared state (a display email for one-to-one chats,
     * hiding the scroll button at the unread anchor, regrouping group messages), then
     * type-specific binding, then click wiring and the selection highlight, applied to the
     * MessageHolder's cloud layout or to the item view itself.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ZangiMessage message = getMessage(position);


        // True when this message ends a run (last row, a following row of certain types, or a
        // change of direction or sender); it is passed on as the row's firstInGroup argument.
        boolean firstInGroup = shouldShowHeader(position, message);

        // For a one-to-one conversation with no display email yet, the first incoming message that
        // carries an email sets it and saves the conversation, so later binds skip this step.
        Conversation group = ConversationHolder.activeConversation.getConversation();
        if (group != null && !group.isGroup() && TextUtils.isEmpty(group.getDisplayEmail()) && message != null) {
            if (!TextUtils.isEmpty(message.getEmail()) && message.isIncoming()) {
                group.setDisplayEmail(message.getEmail());
                BaseScreenFragment.getContactManager().saveConversation(group);
            }
        }

        // When the unread anchor row is bound while the scroll-to-bottom button shows and the host
        // is not at the bottom, the button is hidden and the hidden list cleared.
        if (listener != null && listener.getScrollToBottomButton() != null && unreadAnchor != null &&
                message.getMsgId().equals(unreadAnchor.getMsgId()) && listener.getScrollToBottomButton().getVisibility() == View.VISIBLE && !listener.isAtBottom()) {
            listener.getScrollToBottomButton().setVisibility(View.GONE);
            hiddenMessages.clear();
        }

       // updateFirstInGroup walks the whole list each time a group message is bound, so its cost
       // grows with the list length.
       if (message.isGroup()) {
            updateFirstInGroup();
        }

        // Holders built around a MessageHolder use its cloud layout; the others use the item view itself
        boolean usesMessageHolder = true;
        // Set in every switch branch; true only for rows that react to taps and long-presses.
        boolean bindClicks;

        switch (holder.getItemViewType()) {

            case 100:

                // updateDateSection reads messages[position - 1] to compare days, so the list must
                // match the adapter positions at bind time.
                updateDateSection(message, (ConversationItemView) holder.itemView,position);
                ((ConversationItemView) holder.itemView).updateItem(message, firstInGroup, holder.getItemViewType(),position,getChatId());

                bindClicks = true;
                usesMessageHolder = false;
                break;

            case 29:
            case 122:

                // Event rows use the same previous-row day comparison as type 100 rows.
                updateEventDate(message, (EventItem) ((EventHolder) holder).itemView,position);
                ((EventItem) holder.itemView).updateItem(message);

                bindClicks = false;
                usesMessageHolder = false;
                break;
            // The unread info row has no data to bind and no click wiring here.
            case 126:

                bindClicks = false;
                usesMessageHolder = false;
                break;

            // Types 133 and 131 share the builder and differ only in the notOut flag passed along:
            // false here, true for 131.
            case 133:

                SystemInviteHolder systemInviteHolder  = (SystemInviteHolder) ((ViewHolder) holder).content;
                // The holder's jid field receives the message id.
                systemInviteHolder.setJid(message.getMsgId());

                // configureSystemInvite runs before updateSystemInvite, and the latter also sets
                // the date header through isNewDateGroup.
                configureSystemInvite(message, systemInviteHolder, position,false);
                updateSystemInvite(message, systemInviteHolder, position,false,firstInGroup);

                bindClicks = false;
                break;
            case 131:

                SystemInviteHolder incomingHolder = (SystemInviteHolder) ((ViewHolder) holder).content;
                incomingHolder.setJid(message.getMsgId());

                configureSystemInvite(message, incomingHolder, position,true);
                updateSystemInvite(message, incomingHolder, position,true,firstInGroup);

                bindClicks = false;
                break;
            default:
                bindClicks = true;
                break;
        }

        // Only system invite and default rows carry a MessageHolder. Their cloud-layout listeners
        // are replaced on each bind so they capture the message and position of the current bind;
        // system invite rows keep bindClicks false and get only the highlight.
        if (usesMessageHolder) {
            MessageHolder h = ((ViewHolder) holder).content;
            if (bindClicks && h.cloudLayout != null) {
                h.cloudLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMessageClick(message, h, position, holder, v);
                    }
                });
                h.cloudLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onMessageLongClick(position, h,v);
                    }
                });
            }
            if (h.cloudLayout != null) {
                // getSelectionManager is reached only after the field is known to be non-null, so
                // binding never creates the manager.
                if (selectionManager != null && getSelectionManager().getMessages().contains(message)) {
                    h.cloudLayout.setBackgroundColor(selectedBackgroundColor);
                } else {
                    h.cloudLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else {
            // Type 100 rows store their message and position on the view for onItemClick and
            // onItemLongClick.
            if (bindClicks) {
                ((ConversationItemView) holder.itemView).setMessage(message);
                ((ConversationItemView) holder.itemView).setPosition(position);
            }
            if (selectionManager != null && getSelectionManager().getMessages().contains(message)) {
                holder.itemView.setBackgroundColor(selectedBackgroundColor);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Passes the holder's view type on; the tapped view is not used.
     */
    private void onMessageClick(ZangiMessage message, MessageHolder h, int position, RecyclerView.ViewHolder holder, View v) {
        handleMessageClick(message, h, position, holder.getItemViewType());
    }

    /**
     * Long-press on the cloud layout selects through selectItem, highlighting the cloud layout
     * rather than the whole row.
     */
    private boolean onMessageLongClick(int position, MessageHolder h, View v) {
        return selectItem(position, h.cloudLayout);
    }

    /**
     * Includes the separator row whenever it is in messages.
     */
    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Incoming messages of type ordinal 5 go to the sticker path; others toggle selection in
     * selection mode, clear a pending host action when one exists, or else open the message menu.
     * listener must be set.
     */
    private void handleMessageClick(ZangiMessage message, MessageHolder holder, int position, int type) {
        if (message.getMsgTypeOrdinal() == 5 && message.isIncoming()) {
            handleIncomingFile(message, holder, position);
        } else {
            if (isSelectionMode()) {
                toggleSelection(position, holder.cloudLayout);
            } else if (listener.isPendingAction()) {
                listener.onSelectionCleared();
            } else {
                openMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    /**
     * Same decision as handleMessageClick for type 100 rows, highlighting the item view instead of
     * a cloud layout; a null message is ignored.
     */
    private void handleItemClick(ZangiMessage message, ViewHolder holder, int position, int type) {
        if (message == null) {
            return;
        }
        if (message.getMsgTypeOrdinal() == 5 && message.isIncoming()) {
            handleIncomingFileView(message, holder.itemView, position);
        } else {
            if (isSelectionMode()) {
                toggleSelection(position, holder.itemView);
            } else if (listener.isPendingAction()) {
                listener.onSelectionCleared();
            } else {
                openMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    public void setConversationId(long id) {
        messageHelper.setSelectedMessageId(id);
    }

    public void setActionMenuListener(ActionMenuListener listener) {
        actionMenuListener = listener;
    }

    /**
     * Reads the chat-sound preference on the first call, defaulting to true when unset, and keeps
     * the cached value, so later changes made while this adapter lives are not seen here.
     */
    private Boolean isChatSoundEnabled() {
        if (chatSoundCache == -1) {
            chatSoundCache = BaseScreenFragment.getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.CHAT_SOUND", true) ? 1 : 0;
        }
        return chatSoundCache == 1;
    }

    public Map<String, Spanned> getSpannedHtmlMap() {
        return messageHelper.getSpannedCache();
    }

    /**
     * Creates MessageSelection lazily with the group and personal flags of the active conversation
     * at that moment, both false when none is active; later conversation changes are not picked
     * up. Its listener hides the input while selecting and turns the selection-active state on
     * only for a single outgoing, delivered group message.
     */
    private MessageSelection getSelectionManager() {
        if (selectionManager == null) {
            Boolean isGroup = false, isPersonal = false;
            if (ConversationHolder.activeConversation.getConversation() != null) {
                isGroup = ConversationHolder.activeConversation.getConversation().isGroup();
                isPersonal = ConversationHolder.activeConversation.getConversation().isPersonal();
            }
            selectionManager = new MessageSelection(isGroup, isPersonal);
            selectionManager.setListener(new MessageSelection.SelectionListener() {
                @Override
                public void onSelectionEnabled(boolean inSelectionMode) {
                    ConversationHolder.activeConversation.setInputVisible(!inSelectionMode);
                }

                @Override
                public void onCountChanged(int count) {
                    ConversationHolder.activeConversation.setSelectedCount(count);
                    if (isSingleOutgoingSelection(selectionManager.getMessages(), selectionManager.isSelectable())){
                        ConversationHolder.activeConversation.setSelectionActive(true);
                    } else {
                        ConversationHolder.activeConversation.setSelectionActive(false);
                    }
                }
            });
        }
        return selectionManager;
    }



    /**
     * True only for exactly one selected message that is a group message, outgoing, with status 1
     * or more, and only when the manager reports the selection as selectable.
     */
    private boolean isSingleOutgoingSelection(List<ZangiMessage> messages, boolean selectable) {
        if (messages == null || messages.size() != 1) {
            return false;
        }
        if (messages.size() == 1 && !messages.get(0).isGroup()) {
            return false;
        }

        return selectable && !messages.get(0).isIncoming() && messages.get(0).getMsgStatus() >= 1;
    }

    /**
     * Type ordinal 0 counts as text; only such messages get copy in the selection-time menu, and
     * edit when outgoing.
     */
    private boolean isTextMessage(ZangiMessage message) {
        return message.getMsgTypeOrdinal() == 0;
    }

    /**
     * Status info applies only to outgoing messages in group chats whose status is 1 or more; a
     * null message gives false.
     */
    private boolean isStatusInfoAvailable(ZangiMessage message, boolean isGroup) {
        if (message == null) {
            return false;
        }
        return isGroup && !message.isIncoming() && message.getMsgStatus() >= 1;
    }

    /**
     * Any failure reaching the screen's kick layout, such as no screen reference or a screen of
     * another type, counts as not visible.
     */
    private boolean isKickBottomVisible() {
        try {
            return ((ChatFragment) ConversationHolder.activeConversation.getScreenRef().get()).get_kickBottomLayout().getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            return false;
        }
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatType(ListSortType chatType) {
        this.chatType = chatType;
    }

    /**
     * Sets the chat id and type together, then refreshes every row.
     */
    public void setChat(String chatId, ListSortType chatType) {
        this.chatId = chatId;
        setChatType(chatType);
        this.notifyDataSetChanged();
    }

    /**
     * With scroll true it jumps to the last row; otherwise it follows the new last row only if the
     * user was on the row just before it. Example: 30 rows with last visible index 28 scrolls to
     * 29, while last visible 20 stays put. With no screen it returns before even refreshing.
     */
    public void updateAndScroll(boolean scroll) {
        ChatFragment conversationScreen = this.conversationScreen;
        if (conversationScreen == null) {
            AppLogger.logWarning(TAG,"can not invalidate items, because user goes back, or list fragment got closed/destroyed !!!!!!!!!!!");
            return;
        }

        if (scroll) {
            conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
        } else if (conversationScreen.linearLayoutManager.findLastVisibleItemPosition() == getItemCount() - 2) {
            this.conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
        }

        notifyDataSetChanged();

    }

    /**
     * When MessageSelection.canDelete is true the user picks the kind of delete in a dialog;
     * otherwise every selected message is deleted locally at once and the selection is cleared
     * while the screen is still open.
     */
    public void deleteSelected() {
        if (getSelectionManager().canDelete()){
            confirmDelete(getSelectionManager().getMessages(), false);
        }else {
            for (ZangiMessage message : getSelectionManager().getMessages()) {
                deleteMessage(message);
            }
            if (!ConversationHolder.activeConversation.isScreenClosed()) {
                getSelectionManager().clearSelection();
            }
            listener.refreshSelection();
        }
    }

    /**
     * Hands the first selected message to the host's onDeleteRequested with true, then clears the
     * selection; an empty selection does nothing.
     */
    public void replySelected() {
        if (!getSelectionManager().getMessages().isEmpty()) {
            ZangiMessage message = getSelectionManager().getMessages().get(0);
            listener.onDeleteRequested(true, message);
            clearSelection();
        }
    }

    /**
     * Clears the selected messages first, then refreshes every row whose position was recorded,
     * and only then forgets the positions; clearing the positions before the loop would leave old
     * highlights on screen.
     */
    public void clearSelection() {
        getSelectionManager().clearSelection();
        if (!getSelectionManager().getPositions().isEmpty()) {
            for (int i = 0; i < getSelectionManager().getPositions().size(); i++) {
                int position = getSelectionManager().getPositions().get(i);
                notifyItemAt(position);
            }
        }
        getSelectionManager().clearPositions();
    }

    /**
     * Sorts the selection into list order and collects ids. Each file message needs storage
     * permission and a local file that exists; a denied permission ends the call with nothing
     * forwarded, and any absent file shows a dialog and clears the selection instead of forwarding
     * anything.
     */
    public void forwardSelected() {
        ArrayList<String> msgIdList;

        List<ZangiMessage> messages = getSelectionManager().getMessages();
        msgIdList = new ArrayList<>(messages.size());

        Collections.sort(messages);
        boolean notFoundFileOnDevice = false;
        for (ZangiMessage message : messages) {
            msgIdList.add(message.getMsgId());
            if (message.isFileMessage()) {
                
                // Request code 1007; setFirstLaunch stores the result later delivered to the
                // callback in AppConstants.isFirstLaunch.
                boolean permissionAllowed = PermissionHelper.checkPermission(activity, 1007, true, (list,flag)-> setFirstLaunch(list,flag));
                if (!permissionAllowed) {
                    AppConstants.isFirstLaunch = false;
                    return;
                } else {
                    AppConstants.isFirstLaunch = true;
                }

                String zangiFilePath = message.getFilePath();
                // Incoming messages of type ordinal 6 are looked up in ChatDataService.filesDir by
                // file name and file type joined with a dot, not by their stored path.
                if (message.getMsgType().ordinal() == 6 && message.isIncoming()) {
                    zangiFilePath = ChatDataService.filesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                }

                File file = new File(zangiFilePath);
                if (!file.exists()) {
                    notFoundFileOnDevice = true;
                }

            }
        }

        // A single absent file blocks the whole forward.
        if (notFoundFileOnDevice) {
            AlertDialogs.showMessageDialog(context,R.string.deleted_item_forward, true);
            getSelectionManager().clearSelection();
            notifyDataSetChanged();
        } else {
            forwardMessages(msgIdList);
        }

    }

    /**
     * Permission callback that records whether access was granted; the permission list is not
     * used.
     */
    private static void setFirstLaunch(ArrayList mPermissionList, boolean isPermitted) {
        AppConstants.isFirstLaunch = isPermitted;
    }

    /**
     * Joins the selected texts in list order with newlines and drops the final one, so two
     * messages hi and yo copy as two lines with no trailing newline; an empty selection copies an
     * empty string.
     */
    public void copySelectedText() {
        List<ZangiMessage> messages = getSelectionManager().getMessages();

        Collections.sort(messages);
        String totalText = "";
        for (ZangiMessage message : messages) {
            totalText = totalText + message.getMsg() + "\n";
        }

        totalText = totalText.endsWith("\n") ? totalText.substring(0, totalText.length() - 1) : totalText;

        CallHelper.copyToClipboard(activity, "conversation_text", totalText);

        getSelectionManager().clearSelection();
        notifyDataSetChanged();
    }

    /**
     * Needs at least one selected message and shows info for the first one.
     */
    public void showSelectedInfo() {
        ZangiMessage message = getSelectionManager().getMessages().get(0);
        openMessageInfo(message);
    }

    /**
     * Opens GroupMsgStatusFragment with the chat id and the message id in its bundle.
     */
    private void openMessageInfo(ZangiMessage message) {
        Bundle data = new Bundle();
        data.putString("com.pcglobalco.bingotelapp.c_jid", message.getChat());
        data.putString("com.pcglobalco.bingotelapp.msg_id", message.getMsgId());
        Engine.getInstance().getNavigator().startActivityWithBundle(GroupMsgStatusFragment.class, data);
    }

    /**
     * Returns the live list, not a copy, so callers see every later change and any change they
     * make reaches the rows.
     */
    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Locks the list for the read; an index out of range still throws.
     */
    public ZangiMessage getMessage(int index) {
        synchronized (messages) {
            return messages.get(index);
        }
    }

    /**
     * Linear scan by numeric id; when nothing matches it returns the last index, messages.size() -
     * 1, which is -1 for an empty list.
     */
    public int findPositionById(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id) {
                return i;
            }
        }
        return messages.size() - 1;
    }

    /**
     * Inserts one new message in sorted place, then handles what depends on where it landed:
     * tracking messages hidden below the view and the separator for incoming ones, the date flag,
     * the chat sound, and scrolling. A duplicate found by binarySearch is logged and dropped,
     * which relies on messages being sorted by compareTo.
     */
    public void addMessage(ZangiMessage message) {
        synchronized (messages) {
            if (messages != null && Collections.binarySearch(messages, message) >= 0) {
                AppLogger.logError(TAG, "addItem contains!!!!!!!");
                return;
            }

            // addLast = true: a message older than everything already loaded (one long on its way)
            // goes first, where the chat shows it when opened again.
            insertSorted(messages, message, true);
        }

        // Both stay 0 without a screen, so any incoming message landing at index 2 or later then
        // counts as hidden.
        int lastVisible = 0, firstVisible = 0;
        ChatFragment screen = conversationScreen;

        if (screen != null) {
            lastVisible = screen.linearLayoutManager.findLastVisibleItemPosition();
            firstVisible = this.conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
        }
        // A first visible position of 0 or -1 (top of the list or nothing laid out) tells the host
        // to scroll to the bottom while a conversation is active.
        if ((firstVisible == 0 || firstVisible == -1) && listener != null && ConversationHolder.activeConversation.getConversation() != null) {
            listener.onScrollToBottom();
        }
        // Index taken before any separator insertion below.
        int newIndex = messages.indexOf(message);

        // Counts as hidden when it lands more than one row past the last visible row: with last
        // visible 20, index 25 is hidden and index 21 is not.
        if (message.isIncoming() && !messages.isEmpty() && newIndex - lastVisible > 1) {
            if (listener != null) {
                listener.setScrollListener(scrollToBottomListener);
            }

            insertSorted(hiddenMessages, message, true);
            if (!unreadInserted) {
                synchronized (messages) {
                    // The separator goes just above the block of hidden messages: with 26 rows and
                    // 1 hidden it lands at index 25, before the new message.
                    messages.add(messages.size() - hiddenMessages.size(), separatorMessage);
                }
                unreadInserted = true;
            }
            // With the new index past the last visible row, the anchor becomes the newest entry in
            // hiddenMessages.
            if (newIndex >= lastVisible) {
                unreadAnchor = hiddenMessages.get(hiddenMessages.size() - 1);
            } else {
                unreadAnchor = hiddenMessages.get(0);
            }
        }
        // Smile-text caching runs on the shared executor and does not hold up the UI thread.
        saveMessageAsync(message);

        // The date flag is checked at the last position, where newest messages land; group-create
        // messages always show their date.
        if (isNewDateGroup(messages.size() - 1, formatDate(message))) {
            message.setShowDate(true);
        } else if (message.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }

        // Incoming messages play the message sound; outgoing voice and file messages start and
        // stop the outgoing sound back to back; nothing plays when chat sound is off.
        if (isChatSoundEnabled()) {
            if (message.isIncoming()) {
                Engine.getInstance().getServicesQ().playSmsSound();
            } else if (message.getMsgType() == ZangiMessage.MessageType.VOICE || message.getMsgType() == ZangiMessage.MessageType.FILE) {
                Engine.getInstance().getServicesQ().startOutgoingSound();
                Engine.getInstance().getServicesQ().stopOutgoingSound();
            }
        }


        // Outgoing messages always scroll to the end; incoming ones only when the user was already
        // on the last row.
        if (!message.isIncoming()) {
            updateAndScroll(true);
        } else {
            updateAndScroll(false);
        }

    }

    /**
     * Scans from the end for the last element not greater than msg and inserts after it, so equal
     * elements keep arrival order. Example: times 1, 3, 5 and msg 4 give 1, 3, 4, 5. A msg smaller
     * than every element goes to index 0 only when addLast is true; with addLast false it is not
     * added at all.
     */
    private void insertSorted(List<ZangiMessage> list, ZangiMessage msg, boolean addLast) {
        // Locks the adapter, not the list, so a caller already holding the list's lock holds both
        // while inserting.
        synchronized (this) {
            boolean added = false;
            if (!list.isEmpty()) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (msg.compareTo(list.get(i)) >= 0) {
                        list.add(i + 1, msg);
                        added = true;
                        break;
                    }
                }
            }else {
                list.add(msg);
                added = true;
            }
            if (!added && addLast) list.add(0, msg);
        }
    }

    /**
     * Read by the next setMessages, so it must be set before the messages are loaded.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Replaces or appends the list, reports the empty state or scroll-to-bottom to the host,
     * places the separator before the last unreadCount rows, preloads file info, clears any
     * selection and refreshes everything. A null list counts as empty.
     */
    public void setMessages(List<ZangiMessage> messages, boolean replace) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        synchronized (this.messages) {
            if (replace) {
                // Replacing adopts the caller's list object itself, and messageHelper is
                // re-pointed to it.
                this.messages = messages;
                messageHelper.setMessages(this.messages);
            } else {
                this.messages.addAll(messages);
            }
            if (listener != null) {
                if (this.messages.size() == 0 && ConversationHolder.activeConversation.getConversation() != null) {
                    listener.setEmptyState(ConversationHolder.activeConversation.getConversation().isPersonal());
                } else {
                    listener.onScrollToBottom();
                }
            }
            int count = this.messages.size();
            // Example: 10 rows and unreadCount 3 put the separator at index 7, above the last 3
            // rows; an unreadCount of 0, or of 10 or more, inserts nothing and leaves unreadCount
            // as it was.
            int pos = count - unreadCount;
            if (pos > 0 && pos < count) {
                this.messages.add(pos, separatorMessage);
                if (count >= unreadCount) {
                    unreadInserted = true;
                    unreadCount = 0;
                } else {
                    unreadInserted = true;
                    unreadCount = 0;
                }
            }
        }
        // The preload covers only the list passed in, not rows already present in append mode.
        preloadFileInfo(messages);
        // Reads the field first so that loading never creates the selection manager.
        if( selectionManager != null) {
            getSelectionManager().clearSelection();
        }
        notifyDataSetChanged();
    }

    /**
     * Info messages always give false. Otherwise true for the last row; when the next row's type
     * ordinal is 7 to 13 other than 10, or 24, or 35; when the next row changes between incoming
     * and outgoing; or when the sender differs. A run of rows from one sender gives false for all
     * but its last.
     */
    private boolean shouldShowHeader(int position, ZangiMessage message) {
        if (message.isInfoMessage()) return false;
        if ((position + 1) >= messages.size()) return true;
        ZangiMessage next = messages.get(position + 1);
        if (next.getMsgType().ordinal() >= 7 && next.getMsgType().ordinal() <= 13 && next.getMsgType().ordinal() != 10
                || next.getMsgType().ordinal() == 24
                || next.getMsgType().ordinal() == 35) {
            return true;
        }
        if (next.isIncoming() != message.isIncoming()) return true;
        return !message.getFrom().equals(next.getFrom());
    }

    /**
     * Adds an older page at the front; ignored when null, empty or with no active conversation.
     * Every date flag is recomputed because all rows shift and the former first row loses its
     * position-0 header, and only the inserted range is announced to RecyclerView.
     */
    public void prependMessages(List<ZangiMessage> messages) {
        if (messages == null || messages.size() == 0 || ConversationHolder.activeConversation.getConversation() == null) {
            return;
        }
        synchronized (this.messages) {
            this.messages.addAll(0, messages);
        }
        saveMessagesAsync(messages);

        preloadFileInfo(messages);
        updateDateHeaders(this.messages);
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Sets showDate for every row from its current position through isNewDateGroup.
     */
    private void updateDateHeaders(List<ZangiMessage> messages) {
        if (messages == null) return;
        for (int i = 0; i < messages.size(); i++) {
            if (isNewDateGroup(i, formatDate(messages.get(i)))) {
                messages.get(i).setShowDate(true);
            } else {
                messages.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Returns at once; the caching runs later on MainApplication's executor.
     */
    private void saveMessageAsync(final ZangiMessage message) {
        MainApplication.Companion.getExecutor().submit(() -> saveMessage(message));
    }

    private void saveMessage(ZangiMessage message) {
        synchronized (updateLock) {
            messageHelper.cacheSmileText(message);
        }
    }

    private void saveMessagesAsync(final List<ZangiMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        // Null or empty pages never reach the executor.
        MainApplication.Companion.getExecutor().submit(() -> saveMessagesNow(messages));
    }

    private void saveMessagesNow(List<ZangiMessage> messages) {
        saveMessagesSync(messages);
    }

    /**
     * Caches newest to oldest under updateLock, so it never overlaps a single-message save.
     */
    private void saveMessagesSync(List<ZangiMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        synchronized (updateLock) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                messageHelper.cacheSmileText(messages.get(i));
            }
        }
    }

    /**
     * Exposes messageHelper's width cache map itself, not a copy.
     */
    public Map<String, Float> getUploadProgress() {
        return messageHelper.getWidthCache();
    }

    /**
     * Calls getZangiFileInfo on messages of type ordinal 6 on the AsyncTask pool and discards the
     * result, so only its side effects matter. It locks the list it was given, which after a
     * prepend is the page and not the adapter's list.
     */
    private void preloadFileInfo(final List<ZangiMessage> messages) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (messages) {
                    for (ZangiMessage message : messages) {
                        if (message.getMsgType().ordinal() == 6) {
                            message.getZangiFileInfo();
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets the link views, then either starts a background link lookup for a message that has no
     * image url, no extra and no tail-photo info, or shows what an earlier lookup stored. Lookup
     * results come back through applyLinkInfo on the UI thread.
     */
    private void loadLinkInfo(ZangiMessage message, Spannable messageText, TextItem itemt, ConversationItemView item, int position) {
        if (message == null) return;
        // When the description view is present it is width-limited and both link views hidden
        // until a result is known.
        if (itemt.getMLinkDescription() != null) {

            itemt.getLinkDescription().setMaxWidth(messageHelper.getMaxTextWidth());
            itemt.getLinkThumbView().setVisibility(View.GONE);
            itemt.getLinkDescription().setVisibility(View.GONE);
        }

        // isTailPhoto in msgInfo also counts as already handled, so no lookup starts for it.
        boolean tailPhotoMsgStatus = message.getMsgInfo() != null && message.getMsgInfo().equals("isTailPhoto");

        if (message.getImageUrl() == null && message.getExtra() == null && !tailPhotoMsgStatus) {

            // LINK_PREVIEW defaults to true when the setting is absent.
            if (Engine.getInstance().getConfigurationService().getBoolean("LINK_PREVIEW", true)) {

                // The callback posts applyLinkInfo to the UI thread and is dropped when activity
                // is null; it returns Unit.INSTANCE as the Kotlin function type requires.
                LinkPreviewManager.INSTANCE.detectLinks(context, messageText.toString(), message.getMsgId(), false, imageRequest -> {
                    if (activity != null) {
                        activity.runOnUiThread(() -> applyLinkInfo(message,imageRequest, itemt,item,position));
                    }
                    return Unit.INSTANCE;
                });

            } else {
                if (itemt.getMLinkDescription() != null) {
                    itemt.getLinkThumbView().setVisibility(View.GONE);
                    itemt.getLinkDescription().setText("");
                    itemt.getLinkDescription().setVisibility(View.GONE);
                }
            }
        } else {
            // A stored image url is loaded as a local file into the thumbnail through Glide.
            if (message.getImageUrl() != null) {
                File file = new File(message.getImageUrl());
                Glide
                        .with(context)
                        .load(file)
                        .into(itemt.getLinkThumbView());
                itemt.getLinkThumbView().setVisibility(View.VISIBLE);

            } else if (itemt.getMLinkThumbView() != null) {
                itemt.getLinkThumbView().setVisibility(View.GONE);
            }
            // The stored extra becomes the description text unless it is one of the two markers.
            showExtraText(message, itemt);
        }


    }

    /**
     * Records a lookup result on the message and its ZangiMessageInfo and refreshes the row.
     * hasLink ends at 1 when the request is flagged, 0 when the request is null or unflagged, and
     * stays -1 on the in-progress early return. The extra stores the name, noLinkMarker or
     * failedLinkMarker, so a later bind shows the stored state instead of starting another lookup.
     */
    private void applyLinkInfo(ZangiMessage message, ImageRequest2 imageRequest, TextItem itemt, ConversationItemView item, int position) {
        ZangiMessageInfo mInfo = message.getZangiMessageInfo();
        // A message without an info record gets a new one with -1 in every tracked field, saved
        // before the result is applied.
        if (mInfo == null) {
            mInfo = new ZangiMessageInfo();
            mInfo.setHasSmile(-1);
            mInfo.setHasLink(-1);
            mInfo.setMsgId(message.getMsgId());
            mInfo.setlWidth(-1);
            mInfo.setWidth(-1);
            BaseScreenFragment.getContactManager().saveMessageInfoObject(mInfo);
            message.setZangiMessageInfo(mInfo);
            BaseScreenFragment.getContactManager().markMessageRead(message);
        } else {
            mInfo.setHasLink(-1);
        }

        if (imageRequest != null && imageRequest.getFlag()) {

            if (imageRequest.getName() != null && !TextUtils.isEmpty(imageRequest.getName())) {
                itemt.getLinkDescription().setVisibility(View.VISIBLE);
                message.setExtra(imageRequest.getName());
                itemt.getLinkDescription().setText(imageRequest.getName());
            } else {
                message.setExtra(noLinkMarker);
                if (itemt.getMLinkDescription() != null) {
                    itemt.getLinkThumbView().setVisibility(View.GONE);
                    itemt.getLinkDescription().setText("");
                    itemt.getLinkDescription().setVisibility(View.GONE);
                }
            }

            BaseScreenFragment.getContactManager().removeMessage(message);

            // With a bitmap, the aspect ratio is stored and the image url points at
            // ChatDataService.linkThumbDir plus the message id and .jpg.
            if (imageRequest.getBitmap() != null) {
                message.setAspectRatio(MediaFileUtils.getBitmapOrientation(imageRequest.getBitmap()));
                BaseScreenFragment.getContactManager().saveMessage(message);
                message.setImageUrl(ChatDataService.linkThumbDir + message.getMsgId() + ".jpg");
                Engine.getInstance().getStorageService().markMessageDeleted(message);

                // Outgoing messages scroll the list to the end once their preview image is known.
                if (!message.isIncoming()) {
                    if (conversationScreen != null) {
                        conversationScreen.recyclerView.smoothScrollToPosition(messages.size());
                    }
                }

            } else {
                // A request still in progress saves the info with hasLink at -1, refreshes the row
                // from storage and returns before click handlers are bound.
                if (imageRequest.isInProgress().get()) {
                    if (itemt.getMLinkThumbView() != null) {
                        itemt.getLinkThumbView().setVisibility(View.GONE);
                    }
                    Engine.getInstance().getStorageService().markMessageDeleted(message);
                    BaseScreenFragment.getContactManager().saveMessageInfoNoCheck(mInfo);
                    updateMessage(Engine.getInstance().getStorageService().getMessageById(message.getMsgId()));
                    return;
                }

                // With a label or without one the extra is marked as failed; only the no-label
                // case also empties and hides the description.
                if (imageRequest.getLabel() != null) {
                    message.setExtra(failedLinkMarker);
                    if (itemt.getMLinkThumbView() != null) {
                        itemt.getLinkThumbView().setVisibility(View.GONE);
                    }
                    Engine.getInstance().getStorageService().markMessageDeleted(message);
                } else {
                    if (itemt.getMLinkDescription() != null) {
                        itemt.getLinkThumbView().setVisibility(View.GONE);
                        itemt.getLinkDescription().setText("");
                        itemt.getLinkDescription().setVisibility(View.GONE);
                    }
                    message.setExtra(failedLinkMarker);
                    Engine.getInstance().getStorageService().updateMessageRead(message);
                }
            }
            mInfo.setHasLink(1);
            BaseScreenFragment.getContactManager().saveMessageInfoNoCheck(mInfo);
            // The row is refreshed from the stored copy, then the link views get click handlers
            // using the request's data as URL spans.
            updateMessage(Engine.getInstance().getStorageService().getMessageById(message.getMsgId()));

            bindLinkClicks(itemt, item, position, (URLSpan[]) imageRequest.getData());
        } else {

            if (itemt.getMLinkDescription() != null) {
                itemt.getLinkThumbView().setVisibility(View.GONE);
                itemt.getMLinkDescription().setVisibility(View.GONE);
            }
            mInfo.setHasLink(0);
            BaseScreenFragment.getContactManager().saveMessageInfoNoCheck(mInfo);
        }
    }

    /**
     * Shows the extra as the description unless it is null, empty or one of the two markers;
     * otherwise the description, when present, is hidden and emptied.
     */
    private void showExtraText(ZangiMessage message, TextItem itemt) {
        if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra()) && !message.getExtra().equals(noLinkMarker) && !message.getExtra().equals(failedLinkMarker)) {
            itemt.getLinkDescription().setVisibility(View.VISIBLE);
            itemt.getLinkDescription().setText(message.getExtra());
        } else {
            if (itemt.getMLinkDescription() != null) {
                itemt.getLinkDescription().setVisibility(View.GONE);
                itemt.getLinkDescription().setText("");
            }
        }
    }

    /**
     * Description and thumbnail share one tap handler and one long-press handler.
     */
    private void bindLinkClicks(TextItem itemt, ConversationItemView item, int position, URLSpan[] urlSpans) {
        View.OnClickListener onClickListener = v -> onLinkClick(item,position,urlSpans,v);
        View.OnLongClickListener onLongClickListener = v -> onLinkLongClick(position,item,v);

        if (itemt.getMLinkDescription() != null) {
            itemt.getMLinkDescription().setOnClickListener(onClickListener);
            itemt.getMLinkDescription().setOnLongClickListener(onLongClickListener);
        }

        if (itemt.getMLinkThumbView() != null) {
            itemt.getLinkThumbView().setOnClickListener(onClickListener);
            itemt.getLinkThumbView().setOnLongClickListener(onLongClickListener);
        }
    }

    /**
     * In selection mode a tap toggles selection; otherwise the first URL span opens with
     * FLAG_ACTIVITY_NEW_TASK, which starting an activity from a context that is not an activity
     * requires. No spans means nothing opens.
     */
    private void onLinkClick(ConversationItemView item, int position, URLSpan[] urlSpans, View v) {
        if (item.isInSelectedMode()) {
            toggleSelection(position, item);
        } else {
            if (urlSpans!= null && urlSpans.length > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpans[0].getURL()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Long-press on a link preview starts a selection with the whole row highlighted.
     */
    private boolean onLinkLongClick(int position, ConversationItemView item, View v) {
            return selectItem(position, item);
    }

    /**
     * Used by MessageHolder rows; unlike updateDateSection it goes through isNewDateGroup, which
     * compares formatted relative dates and never starts a group right after an UNREAD_INFO row.
     */
    private void updateDateHeader(ZangiMessage message, MessageHolder holder, int position) {
        if (isNewDateGroup(position, formatDate(message))) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }

        if (message.isShowDate()) {
            holder.dateText.setVisibility(View.VISIBLE);
            String str = formatDate(message);
            holder.dateText.setText(str);

        } else {
            holder.dateText.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 always shows the date; any later row shows it when its calendar day differs from
     * the previous row's, as told by isSameDay.
     */
    private void updateDateSection(ZangiMessage message, ConversationItemView item, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            long prev = messages.get(position - 1).getTime();
            long current = message.getTime();
            if (!isSameDay(current, prev)) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }

        if (message.isShowDate()) {
            item.getSectionNameByDate().setVisibility(View.VISIBLE);
            String str = formatDate(message);
            item.getSectionNameByDate().setText(str);
        } else {
            if (item.get_sectionNameByDate() != null) {
                item.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same day rule as updateDateSection, applied to event rows.
     */
    private void updateEventDate(ZangiMessage message, EventItem item, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            long prev = messages.get(position - 1).getTime();
            long current = message.getTime();
            if (!isSameDay(current, prev)) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }

        if (message.isShowDate()) {
            item.getSectionNameByDate().setVisibility(View.VISIBLE);
            String str = formatDate(message);
            item.getSectionNameByDate().setText(str);
        } else {
            if (item.get_sectionNameByDate() != null) {
                item.getSectionNameByDate().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the field first so asking never creates the manager; true only with at least one
     * selected message.
     */
    private boolean isSelectionMode() {
        return selectionManager != null && !getSelectionManager().getMessages().isEmpty();
    }

    /**
     * notOut is passed to the builder unchanged, along with the shared linkClickListener.
     */
    private void configureSystemInvite(ZangiMessage message, SystemInviteHolder messageHolder, int position,boolean notOut){
        ((BuildViewSystemInvite) messageHolder.messageContainer).configureView(message, getChatId(), position, messageHolder, linkClickListener,notOut);
    }

    /**
     * b is the firstInGroup value from onBindViewHolder; the date header is set after the builder
     * has updated the row.
     */
    private void updateSystemInvite(ZangiMessage message, SystemInviteHolder holder, int position, boolean notOut,boolean b) {
        ((BuildViewSystemInvite) holder.messageContainer).updateItem(message, holder, position, notOut,b);
        updateDateHeader(message, holder, position);
    }

    /**
     * Starts a selection only when nothing is selected yet: the message at position is added with
     * its position, its view highlighted, and true returned so the long-press is consumed. It
     * returns false while a selection is already running, for an out-of-range position, or when
     * the lookup throws.
     */
    private boolean selectItem(int position, View view) {
        if (getSelectionManager().getMessages().size() == 0 ) {
            if (position < getItemCount()) {
                ZangiMessage message = null;
                try {
                    message = getMessage(position);
                } catch (Exception e) {
                    AppLogger.logWarning(TAG,"Wrong position, error message = " + e.getMessage());
                }

                if (message != null) {
                    getSelectionManager().addMessage(message, position);
                    view.setBackgroundColor(selectedBackgroundColor);

                    return true;
                }

            } else {
                AppLogger.logWarning(TAG,"Wrong position, size is " + getItemCount() + " position is" + position);
            }

        }
        return false;
    }

    /**
     * While a selection is running, adds or removes the message at position and recolors the view;
     * an out-of-range position is ignored. With nothing selected it only clears the view's
     * highlight.
     */
    private void toggleSelection(int position, View view) {
        if (selectionManager == null) {
            return;
        }

        List<ZangiMessage> list = getSelectionManager().getMessages();
        if (list.size() > 0) {
            if (messages.size() > position) {
                ZangiMessage message = getMessage(position);
                if (list.contains(message)) {
                    getSelectionManager().removeMessage(message, position);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    getSelectionManager().addMessage(message, position);
                    view.setBackgroundColor(selectedBackgroundColor);
                }
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Builds an incoming container, finds its shared parts by id, places a BuildViewSystemInvite
     * inside the main card, and only then finds the invite's own views, since those ids belong to
     * the added content.
     */
    private View buildSystemInviteView(SystemInviteHolder holder) {

        IncomingMessagesContainer messgContainer = new IncomingMessagesContainer(context, rtl);
        BuildViewSystemInvite buildViewSystemInvite = new BuildViewSystemInvite(context, messageHelper);

        holder.dateText = (TextView) messgContainer.findViewById(R.id.incoming_messages_group_text);
        holder.cloudLayout = (RelativeLayout) messgContainer.findViewById(R.id.incoming_messages_cloud_layout);
        holder.contactAvatar = (AvatarImageView) messgContainer.findViewById(R.id.incoming_messages_contact_avatar);
        holder.cardRelative = (RelativeLayout) messgContainer.findViewById(R.id.incoming_messages_card_relative);
        holder.smallBubble = messgContainer.findViewById(R.id.incoming_messages_small_bubble);
        holder.mainCard = messgContainer.findViewById(R.id.incoming_messages_main_card);

        // The main card is a CardView from API 21 and a RelativeLayout before it, so the cast
        // follows the same version check.
        if (Build.VERSION.SDK_INT >= 21) {
            CardView cardView = (CardView) holder.mainCard;
            cardView.addView(buildViewSystemInvite);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) holder.mainCard;
            relativeLayout.addView(buildViewSystemInvite);
        }

        holder.messageContainer = messgContainer.findViewById(R.id.system_message_container);
        holder.systemContactName = (TextView) messgContainer.findViewById(R.id.system_contact_name);
        holder.systemMessageText = (TextView) messgContainer.findViewById(R.id.system_incoming_message);
        holder.systemLinkDescription = (TextView) messgContainer.findViewById(R.id.system_link_description);
        holder.systemInviteButton = (TextView) messgContainer.findViewById(R.id.system_invite_button);
        holder.systemThankText = (TextView) messgContainer.findViewById(R.id.system_thank_text_view);
        holder.messageDate = (TextView) messgContainer.findViewById(R.id.system_message_date);

        return messgContainer;
    }

    /**
     * Same layout as buildSystemInviteView with a MessageRowTextIncomingItem as the content; the
     * holder is also stored as the container's tag.
     */
    private View buildIncomingTextView(IncomingRowHolder holder) {
        IncomingMessagesContainer messgContainer = new IncomingMessagesContainer(context, rtl);
        MessageRowTextIncomingItem buildViewSystemInvite = new MessageRowTextIncomingItem(context, messageHelper);

        holder.dateText = (TextView) messgContainer.findViewById(R.id.incoming_messages_group_text);
        holder.cloudLayout = (RelativeLayout) messgContainer.findViewById(R.id.incoming_messages_cloud_layout);
        holder.contactAvatar = (AvatarImageView) messgContainer.findViewById(R.id.incoming_messages_contact_avatar);
        holder.cardRelative = (RelativeLayout) messgContainer.findViewById(R.id.incoming_messages_card_relative);
        holder.smallBubble = messgContainer.findViewById(R.id.incoming_messages_small_bubble);
        holder.mainCard = messgContainer.findViewById(R.id.incoming_messages_main_card);

        if (Build.VERSION.SDK_INT >= 21) {
            CardView cardView = (CardView) holder.mainCard;
            cardView.addView(buildViewSystemInvite);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) holder.mainCard;
            relativeLayout.addView(buildViewSystemInvite);
        }

        holder.messageContainer = messgContainer.findViewById(R.id.incoming_row_message_layout);
        holder.contactName = (TextView) messgContainer.findViewById(R.id.incoming_row_contact_name);
        messgContainer.setTag(holder);

        return messgContainer;
    }

    /**
     * Toggles selection in selection mode; otherwise parses sticker info from msgInfo, does
     * nothing when parsing gives null, and looks the sticker file up by its display name.
     */
    private void handleIncomingFile(ZangiMessage message, MessageHolder holder, int position) {

        if (isSelectionMode()) {
            toggleSelection(position, holder.cloudLayout);
        } else {

            StickerManager2.StickerFileInfo fileInfo = messageHelper.getStickerService().parseStickerFileName(message.getMsgInfo());
            if (fileInfo == null) {
                return;
            }
            File file = messageHelper.getStickerService().getStickerFile(fileInfo.getDisplayName(true), context);
            // Stickers whose parsed number is 2000 or more and whose file is missing open no menu;
            // a name that is not a number counts as below 2000.
            if (fileInfo.getName().matches("\\d{1,9}") && Integer.parseInt(fileInfo.getName()) >= 2000 && !file.exists()) {
            } else {

                openMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    /**
     * Same as handleIncomingFile, with the item view in place of the cloud layout.
     */
    private void handleIncomingFileView(ZangiMessage message, View view, int position) {
        if (isSelectionMode()) {
            toggleSelection(position, view);
        } else {
            StickerManager2.StickerFileInfo fileInfo = messageHelper.getStickerService().parseStickerFileName(message.getMsgInfo());
            if (fileInfo == null) return;
            File file = messageHelper.getStickerService().getStickerFile(fileInfo.getDisplayName(true), context);
            // As in handleIncomingFile, a sticker numbered 2000 or more whose file does not exist
            // opens nothing: 2005 without a file is skipped, while 150 always opens the menu. The
            // limit of 1 to 9 digits keeps parseInt below Integer.MAX_VALUE, so it cannot throw
            // here.
            if (fileInfo.getName().matches("\\d{1,9}") && Integer.parseInt(fileInfo.getName()) >= 2000 && !file.exists()) {
            } else {

                openMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    /**
     * Puts the whole message object into the intent, with the forward title as a string-resource
     * id.
     */
    private void forwardMessage(ZangiMessage message) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putExtra(AppConstants.forwardMessageObjectKey, message);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        context.startActivity(intent);
    }

    /**
     * Forwards by id only; ForwardMessageActivity receives them as a string list.
     */
    private void forwardMessages(ArrayList<String> messages) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, messages);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        context.startActivity(intent);
    }

    /**
     * Removes one message from the list and from storage and updates what depends on it: the date
     * header passes to the next row, the on-screen view is hidden, the row now at that index is
     * refreshed, an emptied conversation is deleted (closing the screen for groups), the separator
     * is removed when it sat at the last visible row, badges refresh and a CONVERSATION_CHANGED
     * notice is posted.
     */
    private void deleteMessage(ZangiMessage message) {
        message.isFileMessage();
        int index = messages.indexOf(message);
        synchronized (this.messages) {
            // If the removed row showed the date, the next row takes the header over so that day
            // keeps its label.
            if (messages.size() >= 2 && index < messages.size() - 1) {
                if (message.isShowDate()) {
                    messages.get(index + 1).setShowDate(true);
                }
            }
            Iterator<ZangiMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ZangiMessage item = iterator.next();
                // Matches by message id and removes only the first match.
                if (message.getMsgId().equals(item.getMsgId())) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }
        int firstPos = 0;
        View v = null;
        ChatFragment screen = conversationScreen;
        if (screen != null) {
            firstPos = screen.linearLayoutManager.findFirstVisibleItemPosition();
            // The child index is the list index minus the first visible position, since
            // RecyclerView children cover only the laid-out rows.
            v = conversationScreen.recyclerView.getChildAt(index - firstPos);
        }
        if (v != null) {
            v.setVisibility(View.GONE);
            if (conversationScreen != null) {
                conversationScreen.recyclerView.removeViewInLayout(v);
            }
        }
        // After removal the old index points at the following row, which is refreshed when it
        // exists.
        if (index < messages.size() && index > -1) {
            ZangiMessage m = messages.get(index);
            updateMessage(m);
        }

        Conversation group = Engine.getInstance().getStorageService().findConversation(message.getChat());
        BaseScreenFragment.getContactManager().deleteMessage(message.getMsgId());
        // A last message id of 0 after the delete is taken as the conversation having no messages
        // left.
        if (group != null && group.getLastMessageId() == 0) {
            Engine.getInstance().getStorageService().deleteConversation(group);
            if (group.isGroup()) {
                // Only group conversations finish the activity; an emptied one-to-one conversation
                // is deleted but the screen stays.
                activity.finish();
            }
        }

        if (conversationScreen != null) {
            int lastVisible = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            // The separator goes only when it sits exactly at the last visible position.
            if (messages.indexOf(separatorMessage) == lastVisible) {
                removeUnreadInfo();
            }
        }

        if(group != null) {
            BadgeManager.INSTANCE.refresh();
        }

        // The notice carries the chat id so listeners know which conversation changed.
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid",message.getChat());
        Notifications.instance.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED,intent);
    }

    /**
     * Hides any open menu first, then builds the new one 100 ms later through a Handler on the
     * calling thread's looper.
     */
    private void openMessageMenu(final String addr, final Context context, final ZangiMessage message) {
        if (listener != null) {
            listener.hideMenu();
        }
        new Handler().postDelayed(() -> openMessageMenuNow(addr, context, message), 100);
    }

    private void openMessageMenuNow(String addr, Context context, ZangiMessage message) {
        buildMessageMenu(addr, context, message);
    }

    /**
     * Lists menu entries as string-resource ids for actionMenuListener. When the host is not
     * selecting: copy, status info for eligible group messages, delete and forward. When it is
     * selecting: reply, copy for text only, status info, delete, edit for outgoing text while the
     * kick layout is hidden, and forward. System messages get only copy and delete in both cases.
     */
    private void buildMessageMenu(String addr, final Context context, final ZangiMessage message) {

        List<Integer> items = new ArrayList<>();
        if (message == null) {
            return;
        }

        if (!listener.isSelecting()) {
            if (ZangiMessage.MessageType.SYSTEM != message.getMsgType()) {
                items.add(R.string.copy_title_message);
                Boolean isGroup = false;
                if (isStatusInfoAvailable(message, ConversationHolder.activeConversation.getConversation() != null ? ConversationHolder.activeConversation.getConversation().isGroup() : isGroup)) {
                    items.add(R.string.msg_status_info);
                }
                items.add(R.string.delete);
                items.add(R.string.forward_title);
            } else {
                items.add(R.string.copy_title_message);
                items.add(R.string.delete);
            }

            CharSequence[] arrayChar = new CharSequence[items.size()];
            for (int i = 0; i < arrayChar.length; i++) {
                arrayChar[i] = context.getResources().getString(items.get(i));
            }

            if (actionMenuListener != null) {
                actionMenuListener.showMenu(items, message);
            }

        } else {
            if (ZangiMessage.MessageType.SYSTEM != message.getMsgType()) {
                boolean kickBottomVisibility = isKickBottomVisible();

                items.add(R.string.reply);

                if (isTextMessage(message)) {
                    items.add(R.string.copy_title_message);
                }

                Boolean isGroup = false;
                if (isStatusInfoAvailable(message, ConversationHolder.activeConversation.getConversation() != null ? ConversationHolder.activeConversation.getConversation().isGroup() : isGroup)) {
                    items.add(R.string.msg_status_info);
                }

                items.add(R.string.delete);
                // Edit needs an outgoing text message (type ordinal 0) and a hidden kick layout.
                if (!message.isIncoming() && !kickBottomVisibility && message.getMsgTypeOrdinal() == 0) {
                    items.add(R.string.edit);
                }

                items.add(R.string.forward_title);
            } else {
                items.add(R.string.copy_title_message);
                items.add(R.string.delete);
            }

            CharSequence[] arrayChar = new CharSequence[items.size()];
            for (int i = 0; i < arrayChar.length; i++) {
                arrayChar[i] = context.getResources().getString(items.get(i));
            }

            if (actionMenuListener != null) {
                actionMenuListener.showMenu(items, message);
            }
        }
    }

    private void loadContactMenu(ZangiMessage message) {
        loadContactMenu(message, message.getMsg());
    }

    /**
     * Hides the current menu, then builds the contact menu for number off the UI thread.
     */
    private void loadContactMenu(ZangiMessage message, String number) {
        if (listener != null) {
            listener.hideMenu();
        }
        loadContactMenuAsync(message, number);
    }

    private void loadContactMenuAsync(final ZangiMessage message) {
        loadContactMenuAsync(message, message.getMsg());
    }

    /**
     * Runs buildContactMenu on the AsyncTask pool; the finished menu is posted back through the
     * main handler.
     */
    private void loadContactMenuAsync(final ZangiMessage message, final String number) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> buildContactMenu(message, number));
    }

    private void buildContactMenu(ZangiMessage message) {
        buildContactMenu(message, message.getMsg());
    }

    /**
     * Classifies number as the user's own, an app contact, or neither, using the synced contact
     * or, when none matches, the configured username and PhoneUtils status, and lists entries to
     * match. Add contact appears only for incoming messages from numbers that are not contacts;
     * invite only for outgoing messages in the last case; video call, call out and call back
     * depend on AppConstants flags.
     */
    private void buildContactMenu(ZangiMessage message, String number) {

        boolean isYou = false;
        boolean isZangiContact = false;
        boolean contactExists = false;

        ZangiContact contact = ContactSyncService.getInstance().findContactByNumber(number);
        if (contact != null) {
            isYou = contact.isMe();
            isZangiContact = contact.isZangi();
            contactExists = true;
        } else {
            // Without a contact, own-number detection compares with the configured username; when
            // that setting is absent it is null and equals gives false.
            String myNumber = Engine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
            isYou = number.equals(myNumber);
            PhoneUtils.ZangiStatus status = PhoneUtils.getZangiStatus(number);
            isZangiContact = status == PhoneUtils.ZangiStatus.ZANGI;
        }
        List<Integer> items = new ArrayList<>();
        if (isYou) {
            items.add(R.string.message_from_message);
            items.add(R.string.copy_title_message);
            items.add(R.string.forward_title);
            items.add(R.string.delete);
        } else if (isZangiContact) {
            if (!contactExists && message.isIncoming()) {
                items.add(R.string.add_contact);
            }
            items.add(R.string.call_from_message);
            if(AppConstants.isProfileVisible){
                items.add(R.string.video_call);
            }
            items.add(R.string.message_from_message);
            if (AppConstants.isInviteEnabled) {
                items.add(R.string.call_out);
            }
            if (AppConstants.isBlockedContactsShown) {
                items.add(R.string.call_back_from_message);
            }
            items.add(R.string.copy_title_message);
            items.add(R.string.forward_title);
            items.add(R.string.delete);
        } else {
            if (!contactExists && message.isIncoming()) {
                items.add(R.string.add_contact);
            }
            if (!message.isIncoming()) {
                items.add(R.string.invite);
            }
            if (AppConstants.isInviteEnabled) {
                items.add(R.string.call_out);
            }
            if (AppConstants.isBlockedContactsShown) {
                items.add(R.string.call_back_from_message);
            }
            items.add(R.string.copy_title_message);
            items.add(R.string.forward_title);
            items.add(R.string.delete);
        }
        // The menu is shown on the main thread through the main handler.
        MainApplication.Companion.getMainHandler().post(() -> showActionMenu(items, message));
    }

    private void showActionMenu(List<Integer> integers, ZangiMessage message) {
        if (actionMenuListener != null) {
            actionMenuListener.showMenu(integers, message);
        }
    }

    /**
     * Opens the per-message status screen, the same one showSelectedInfo uses.
     */
    public void onMessageInfoClick(final ZangiMessage messageModel) {
        openMessageInfo(messageModel);
    }

    public void copyText(String text) {
        CallHelper.copyToClipboard(activity, "conversation_text", text);
    }

    /**
     * Asks through the delete dialog only for the user's own recent message outside a personal
     * chat; otherwise deletes at once, first telling an open image browser to drop the item. An
     * active conversation is required for the personal-chat check.
     */
    public void onMessageDelete(ZangiMessage item, boolean isImageBrowserOpen) {
        List<ZangiMessage> toDelete = new ArrayList<>();
        toDelete.add(item);
        String myNumber = PhoneUtils.getDisplayName();
        if (item.getFrom() != null && item.getFrom().equals(myNumber) && getSelectionManager().isRecent(item) && !ConversationHolder.activeConversation.getConversation().isPersonal()) {
            confirmDelete(toDelete, isImageBrowserOpen);
        } else {
            if (isImageBrowserOpen) {
                Intent intent = new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true);
                Notifications.instance.postNotification(Notifications.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, intent);
            }
            deleteMessage(item);
        }
    }

    /**
     * A tap on the bubble is forwarded to the host's onMessageBubbleClicked when a listener is
     * set.
     */
    public void onMessageTapped(ZangiMessage messageModel) {
        notifyMessageAction(messageModel);
    }

    /**
     * Clears the cached spanned HTML before the message object is put into the forward intent.
     */
    public void onMessageForward(ZangiMessage message) {
        message.setmSpannedHtml(null);
        forwardMessage(message);
    }

    /**
     * Relative date string for the message time, used both as the header text and as the grouping
     * key in isNewDateGroup.
     */
    private String formatDate(ZangiMessage message) {
        return TimeFormatter.formatRelativeDate(context,message.getTime());
    }

    /**
     * Position 0 always starts a group; a row right after an UNREAD_INFO row never does; otherwise
     * a group starts when the previous row's formatted date differs from newDate.
     */
    private boolean isNewDateGroup(int position, String newDate) {
        if (position == 0) {
            return true;
        }

        ZangiMessage previousGroup = messages.get(position - 1);
        if (previousGroup.getMsgType().equals(ZangiMessage.MessageType.UNREAD_INFO)) {
            return false;
        }

        return messages.size() > position - 1 && !formatDate(previousGroup).equals(newDate);
    }

    /**
     * Day key for isSameDay: two times on different calendar days in the default time zone give
     * different eight-digit strings. One instance is shared by all adapters.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private Boolean isSameDay(long currentTime, long prevTime) {
        String currentStr = dateFormat.format(currentTime);
        String prevStr = dateFormat.format(prevTime);
        return currentStr.equals(prevStr);
    }

    /**
     * Finds the message by id from the end and updates its on-screen video item: progress while
     * compressing, a failure view followed by deleting the message, or hiding progress once
     * compressed. Nothing happens when no screen is attached or the row is off screen, and
     * exceptions are only logged.
     */
    public void onVideoConvertState(String msgId, ChatMessageService.TransferState state, int progress) {
        synchronized (messages) {
            if (conversationScreen == null) {
                return;
            }
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(msgId)) {
                    ZangiMessage message = getMessage(i);
                    AppLogger.logInfo(TAG, "VIDEO CONVERT   msgId = " + msgId + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));
                    int firstPos = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();

                    // Child index is the list index minus the first visible position; null when
                    // the row is not laid out.
                    View v = conversationScreen.recyclerView.getChildAt(i - firstPos);
                    try {
                        if (v != null) {

                            VideoItem videoItem = ((ConversationItemView) v).getVideoItem();

                            if (videoItem != null) {
                                switch (state) {
                                    case COMPRESSING:
                                        VideoItem.Companion.updateCompressProgress(message,progress,videoItem);
                                        videoItem.getInfoMediaText().setText(R.string.video_message_compression_status);
                                        break;
                                    case COMPRESS_FAILED:

                                        VideoItem.Companion.showCompressFailed(message,videoItem);

                                        ZangiMessage msg = messages.get(i);
                                        deleteMessage(msg);
                                        break;
                                    case COMPRESSED:

                                        videoItem.hideMediaProgress(message,videoItem);

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logInfo(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Swaps the message with oldMsgId for the given one and returns its index, or -1 when message
     * is null or no id matches. A full refresh happens only when the row is on screen and the old
     * message was not an outgoing thumbnail image or video; the selection's copy is swapped too.
     */
    public int replaceMessage(String oldMsgId, ZangiMessage message) {
        if (message == null) {
            return -1;
        }

        synchronized (messages) {
            AppLogger.logInfo(TAG, "!!!!!Replace message which=" + oldMsgId +" with " + message.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(oldMsgId)) {

                    boolean isIncoming = messages.get(i).isIncoming();
                    // Example: an outgoing THUMB_IMAGE skips the refresh, while an incoming
                    // THUMB_IMAGE or any other outgoing type refreshes.
                    boolean needToRefresh = (!messages.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE)
                        && !messages.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_VIDEO)) || isIncoming;

                    messages.set(i, message);

                    try {
                        int pos = 0;
                        View v = null;
                        if (conversationScreen != null) {
                            pos = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                            v = conversationScreen.recyclerView.getChildAt(i - pos);
                        }

                        if (v == null || !needToRefresh) {
                        } else {
                            notifyDataSetChanged();
                        }

                        if(!getSelectionManager().isEmpty2()) {
                            for(int j= getSelectionManager().getMessages().size() - 1; j >= 0; j--) {
                                ZangiMessage selectedMessage = getSelectionManager().getMessages().get(j);
                                if (selectedMessage.getMsgId().equals(message.getMsgId())) {
                                    getSelectionManager().getMessages().set(j,message);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while refreshing or updating the selection falls back to a
                        // full refresh; the index is still returned.
                        notifyDataSetChanged();
                    }
                    return i;
                }
            }

        }

        return -1;
    }

    /**
     * Replaces the stored instance that has the same msgId, keeping the old instance's showDate
     * and firstInGroup flags, notifies that row and returns its index, or -1. In the selection it
     * drops the message when it became DELETED_MSG, passing position -1, or swaps the new instance
     * in. Exceptions from notifying or from the selection are swallowed.
     */
    public int updateMessage(ZangiMessage message) {
        if (message == null || messages == null) {
            return -1;
        }

        synchronized (this) {

            AppLogger.logInfo(TAG, "!!!!!Update message msg.getMsgId=" + message.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(message.getMsgId())) {
                    message.setShowDate(messages.get(i).isShowDate());
                    message.setFirstInGroup(messages.get(i).isFirstInGroup());
                    messages.set(i, message);

                    try {
                        notifyItemChanged(i);
                        if (!getSelectionManager().isEmpty2()) {
                            for (int j = getSelectionManager().getMessages().size() - 1; j >= 0; j--) {
                                ZangiMessage selectedMessage = getSelectionManager().getMessages().get(j);
                                if (selectedMessage.getMsgId().equals(message.getMsgId())) {
                                    if (message.getMsgType() == ZangiMessage.MessageType.DELETED_MSG) {
                                        if(getSelectionManager().getMessages().contains(selectedMessage)) {
                                            getSelectionManager().removeMessage(selectedMessage, -1);
                                        }
                                    } else {
                                        getSelectionManager().getMessages().set(j, message);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    return i;
                }

            }
        }

        return -1;
    }

    /**
     * Copies status and seen onto the existing instance instead of replacing it, then posts the
     * row refresh to the main handler so notifyItemChanged runs on the main thread whichever
     * thread calls this; only the newest match is updated.
     */
    public void updateMessageStatus(final ZangiMessage message) {
        if (message == null || messages == null) {
            return;
        }

        synchronized (this) {
            // Same list object, not a copy, so the changes reach the rows directly.
            List<ZangiMessage> messagesCopy = messages;

            for (int i = messagesCopy.size() - 1; i >= 0; i--) {
                if (messagesCopy.get(i).getMsgId().equals(message.getMsgId())) {

                    messagesCopy.get(i).setStatus(message.getMsgStatus());
                    messagesCopy.get(i).setSeen(message.isSeen());

                    final int position = i;

                    MainApplication.Companion.getMainHandler().post(() -> {
                        refreshItemAt(position);
                    });

                    break;
                }
            }
        }
    }

    private void refreshItemAt(int position) {
        notifyItemAt(position);
    }

    /**
     * Re-notifies every voice or file row that is currently on screen; any failure falls back to a
     * full refresh.
     */
    public void refreshVoiceMessages() {
        synchronized (messages) {
            AppLogger.logInfo(TAG, "!!!!!Update all voiceMessages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgType().equals(ZangiMessage.MessageType.VOICE) || messages.get(i).getMsgType().equals(ZangiMessage.MessageType.FILE)) {
                    try {
                        int pos = 0;
                        View v = null;
                        if (conversationScreen != null) {
                            pos = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                            v = conversationScreen.recyclerView.getChildAt(i - pos);
                        }
                        shouldShowHeader(i, messages.get(i));
                        if (v != null) {
                            notifyItemChanged(i);
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets firstInGroup on every row in one pass. In group chats a new incoming run starts at each
     * sender change or after own messages; in other chats a run starts at each switch between
     * incoming and outgoing. Info messages reset the run. Example in a group: A, A, own, A gives
     * true, false, true, true. It stops at a null row or with no active conversation, leaving
     * later rows as they were.
     */
    private void updateFirstInGroup() {
        synchronized (messages) {
            boolean isLastFromMe = false;
            boolean isLastSet = false;

            String lastSender = null;
            for (int i = 0; i < messages.size(); i++) {
                ZangiMessage message = messages.get(i);

                if (message == null) {
                    return;
                }
                if (ConversationHolder.activeConversation.getConversation() == null) {
                    return;
                }

                if (!message.isInfoMessage()) {
                    if (ConversationHolder.activeConversation.getConversation().isGroup()) {
                        if (message.isIncoming()) {
                            String sender = message.getFrom();
                            if (sender.equals(lastSender) && isLastSet && !isLastFromMe) {
                                message.setFirstInGroup(false);
                            } else {
                                isLastSet = true;
                                isLastFromMe = false;
                                lastSender = sender;
                                message.setFirstInGroup(true);
                            }
                        } else {
                            if (!isLastSet || !isLastFromMe) {
                                isLastSet = true;
                                isLastFromMe = true;
                                message.setFirstInGroup(true);
                            } else {
                                message.setFirstInGroup(false);
                            }
                        }
                    } else {
                        if (message.isIncoming()) {
                            if (!isLastSet || isLastFromMe) {
                                isLastSet = true;
                                isLastFromMe = false;
                                message.setFirstInGroup(true);
                            } else {
                                message.setFirstInGroup(false);
                            }
                        } else {
                            if (!isLastSet || !isLastFromMe) {
                                isLastSet = true;
                                isLastFromMe = true;
                                message.setFirstInGroup(true);
                            } else {
                                message.setFirstInGroup(false);
                            }
                        }
                    }

                } else {
                    // After an info message the next row always starts a new run, whoever sent it.
                    isLastSet = false;
                    lastSender = null;
                }
            }
        }
    }

    /**
     * http links open with ACTION_VIEW, and a device with no handler is only logged. tel: links
     * longer than 12 characters, so with at least 9 after tel:, are normalized with the user's zip
     * code and open the contact menu, or a toast when normalization gives null. Links starting
     * with minutes open GetFreeMinutesFragment when AppConstants.isEmojiEnabled is set; anything
     * else is ignored.
     */
    private void onLinkOrPhoneClick(String link, ZangiMessage msg) {
        if (link.startsWith("http")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                AppLogger.logInfo(TAG, "" + e);
            }

        } else if (link.startsWith("tel:") && link.length() > 12) {
            // Keeps everything after the first colon.
            link = link.substring(link.indexOf(":") + 1, link.length());

            String number = PhoneUtils.normalizePhoneNumber(link, PhoneUtils.getZipCode(), false);
            AppLogger.logInfo(TAG, "valid number=" + number);
            if (number != null) {
                loadContactMenu(msg, number);
            } else {
                Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }

        } else if (AppConstants.isEmojiEnabled && link.startsWith("minutes")) {
            Engine.getInstance().getNavigator().startActivityWithBundle(GetFreeMinutesFragment.class, new Bundle());
        }
    }

    private void notifyMessageAction(ZangiMessage messageModel) {
        if (listener != null) {
            listener.onMessageBubbleClicked(messageModel);
        }
    }


    /**
     * Ids equal positions, so an item's id changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Leaves the selection as it is when the screen is already closed.
     */
    public void clearSelectionIfNeeded() {
        if (ConversationHolder.activeConversation.isScreenClosed()) {
            return;
        }
        getSelectionManager().clearSelection();
    }

    /**
     * Shows the delete options. Delete for me removes each message locally, first refreshing the
     * selection for voice messages or posting FILE_DELETED for the others, then clears the
     * selection and tells an open image browser. Delete everywhere closes this dialog and opens
     * showDeleteEverywhereDialog; other choices are ignored.
     */
    private void confirmDelete(final List<ZangiMessage> toDelete, final boolean forImageBrowser) {

        AlertDialogs.showOptionsDialog(context,new Object(), AlertDialogView.AlertType.DELETE_MESSAGE,
                new AlertDialogView.AlertDelegate() {
                    @Override
                    public void onStringSelected(String value) {

                        if (context.getString(R.string.delete_for_me).equals(value)) {
                            for (ZangiMessage message : toDelete) {
                                if (message.getMsgType() == ZangiMessage.MessageType.VOICE ) {
                                    listener.refreshSelection();
                                } else {
                                    Notifications.instance.postNotification(Notifications.NotificationId.FILE_DELETED,message);
                                }
                                deleteMessage(message);
                            }

                            if(! ConversationHolder.activeConversation.isScreenClosed()){
                                getSelectionManager().clearSelection();
                            }

                            if (forImageBrowser) {
                                Intent intent = new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true);

                                Notifications.instance.postNotification(Notifications.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, intent);
                            }

                            AlertDialogs.dismissCurrentDialog();
                        } else if (context.getString(R.string.delete_message_everywhere).equals(value)) {
                            AlertDialogs.dismissCurrentDialog();

                            showDeleteEverywhereDialog(toDelete,forImageBrowser);
                        }
                    }

                    @Override
                    public void onListSelected(List<String> value) {
                    }

                    @Override
                    public void onIndexSelected(int value) {

                    }
                });
    }

    /**
     * Cancel clears the selection and refreshes every row. Delete posts the same per-message
     * notices as confirmDelete, asks the messaging service to send deletion notices for the whole
     * list and clears the selection; it does not call deleteMessage.
     */
    private void showDeleteEverywhereDialog(final List<ZangiMessage> toDelete, final boolean forImageBrowser) {
        final AlertDialog.Builder builder = AlertDialogs.createBuilder(context);

        builder.setTitle(context.getResources().getString(R.string.delete_message_everywhere));
        builder.setMessage(context.getResources().getString(R.string.delete_every_where_message));
        builder.setNegativeButton(context.getResources().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(! ConversationHolder.activeConversation.isScreenClosed()){
                    getSelectionManager().clearSelection();
                }
                notifyDataSetChanged();
            }

        });

        builder.setPositiveButton(context.getResources().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (forImageBrowser) {
                    Intent intent = new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true);
                    Notifications.instance.postNotification(Notifications.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, intent);
                }

                for (ZangiMessage message : toDelete) {
                    if (message.getMsgType() == ZangiMessage.MessageType.VOICE ) {
                        listener.refreshSelection();
                    } else {
                        Notifications.instance.postNotification(Notifications.NotificationId.FILE_DELETED,message);
                    }
                }
                Engine.getInstance().getMessagingService().sendDeletionNotices(toDelete);
                if(! ConversationHolder.activeConversation.isScreenClosed()){
                    getSelectionManager().clearSelection();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The width is set after show because the dialog's window layout applies once the dialog
        // is showing.
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(dialog);
    }

    /**
     * Takes the separator out, recomputes every date flag for the shifted rows, drops hidden
     * messages, tells the host, resets the unread bookkeeping so a later addMessage can insert the
     * separator again, and refreshes all rows.
     */
    private void removeUnreadInfo() {
        synchronized(messages) {
            messages.remove(separatorMessage);
        }
        updateDateHeaders(messages);
        hiddenMessages.clear();
        if (listener != null) {
            listener.onUnreadCleared();
        }

        unreadInserted = false;
        unreadCount = 0;
        notifyDataSetChanged();
    }

    /**
     * A reply preview whose getRel() is -1 is ignored; any other value goes to the host's
     * onReplyClicked.
     */
    @Override
    public void onReplyViewClick(ReplyedView replyedView) {
        if(listener != null && replyedView != null){
            Long rel = replyedView.getRel();
            if( rel != -1 ) {
                listener.onReplyClicked(rel);
            }
        }
    }

    /**
     * Passes the selection-mode flag unchanged to the host's setInputEnabled.
     */
    @Override
    public void onSelectionChanged(boolean isSelectionMode) {
        if(listener != null) {
            listener.setInputEnabled(isSelectionMode);
        }
    }

    /**
     * Full refresh when the helper reports a finished scroll.
     */
    @Override
    public void onScrollFinished() {
        notifyDataSetChanged();
    }

    public void notifyItemAt(int position) {
        notifyItemChanged(position);
    }

    /**
     * Forwards to the host's onMessageStatusClicked; listener must be set.
     */
    @Override
    public void onMessageChanged(ZangiMessage message) {
        listener.onMessageStatusClicked(message);
    }

    @Override
    public void onAvatarTaped(ZangiMessage message) {
        listener.onAvatarClicked(message);
    }

    @Override
    public void callLoadLinkInfo(ZangiMessage message,Spannable messageText, TextItem textItem, ConversationItemView item, int position) {
        loadLinkInfo(message, messageText, textItem, item, position);
    }

    /**
     * In selection mode a media tap toggles selection; otherwise the host opens the media.
     */
    @Override
    public void mediaImageClick(int position, ConversationItemView item, ZangiMessage messageModel, View view) {
        if (item.isInSelectedMode()) {
            toggleSelection(position,item);
        } else {
            listener.onMediaClicked(view,messageModel);
        }
    }

    /**
     * In selection mode a bubble tap toggles selection; otherwise it opens the message menu.
     */
    @Override
    public void bubbleClick(int position, ConversationItemView item, ZangiMessage messageModel) {
        if (item.isInSelectedMode()) {
            toggleSelection(position,item);
        } else {
            openMessageMenu(messageModel.getMsg(), context, messageModel);
        }
    }

    @Override
    public void itemsOnClickFunctionality(int position, ConversationItemView item) {
        toggleSelection(position,item);
    }

    /**
     * Starts a selection through selectItem; its boolean result is dropped here.
     */
    @Override
    public void itemsOnLongClickFunctionality(int position, ConversationItemView item) {
        selectItem(position,item);
    }

    private static class EventHolder extends RecyclerView.ViewHolder {

        private EventHolder(View itemView) {
            super(itemView);
        }
    }

    private static class UnreadInfoHolder extends RecyclerView.ViewHolder {

        private UnreadInfoHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Incoming text row parts; contactName is found in buildIncomingTextView.
     */
    public class IncomingRowHolder extends MessageHolder {
        public TextView contactName;

        public IncomingRowHolder() {
            super();
        }
    }

    /**
     * View references filled by buildSystemInviteView; messageContainer there holds the
     * BuildViewSystemInvite that the bind helpers cast to.
     */
    public class SystemInviteHolder extends MessageHolder {

        TextView systemMessageText;
        TextView systemContactName;
        TextView systemLinkDescription;
        TextView systemInviteButton;
        TextView systemThankText;

        public SystemInviteHolder() {
            super();
        }
    }

    public class MediaMessageHolder extends MessageHolder {
        public ImageView thumbnail;
        public ImageView thumbnailOverlay;
        public ImageView playIcon;
        public CircularProgressBar progressBar;
        public ImageView statusIcon;
        public TextView timeText;
        public TextView sizeText;
        public TextView nameText;
        public ImageView fileIcon;
        public LottieAnimationView animationView;
        public ImageView reloadMediaButton, cancelMediaButton, gifMediaButton, playMediaButton, fileStatusImage;
        public CircularProgressBar mediaProgressBar;
        public TextView infoMediaText, textSize, uploadDownloadTextSize;
        public LottieAnimationView loadingView;

        public void bindMessage(ZangiMessage message) {

        }

        protected MediaMessageHolder() {
            super();
        }
    }

    public class TextMessageHolder extends MessageHolder {
        protected TextMessageHolder() {
            super();
        }
    }

    public class OutgoingMediaHolder extends MediaMessageHolder {
    }

    /**
     * content is null for type 100 rows and set for system invite and default rows, which is what
     * onBindViewHolder's usesMessageHolder branch relies on.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MessageHolder content;

        private ViewHolder(View itemView, MessageHolder messageHolder) {
            super(itemView);
            content = messageHolder;
        }

    }

    /**
     * Shared view references for rows built around IncomingMessagesContainer; onBindViewHolder
     * uses cloudLayout for clicks and the highlight, and updateDateHeader uses dateText.
     */
    public class MessageHolder {

        private String jid;
        public TextView dateText;
        public RelativeLayout cloudLayout;
        public AvatarImageView contactAvatar;
        public RelativeLayout cardRelative;
        public View smallBubble;
        public View mainCard;
        public View messageContainer;
        public TextView messageDate;

        /**
         * In this adapter it is only called with the message id.
         */
        void setJid(String jid) {
            this.jid = jid;
        }
        public String getJid() {
            return jid;
        }
    }


}
