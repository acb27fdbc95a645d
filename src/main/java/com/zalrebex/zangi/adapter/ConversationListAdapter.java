/*
 * Drives a RecyclerView chat list that mixes conversation rows, section headers, searched
 * contacts, searched messages and a two-button tab header. Rows arrive all at once through
 * updateItems, or one by one through updateConversation and removeConversation, which announce
 * each change with fine-grained notify calls. Each row's MediaItem type value picks its holder in
 * onCreateViewHolder and its binding in onBindViewHolder. Selection lives in an outside
 * ConversationSelectionListener that binding and clicks both read. Message rows resolve sender
 * names and emoji text on a background executor, and a position or tag check drops results whose
 * view was recycled in the meantime.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.interfaces.ConversationSelectionListener;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.conversations.ChatTabHeaderHolder;
import com.zalrebex.zangi.screens.conversations.ChatTabHeaderItem;
import com.zalrebex.zangi.screens.conversations.ConversationItemHolder;
import com.zalrebex.zangi.screens.conversations.MessageHolder;
import com.zalrebex.zangi.screens.viewholders.MessageStatusSectionViewHolder;
import com.zalrebex.zangi.screens.utils.ContactHolder;
import com.zalrebex.zangi.utils.AvatarLoader;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.MessageUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = ConversationListAdapter.class.getCanonicalName();

    /**
     * These constants match the values getItemViewType takes from each row's MediaItem type.
     * onCreateViewHolder switches on the same numbers written as literals, so renumbering a
     * constant means changing those cases too.
     */
    private final int TYPE_CONTACTS_HEADER = 0;
    private final int TYPE_CONVERSATION = 1;
    private final int TYPE_OTHER_CONTACTS_HEADER = 2;
    /**
     * No layout or holder is built for this type in onCreateViewHolder.
     */
    private final int TYPE_RESERVED = 3;
    private final int TYPE_CONTACT = 4;
    private final int TYPE_MESSAGES_HEADER = 5;
    private final int TYPE_MESSAGE = 6;
    private final int TYPE_CHAT_TAB_HEADER = 7;

    /**
     * Single calls on this synchronized wrapper are synchronized, but iterating needs the list's
     * own monitor, which sortItems holds while it reads and rewrites positions.
     */
    private List<Object> items = Collections.synchronizedList(new ArrayList<>());
    /**
     * Used to highlight matches in contact names, message text and conversation rows; the text
     * paths treat null as no search.
     */
    private String searchKey;
    private Context context;
    private ConversationItemListener itemClickHandler;
    /**
     * Conversation binding and the long-click delegate call this without a null check, so
     * setSelectionState must supply one before conversation rows are bound.
     */
    private ConversationSelectionListener selectionState;

    /**
     * Stays false until enableViewReuse; while false, onCreateViewHolder builds a new
     * ConversationListItem for every conversation holder.
     */
    private Boolean reuseViews = false;
    /**
     * Filled with two views in the constructor and never refilled, so at most two conversation
     * holders are built from it.
     */
    private ArrayList<ConversationListItem> cachedItemViews;

    /**
     * Notified only when a long click turns selection on for a conversation, never when it turns
     * it off.
     */
    public ItemSelectionListener itemSelectionListener;

    private Object lock = new Object();
    /**
     * Holds the result of the most recent long-click toggle, shared across all rows.
     */
    boolean itemSelected = false;
    /**
     * Read once at construction and passed to stripPlusSign when ContactLoadTask builds a profile
     * lookup key.
     */
    private String ownNumber;

    public void setItemClickHandler(ConversationItemListener itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }

    /**
     * The context is taken from the fragment here, so the fragment must already be attached. The
     * two cached views are built up front for use after enableViewReuse.
     */
    public ConversationListAdapter(Fragment fragment, ConversationItemListener itemClickHandler) {
        this.context = fragment.getContext();
        setItemClickHandler(itemClickHandler);
        this.ownNumber = PhoneUtils.getZipCode();
        cachedItemViews = new ArrayList<>();

        cachedItemViews.add(new ConversationListItem(context));
        cachedItemViews.add(new ConversationListItem(context));
    }

    /**
     * Only the elements of the passed list are copied, so the caller keeps its own list. The
     * conversations are then reordered and every row is redrawn.
     */
    public void updateItems(List<Object> items, String searchKey) {
        this.items.clear();
        this.items.addAll(items);
        this.searchKey = searchKey;
        sortItems();
        notifyDataSetChanged();
    }

    public void sortItems() {
        // Only the conversations are sorted, into the places conversations held; every other row
        // (header, contact, message) stays where it is, so headers and search results keep their
        // sections.
        synchronized (items) {
            List<Object> conversations = new ArrayList<>();
            for (Object item : items) if (item instanceof Conversation) conversations.add(item);
            // Collections.sort is stable, so conversations that compare equal keep their previous
            // relative order.
            Collections.sort(conversations, (lhs, rhs) -> compareConversations(lhs, rhs));
            Iterator<Object> sorted = conversations.iterator();
            // Example: rows [header, X, header, contact, Y] with Y updated later than X become
            // [header, Y, header, contact, X]. The iterator holds exactly as many conversations as
            // there are conversation slots, so next never runs out.
            for (int i = 0; i < items.size(); i++) if (items.get(i) instanceof Conversation) items.set(i, sorted.next());
        }
    }

    /**
     * Orders Conversation pairs. Pinned conversations come first, newest pin date first, ties
     * broken by newest last update; unpinned ones follow by newest last update.
     */
    private static int compareConversations(Object lhs, Object rhs) {
        if(lhs instanceof Conversation && rhs instanceof Conversation) {
            Conversation leftConversation = (Conversation) lhs;
            Conversation rightConversation = (Conversation) rhs;

            // Example: pinned A with pin date 200, pinned B with 100 and unpinned C with last
            // update 900 sort as A, B, C, because a pinned row beats an unpinned one whatever
            // their update times.
            if(leftConversation.isPinned() && rightConversation.isPinned()) {
                if (leftConversation.getPinnedDate() > rightConversation.getPinnedDate()) {
                    return -1;
                } else if (leftConversation.getPinnedDate() < rightConversation.getPinnedDate()) {
                    return 1;
                } else if (leftConversation.getLastUpdateDate() > rightConversation.getLastUpdateDate()) {
                    return -1;
                } else if (leftConversation.getLastUpdateDate() < rightConversation.getLastUpdateDate()) {
                    return 1;
                }
            } else if(!leftConversation.isPinned() && !rightConversation.isPinned()) {
                if (leftConversation.getLastUpdateDate() > rightConversation.getLastUpdateDate()) {
                    return -1;
                } else if (leftConversation.getLastUpdateDate() < rightConversation.getLastUpdateDate()) {
                    return 1;
                }
            } else {
                if(leftConversation.isPinned() && !rightConversation.isPinned()) {
                    return -1;
                } else if(!leftConversation.isPinned() && rightConversation.isPinned()) {
                    return 1;
                }
            }
        }
        // Returned for fully equal dates and for any pair that is not two Conversation objects, so
        // such pairs count as equal.
        return 0;
    }

    /**
     * The index counts every row, headers included, so the notified position matches the adapter
     * position. Only the first row with a matching jid is removed, and nothing happens when none
     * matches.
     */
    public void removeConversation(String conversationId) {
        int index = 0;

        Iterator i = items.iterator();
        while (i.hasNext()) {

            Object item = i.next();

            if (item instanceof Conversation) {
                if (((Conversation) item).getConversationJid().equals(conversationId)) {
                    i.remove();
                    notifyItemRemoved(index);
                    // Leaving right after remove means the iterator is never advanced past a
                    // structural change.
                    break;
                }
            }

            index++;
        }
    }

    /**
     * Reloads the conversation from storage by jid and then refreshes, moves or inserts its row.
     * Nothing happens for a null jid or when storage has no such conversation.
     */
    public void updateConversation(String number, Boolean toTop) {
        if (number == null) return;
        Conversation conversation = Engine.getInstance().getStorageService().findConversation(number);
        if (conversation == null) {
            return;
        }

        // insertion point, placed after the rows above the conversations (a section header) and
        // the pinned conversations
        int index = 0;
        boolean placed = false;
        if (items.size() != 0) {
            while (index < items.size() && !(items.get(index) instanceof Conversation)) index++;
            // At this point index is the first conversation position. Example: [header, P, A, B]
            // gives 1.
            Iterator i = items.iterator();

            int position = -1;
            while(i.hasNext()) {
                position++;

                Object item = i.next();
                if(!(item instanceof  Conversation)) {
                    continue;
                }

                Conversation itemConversation = (Conversation) item;
                if( itemConversation.getConversationJid().equals(number)) {

                    // The fresh state is merged into the row's existing object rather than
                    // swapping in the stored one, so the list keeps the same instance.
                    mergeConversationState(itemConversation, conversation);

                    // Example with toTop: [header, pinned P, A, B] updating B gives index 2 after
                    // P, so B is removed from 3 and reinserted at 2, giving [header, P, B, A] and
                    // a move from 3 to 2.
                    if(toTop) {
                        i.remove();
                        // A pinned conversation is put back at its own position instead of ahead
                        // of the other pinned rows.
                        if(conversation.isPinned()) {
                            index = position;
                        }
                        items.add(index, itemConversation);
                        notifyItemMoved(position, index);
                    } else {
                        // Without toTop the row stays where it is and only its position is
                        // redrawn.
                        index = position;
                    }

                    notifyItemChanged(index);
                    placed = true;
                    // Each branch that changes the list breaks at once, so the iterator is not
                    // used after a structural change.
                    break;
                }
                // Each pinned row seen before the match pushes the insertion point one further, so
                // a moved or new unpinned row lands below those pinned rows.
                if(itemConversation.isPinned()) {
                    index++;
                    continue;
                }
                // Reached on the last row when it is an unpinned conversation that does not match.
                // The stored conversation then goes in as a new row at the insertion point.
                if (items.size() -1 == position) {
                    items.add(index, conversation);
                    notifyItemInserted(index);
                    notifyItemChanged(index);
                    placed = true;
                    break;
                }
            }

            // Covers a list where the last row was pinned or not a conversation, so the loop ended
            // without inserting; the row then goes at the insertion point.
            if (!placed) {
                items.add(index, conversation);
                notifyItemInserted(index);
                notifyItemChanged(index);
            }
        } else {
            // On an empty list the conversation becomes the only row.
            items.add(0, conversation);
            notifyItemInserted(0);
            notifyItemChanged(0);
        }
    }

    // Copies the last message and state of the updated conversation onto the original one
    private void mergeConversationState(Conversation originalConversation, Conversation updatedConversation) {
        // When both sides hold the same last message, only its fields are brought forward; a
        // different message id replaces the whole message object.
        if(updatedConversation.getZangiMessages().getMsgId() != null &&
                updatedConversation.getZangiMessages().getMsgId().equals( originalConversation.getZangiMessages().getMsgId())) {
            // Status only moves up. Original 2 with update 3 gives 3, but original 3 with update 2
            // stays 3.
            if(originalConversation.getZangiMessages().getMsgStatus() < updatedConversation.getZangiMessages().getMsgStatus()) {
                originalConversation.getZangiMessages().setStatus(updatedConversation.getZangiMessages().getMsgStatus());
            }

            if(originalConversation.getZangiMessages().getMsg() != null && updatedConversation.getZangiMessages().getMsg() != null &&
                    !originalConversation.getZangiMessages().getMsg().equals(updatedConversation.getZangiMessages().getMsg())) {
                originalConversation.getZangiMessages().setMsg(updatedConversation.getZangiMessages().getMsg());
            }

            if(originalConversation.getZangiMessages().getMsgType() != null && updatedConversation.getZangiMessages().getMsgType() != null &&
                    !originalConversation.getZangiMessages().getMsgType().equals(updatedConversation.getZangiMessages().getMsgType())) {
                originalConversation.getZangiMessages().setMsgTypeByInt(updatedConversation.getZangiMessages().getMsgType().ordinal());
            }

            originalConversation.setIncompleteText(updatedConversation.getIncompleteText());
            originalConversation.getZangiMessages().setMsg(updatedConversation.getZangiMessages().getMsg());
            originalConversation.setLastMessage(updatedConversation.getLastMessage());
            originalConversation.setLastMessageSpanable(updatedConversation.getLastMessageSpanable());

            // The seen flag can only be set here, never cleared.
            if(updatedConversation.getZangiMessages().isSeen()) {
                originalConversation.getZangiMessages().setSeen(true);
            }
        } else {
            originalConversation.setLastMessageId(updatedConversation.getLastMessageId());
            originalConversation.setZangiMessages(updatedConversation.getZangiMessages());
            originalConversation.setLastMessage(updatedConversation.getLastMessage());
            originalConversation.setLastMessageSpanable(updatedConversation.getLastMessageSpanable());
        }

        // For group conversations the display name and the conversation name both take the group's
        // getFiledName value.
        if(updatedConversation.getZangiGroup() != null) {
            originalConversation.setDisplayName(updatedConversation.getZangiGroup().getFiledName());
            originalConversation.setConversationName(originalConversation.getDisplayName());
        }

        // These four fields are copied on every merge, whichever message branch ran. The pinned
        // flag copied here is what updateConversation checks when choosing where the row goes.
        originalConversation.setZangiGroup(updatedConversation.getZangiGroup());
        originalConversation.setUnreadSmsCount(updatedConversation.getUnreadSmsCount());
        originalConversation.setPinned(updatedConversation.isPinned());
        originalConversation.setCurrentMute(updatedConversation.getCurrentMute());
    }

    /**
     * Casts every row to Conversation, so it expects a list that holds only conversations.
     */
    public void notifySelectionChanged() {
        for (String conversationId : selectionState.getSelectedJids()) {
            for (int index = 0; index < items.size(); index++) {
                Conversation conversation = (Conversation) items.get(index);
                if (conversation != null && conversation.getConversationJid().equals(conversationId)) {
                    notifyItemChanged(index);
                }
            }
        }
        // Cleared only after the loop, so the loop can still read every selected jid.
        selectionState.getSelectedJids().clear();
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    public int getListSize() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Looks a row up by equals first, then by matching conversation jid, which requires object to
     * be a Conversation. When neither finds it, the result is 0 rather than -1, so callers get the
     * first row.
     */
    public int indexOfItem(Object object) {
        int index = items.indexOf(object);
        if (index < 0) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof Conversation && ((Conversation) item).getConversationJid().equals(((Conversation) object).getConversationJid())) {
                    return i;
                }
            }
            return 0;
        } else {
            return index;
        }
    }

    /**
     * Returns the live synchronized list, not a copy; changes made through it are not announced to
     * the RecyclerView.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row must implement MediaItem, and its type value must be one of the constants
        // above.
        return ((MediaItem) items.get(position)).getType().getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Picks the layout and holder purely by view type; row data is bound later in
        // onBindViewHolder.
        RecyclerView.ViewHolder holder = null;
        View view = null;

        switch (viewType) {
            case 1: {
                // Hands out cached views from the front only after enableViewReuse. Once both are
                // taken, new views are built.
                if (cachedItemViews.size() > 0 && reuseViews) {
                    view = cachedItemViews.get(0);
                    cachedItemViews.remove(0);
                } else {
                    view = new ConversationListItem(context);
                }
                holder = new ConversationItemHolder(view);
                break;
            }
            // All three header kinds share one layout and holder; onBindViewHolder sets only the
            // title text.
            case 0 :
            case 2 :
            case 5 :
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                holder = new MessageStatusSectionViewHolder(view);
                break;
            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                holder = new ContactHolder(view);
                break;
            }
            case 3: // Reserved
                break;
            case 6 : {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                holder = new MessageHolder(view);
                break;
            }
            case 7: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                holder = new ChatTabHeaderHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Skips a position beyond the list. The row itself is read at holder.getAdapterPosition(),
        // while i is used for clicks and message rows.
        if (items != null && i > items.size() -1) return;
        final Object item = items.get(holder.getAdapterPosition());
        final int type = holder.getItemViewType();
        // The lambda captures the type and position at bind time. For conversation rows,
        // handleItemClick re-resolves the position through indexOfItem, so it follows moves that
        // did not trigger a rebind.
        holder.itemView.setOnClickListener(v -> handleItemClick(type, i, v));

        switch (type) {
            case TYPE_CONTACT: {
                ZangiContact contact = (ZangiContact) item;
                bindContactRow(contact, (ContactHolder) holder, i);
                break;
            }
            case TYPE_CONVERSATION: {
                Conversation conversation = (Conversation) item;
                ConversationListItem itemView = (ConversationListItem) holder.itemView;
                itemView.setSearchKey(searchKey);
                // The selected look is read from selectionState on every bind, so a recycled view
                // shows the state of its current conversation.
                boolean isSelected = selectionState.isSelected(conversation.getConversationJid());
                itemView.setItemSelected(isSelected);
                itemView.setMTypingObjectInfo(TypingManager.INSTANCE.getTypingObject());
                itemView.configureItem(conversation);
                // A fresh delegate is set on each bind, replacing whatever a recycled view held.
                itemView.setDelegate(new ConversationListItem.ItemDelegate() {
                    @Override
                    public void onItemLongClick(ConversationListItem item) {
                        String conversationJid = item.getConversation().getConversationJid();
                        // toggleSelection returns the new state for this jid.
                        itemSelected = selectionState.toggleSelection(conversationJid);
                        item.setItemSelected(itemSelected);

                        if (itemSelectionListener != null && itemSelected) {
                            itemSelectionListener.onItemSelected(item);
                        }
                    }
                });
                break;
            }
            case 5: {
                MessageStatusSectionViewHolder messageStatusSectionViewHolder  = (MessageStatusSectionViewHolder) holder;
                messageStatusSectionViewHolder.title.setText(context.getString(R.string.messages));
                break;
            }
            case 0: {
                MessageStatusSectionViewHolder messageStatusSectionViewHolder  = (MessageStatusSectionViewHolder) holder;
                messageStatusSectionViewHolder.title.setText(context.getString(R.string.chat_contacts));
                break;
            }
            case 2: {
                MessageStatusSectionViewHolder messageStatusSectionViewHolder  = (MessageStatusSectionViewHolder) holder;
                messageStatusSectionViewHolder.title.setText(context.getString(R.string.other_contacts));
                break;
            }
            case TYPE_MESSAGE: {
                final ZangiMessage zangiMessage = (ZangiMessage) item;
                bindMessageRow((MessageHolder) holder, i, zangiMessage);
                break;
            }
            case TYPE_CHAT_TAB_HEADER: {
                ChatTabHeaderItem header = (ChatTabHeaderItem) item;
                View.OnClickListener onClickListenerOne = header.getFirstListener();
                View.OnClickListener onClickListenerTwo = header.getSecondListener();
                ChatTabHeaderHolder chatTabHeaderHolder = (ChatTabHeaderHolder) holder;

                // Each button first restyles both buttons through setButtonState, then runs the
                // listener taken from the header item.
                chatTabHeaderHolder.getFirstButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setButtonState(chatTabHeaderHolder, true);
                        onClickListenerOne.onClick(v);
                    }
                });

                chatTabHeaderHolder.getSecondButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setButtonState(chatTabHeaderHolder, false);
                        onClickListenerTwo.onClick(v);
                    }
                });
                break;
            }
        }
    }

    /**
     * In selection mode only conversation rows react, by toggling their jid; other row types
     * ignore the click. Outside selection mode the click goes to itemClickHandler, which must be
     * set.
     */
    private void handleItemClick(int viewType, int position, View view) {
        if (selectionState != null && selectionState.isSelectionActive()) {
            View clickedView = view;
            switch (viewType) {
                case TYPE_CONVERSATION: {
                    ConversationListItem itemView = (ConversationListItem) clickedView;
                    Conversation conversation = itemView.getConversation();
                    boolean isSelected = selectionState.toggleSelection(conversation.getConversationJid());
                    itemView.setItemSelected(isSelected);
                    break;
                }
            }
        } else {
            View clickedView = view;
            if (clickedView instanceof ConversationListItem) {
                ConversationListItem itemView = (ConversationListItem) clickedView;
                Conversation conversation = itemView.getConversation();
                itemClickHandler.onItemClick(view, indexOfItem(conversation));
            } else {
                itemClickHandler.onItemClick(view, position);
            }
        }
    }

    /**
     * The time is written before the body because bindMessageBody clears it for messages that have
     * no id.
     */
    private void bindMessageRow(MessageHolder holder, int i, ZangiMessage zangiMessage) {
        ((TextView) holder.timeText).setText(TimeFormatter.formatRelativeDate(context, zangiMessage.getTime()));

        String text = "";
        // The empty override text means the body always comes from the message itself.
        bindMessageBody(holder, zangiMessage, zangiMessage.getMsgTypeOrdinal(), text, i);
        String contactNumber = PhoneUtils.stripDomain(zangiMessage.getChat());
        // This one fixed number is shown as its raw digits, without any lookup.
        if (contactNumber.equalsIgnoreCase("15555550100")) {
            holder.contactName.setText(contactNumber);
        } else if (contactNumber.startsWith("gid")) {
            Conversation conv = Engine.getInstance().getStorageService().findConversation(contactNumber);
            if (conv != null) {
                if (conv.getZangiGroup() != null) {
                    holder.contactName.setText(conv.getZangiGroup().getFiledName());
                }
            }
        } else {
            ZangiContact contact = Engine.getInstance().getContactService().findContactByNumber(contactNumber);
            if (contact != null) {
                holder.contactName.setText(contact.getName());
            } else {
                // With no local contact, the profile-based name is shown at once. A background
                // task then loads a contact or profile and may overwrite the name if the holder
                // still shows this row.
                final Profile profile = Engine.getInstance().getProfileService().getProfile(contactNumber);
                holder.contactName.setText(ProfileManager.getDisplayName(profile, contactNumber));
                ContactLoadTask task = new ContactLoadTask(contactNumber, holder, i);
                // The position passed as the only parameter comes back as the task result and is
                // compared with the holder's layout position in updateContactName.
                task.executeOnExecutor(MainApplication.Companion.getExecutor(), i);
            }
        }
    }

    /**
     * Looks up a message sender off the main thread. doInBackground stores a contact or profile in
     * the fields, and onPostExecute hands both to updateContactName on the main thread.
     */
    private class ContactLoadTask extends AsyncTask<Integer, Integer, Integer> {
        private final String jid;
        private final MessageHolder holder;
        private final int position;
        private ZangiContact contact = null;
        private Profile profile = null;

        public ContactLoadTask(String jid, MessageHolder holder, int position) {
            this.jid = jid;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadContact(params);
        }

        protected Integer loadContact(Integer... params) {
            try {
                // The contact is looked up by the international form of the jid, and a hit is
                // cached under the original jid.
                String countryCodeNumber = PhoneUtils.toInternationalNumber(jid);
                ZangiContact contact = Engine.getInstance().getContactService().getContactByNumber(countryCodeNumber);
                if (contact != null) {
                    this.contact = contact;
                    Engine.getInstance().getContactService().putContact(jid, contact);
                } else {
                    // With no contact, the profile key is built from the jid with stripPlusSign
                    // and ownNumber, and the fetched profile is cached under the jid.
                    String replaces = PhoneUtils.stripPlusSign(jid, ownNumber, true);
                    profile = Engine.getInstance().getProfileService().getProfile(replaces);
                    Engine.getInstance().getProfileService().cacheProfile(jid, profile);
                }
            } catch (Exception e) {
                // Failures are only logged. The position is still returned, so updateContactName
                // runs with whatever was loaded, possibly neither a contact nor a profile.
                AppLogger.logInfo(LOG_TAG, e.getMessage());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            onContactLoaded(result);
        }

        protected void onContactLoaded(Integer result) {
            updateContactName(result, contact, profile, holder, jid);
        }
    }

    /**
     * state is the message type ordinal and text an optional override. The view is cleared and
     * tagged with the message id first, and setFormattedText's background work checks that tag
     * before writing.
     */
    private void bindMessageBody(MessageHolder holder, ZangiMessage zangiMessage, int state, String text, int position) {
        holder.messageText.setText("");
        holder.messageText.setTag(zangiMessage.getMsgId());
        // For a message with no id, the time is blanked and only the MessageUtils types or a
        // non-empty override produce text.
        if (zangiMessage.getMsgId() == null) {
            ((TextView) holder.timeText).setText("");
            if (TextUtils.isEmpty(text)) {
                switch (state) {
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 24:
                    case 29: {
                        MessageUtils.setMessageText(context, holder.messageText, zangiMessage);
                        break;
                    }
                    default:
                        holder.messageText.setText("");
                        break;
                }
            } else {
                setFormattedText(zangiMessage, text, holder.messageText);
            }
            return;
        }
        switch (state) {
            // An incoming unseen message always shows its own body; in every other case a
            // non-empty override wins over the body.
            case 0: {
                if (zangiMessage.isIncoming()) {
                    if (zangiMessage.isSeen() || zangiMessage.isSeenDelivered()) {
                        text = TextUtils.isEmpty(text) ? zangiMessage.getMsg() : text;
                    } else {
                        text = zangiMessage.getMsg();
                    }
                } else {
                    text = TextUtils.isEmpty(text) ? zangiMessage.getMsg() : text;
                }
                setFormattedText(zangiMessage, text, holder.messageText);
                break;
            }
            // Image and GIF types show a fixed label, chosen by isGif, instead of content.
            case 1:
            case 19: {
                if (zangiMessage.isGif()) {
                    holder.messageText.setText(R.string.gif_message);
                } else {
                    holder.messageText.setText(R.string.image_message);
                }
                break;
            }
            case 2:
            case 20: {
                holder.messageText.setText(R.string.video_message);
                break;
            }
            case 3: {
                holder.messageText.setText(R.string.location_message);
                break;
            }
            case 4: {
                holder.messageText.setText(R.string.voice_message);
                break;
            }
            case 5: {
                holder.messageText.setText(R.string.sticker_message);
                break;
            }
            case 6: {
                ZangiFileInfo zangiFileInfo = zangiMessage.getZangiFileInfo();
                // Without file info the text stays empty from the clear above.
                if (zangiFileInfo == null) return;
                // Audio files get the audio label. Any other file type shows its file name, or the
                // generic file label when the name is null or empty.
                FileExtensionType type = MediaFileUtils.getFileExtensionType(zangiFileInfo.getFileType());

                switch (type) {
                    case AUDIO:
                        holder.messageText.setText(R.string.audio_message);
                        break;
                    default:
                        if (zangiMessage.getFileName() != null && !zangiMessage.getFileName().isEmpty()) {
                            holder.messageText.setText(zangiMessage.getFileName());
                        } else {
                            holder.messageText.setText(R.string.file_message);
                        }
                        break;
                }
                break;
            }
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 24:
            case 29: {
                MessageUtils.setMessageText(context, holder.messageText, zangiMessage);
                break;
            }
            // Unlisted types show the raw message text, or nothing when that text is null.
            default: {
                if (zangiMessage != null) {
                    String msg = zangiMessage.getMsg();
                    if (msg != null) {
                        holder.messageText.setText(msg);
                        break;
                    }
                }
                holder.messageText.setText("");
                break;
            }
        }
    }

    /**
     * Null text returns without touching the view, which bindMessageBody has already cleared.
     */
    void setFormattedText(ZangiMessage zangiMessage, String text, TextView holderText) {
        if (text == null) return;
        // When message info is missing or hasSmile is 1 or -1, emoji parsing runs on the shared
        // executor and the result is posted back to the main thread.
        if (zangiMessage.getZangiMessageInfo() == null || zangiMessage.getZangiMessageInfo().getHasSmile() == 1 || zangiMessage.getZangiMessageInfo().getHasSmile() == -1) {
            MainApplication.Companion.getExecutor().execute(() -> {
                StringBuilder sb = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(text, sb);
                Spanned spanned = Html.fromHtml(sb.toString(), new SmileGetterItem(context.getResources(), false), null);
                SmileGetterItem.Companion.setCentredSpan(sb, spanned);

                MainApplication.Companion.getMainHandler().post(() -> {
                    // The tag is the message id set by bindMessageBody. If the view has since been
                    // bound to another message, the ids differ and this result is dropped.
                    if (holderText.getTag() != null && holderText.getTag().equals(zangiMessage.getMsgId())) {
                        MediaUtils.setHighlightedText(holderText, spanned, searchKey, TextView.BufferType.SPANNABLE);
                    }
                });
            });
        } else if (searchKey != null && searchKey != "") {
            // With a search key, the same emoji parsing runs on the calling thread and the matches
            // are highlighted; without one, the plain text is set.
            StringBuilder sb = new StringBuilder();
            SmileGetterItem.Companion.parseEmojisResult(text, sb);
            Spanned spanned = Html.fromHtml(sb.toString(), new SmileGetterItem(context.getResources(), false), null);
            SmileGetterItem.Companion.setCentredSpan(sb, spanned);
            MediaUtils.setHighlightedText(holderText, spanned, searchKey, TextView.BufferType.SPANNABLE);
        } else {
            holderText.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Writes only while the holder still sits at the position the task started for, since a
     * recycled holder may show another row. A contact's name wins over the profile-derived name.
     */
    public void updateContactName(int postion, ZangiContact contact, Profile profile, MessageHolder holder, String jid) {
        try {
            if (holder.itemView == null || holder.getLayoutPosition() != postion) return;

            String displayName = contact != null ? contact.getName() : ProfileManager.getDisplayName(profile, jid);
            MediaUtils.setHighlightedText(holder.contactName, displayName, searchKey, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        }
    }

    /**
     * An avatar is loaded only when extId is set. Its key is chosen in order: ppUriSuffix, then
     * the first number's full number, then the first number's number passed through stripPlusSign.
     * If none is non-empty, no avatar load starts.
     */
    private void bindContactRow(ZangiContact item, ContactHolder holder, int i) {
        ZangiContact contact = item;
        if (contact == null) return;
        if (contact.getExtId()!=null) {
            String lastPart = null;
            if (!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                lastPart = contact.getPpUriSuffix();
            } else if (contact.numbers != null && contact.numbers.size() > 0) {
                if (!TextUtils.isEmpty(contact.numbers.get(0).getFullNumber())) {
                    lastPart = contact.numbers.get(0).getFullNumber();
                } else if (!TextUtils.isEmpty(contact.numbers.get(0).getNumber())) {
                    lastPart = PhoneUtils.stripPlusSign(((ZangiNumber) contact.getNumbers().get(0)).getNumber(), PhoneUtils.getZipCode(), true);
                }
            }
            if (lastPart != null) {
                AvatarLoader.instance.loadAvatar(context, holder.avatar, lastPart, null, false, R.drawable.ic_default_contact_avatar, null);
            }
        }

        // Visibility is set both ways so a recycled holder never keeps the icon from an earlier
        // contact.
        if (contact.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        // The name goes through formatDigitsKeepZeros before matches of the search key are
        // highlighted.
        String diplayName = MediaUtils.formatDigitsKeepZeros(contact.getName());
        MediaUtils.setHighlightedText(holder.name, diplayName, searchKey, TextView.BufferType.SPANNABLE);
    }

    /**
     * true styles the first button as active, false the second. Each call sets text color and
     * background on both buttons, so only one ever looks enabled.
     */
    public void setButtonState(ChatTabHeaderHolder holder, boolean state) {
        if (state) {
            holder.getFirstButton().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getFirstButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getFirstButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getSecondButton().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getSecondButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getFirstButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null argument is ignored, so the earlier listener stays in place.
     */
    public void setSelectionState(ConversationSelectionListener selection) {
        if (selection != null) {
            this.selectionState = selection;
        }
    }

    /**
     * Clears ConversationHolder.ActiveConversation and lets later onCreateViewHolder calls draw on
     * the two cached views.
     */
    public void enableViewReuse() {
        ConversationHolder.ActiveConversation.clear();
        this.reuseViews = true;
    }

    /**
     * Called from the long-click delegate with the item whose selection was just turned on.
     */
    public interface ItemSelectionListener {

         void onItemSelected(ConversationListItem item);
    }
}
