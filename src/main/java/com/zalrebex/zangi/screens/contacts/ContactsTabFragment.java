/*
 * Shows the phone's contacts in a RecyclerView through ContactAdapter, with a centred empty-state
 * label over the list. The list reloads through the adapter's filter in three cases: when the view
 * is made, when the notification centre reports CONTACT_LIST_CHANGED or ADD_FAVORITE, and when the
 * toolbar search text changes. The screen type comes from setScreenType or from the host intent's
 * FOR_WHICH_SCREEN extra, and it must be settled before onCreateView, where it is handed to the
 * adapter. The type decides what a row tap does: open the contact's info, add the contact to the
 * open group, create a group with a number passed in the intent, or start a chat. The adapter
 * calls back into the public click methods and the favourite listener.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ContactAdapter;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.HomeActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * The contacts tab, and the contact pickers that reuse it: the phone's contacts from the contact
 * cache with letter sections, the app's users told apart from the others (who get an invite
 * label), and a search in the toolbar.
 */
public class ContactsTabFragment extends BaseScreenFragment {

    /**
     * CONTACTS_TAB opens the tapped contact's info, and GROUP_INFO adds the contact to the
     * conversation. Any other type starts a chat, or creates a group when the intent carries
     * KEY_SELECTED_NUMBER.
     */
    public enum ContactsScreenType {
        CONTACTS_TAB, SINGLE_CHAT, GROUP_CHAT, GROUP_INFO
    }

    /**
     * Receives the taps on the favourite rows.
     */
    public interface ContactListener {
        void onFavoriteClick(ZangiContact contact);

        void onFavoriteLongClick(ZangiContact contact);
    }

    /**
     * Defaults to the tab. onCreate overwrites it with the intent extra when one is present, so
     * the extra wins over an earlier setScreenType.
     */
    private ContactsScreenType screenType = ContactsScreenType.CONTACTS_TAB;
    /**
     * The group target for GROUP_INFO. While it is null, a GROUP_INFO tap falls through to the
     * later branches of onContactClick.
     */
    private Conversation conversation;
    private ContactAdapter adapter;
    private TextView emptyView;
    private MenuItem searchMenuItem;
    /**
     * Lower-cased search text. Empty means every contact, and it also picks which empty-state
     * message is shown.
     */
    private String query = "";

    /**
     * Handed to the adapter through getContactListener. A tap passes a null contact on to
     * openContact, which ignores it, while a long press checks for null here.
     */
    private final ContactListener contactListener = new ContactListener() {
        @Override
        public void onFavoriteClick(ZangiContact contact) {
            openContact(contact);
        }

        @Override
        public void onFavoriteLongClick(ZangiContact contact) {
            if (contact != null) {
                startChatWithContact(contact);
            }
        }
    };

    public ContactsTabFragment() {
        // Set in the constructor, so the screen id is in place before any lifecycle callback runs.
        setCurrentScreen(ScreenId.TAB_CONTACTS);
    }

    /**
     * For a picker: what the picked contact is for, and the group it goes to (null for a chat).
     */
    public void setScreenType(ContactsScreenType screenType, Conversation conversation) {
        this.screenType = screenType;
        this.conversation = conversation;
    }

    /** The group a picked contact joins (GROUP_INFO): the group chat that is open, if any. */
    public void onConversationChanged(Conversation conversation) {
        // A null conversation is ignored, so the group set earlier stays as the target.
        if (conversation != null) {
            this.conversation = conversation;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the search item would not
        // appear.
        setHasOptionsMenu(true);
        // Opened as its own screen, the picker's purpose comes in the host's extras.
        if (getActivity() != null && getActivity().getIntent().getSerializableExtra("FOR_WHICH_SCREEN") != null) {
            // The extra must be a ContactsScreenType, otherwise this cast throws
            // ClassCastException.
            screenType = (ContactsScreenType) getActivity().getIntent().getSerializableExtra("FOR_WHICH_SCREEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the screen type as it is now. Later changes to the field still steer
        // onContactClick but do not reach the adapter.
        adapter = new ContactAdapter(this, getContext(), screenType);
        recyclerView.setAdapter(adapter);
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(getContext());
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        // The reload is posted with runOnUiThread, so the filter and the view updates start on the
        // UI thread whatever thread delivers the notification. The lambda returns Unit.INSTANCE
        // because the observer is a Kotlin function type.
        Notifications.INSTANCE.addObservers(this, value -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::loadContacts);
            }
            return Unit.INSTANCE;
        }, Notifications.NotificationId.CONTACT_LIST_CHANGED, Notifications.NotificationId.ADD_FAVORITE);
        loadContacts();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both ids are removed, matching the two added in onCreateView. This keeps a single
        // registration per view, since each new view adds the observer again.
        Notifications.INSTANCE.removeObserver(this, Notifications.NotificationId.CONTACT_LIST_CHANGED);
        Notifications.INSTANCE.removeObserver(this, Notifications.NotificationId.ADD_FAVORITE);
    }

    /**
     * Runs the adapter's filter with the current search: an empty one reloads every contact from
     * the cache. The empty state tells no contacts from no search results.
     */
    private void loadContacts() {
        // Calls that arrive before onCreateView has built the adapter do nothing.
        if (adapter == null) {
            return;
        }
        // Filter.filter runs asynchronously and reports the number of matching rows to this
        // listener once the results are published.
        adapter.getFilter().filter(query, count -> {
            if (emptyView == null) {
                return;
            }
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            // For example, an empty query with a count of 0 shows no_contact_were_found, while the
            // query "ann" with a count of 0 shows no_found_results.
            emptyView.setText(query.isEmpty() ? R.string.no_contact_were_found : R.string.no_found_results);
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchMenuItem = menu.add(0, Menu.FIRST, 0, getString(R.string.search));
        searchMenuItem.setIcon(R.drawable.search_button);
        // COLLAPSE_ACTION_VIEW lets the SearchView expand in the toolbar and collapse again, which
        // isSearchExpanded and collapseSearch rely on.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getContext());
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Names are matched in lower case by the adapter's filter.
                query = text.toLowerCase();
                loadContacts();
                return false;
            }
        });
        searchMenuItem.setActionView(searchView);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false before the options menu exists.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && searchMenuItem.isActionViewExpanded();
    }

    /**
     * Returns whether the action view actually collapsed, and false before the menu exists.
     */
    public boolean collapseSearch() {
        return searchMenuItem != null && searchMenuItem.collapseActionView();
    }

    public void onContactClick(View view, int position) {
        Object item = adapter.getItem(position);
        // Rows that are not ContactWrapper items are ignored, and so are wrappers without a
        // contact.
        if (item instanceof ContactWrapper) {
            ZangiContact contact = ((ContactWrapper) item).getContactObj();
            if (contact == null) {
                return;
            }
            // Branch order matters. For example, GROUP_INFO with a null conversation and no
            // KEY_SELECTED_NUMBER extra ends in startChatWithContact.
            if (screenType == ContactsScreenType.CONTACTS_TAB) {
                openContact(contact);
            } else if (screenType == ContactsScreenType.GROUP_INFO && conversation != null) {
                addToGroup(contact);
            } else if (getActivity().getIntent().getStringExtra("KEY_SELECTED_NUMBER") != null && !contact.getOnlyZangiNumbersList().isEmpty()) {
                // The group is created with the contact's first app number, and the non-empty
                // check above guarantees that it exists.
                createGroupWith(contact.getOnlyZangiNumbersList().get(0));
            } else {
                startChatWithContact(contact);
            }
        }
    }

    public ContactListener getContactListener() {
        return contactListener;
    }

    public void onInviteFriendsClick() {
        showInviteOptions(getContext());
    }

    public void onAddToFavoritesClick() {
        // The Intent carries no mode extra, and MultiSelectFragment treats a missing mode as
        // adding the chosen contacts to favourites.
        getNavigator().startActivityFromWithFlag(MultiSelectFragment.class, new Intent(), null, false);
    }

    /**
     * The label of a contact who does not use the app: an invite by SMS to its first number.
     */
    public void onLabelClick(ZangiContact contact) {
        // Uses the first number of any kind, not only app numbers, because the label belongs to
        // contacts who do not use the app.
        if (contact != null && contact.getNumbers() != null && !contact.getNumbers().isEmpty()) {
            ZangiNumber number = contact.getNumbers().get(0);
            sendInviteSms(number.getNumber());
        }
    }

    /**
     * Adds the contact's first app number (else its first number) to the group as a member, then
     * goes back to the group.
     */
    private void addToGroup(ZangiContact contact) {
        // App numbers are preferred, and the contact's full number list is the fallback. With
        // neither, nothing happens.
        List<ZangiNumber> numbers = contact.getOnlyZangiNumbersList();
        if (numbers == null || numbers.isEmpty()) {
            numbers = contact.getNumbers();
        }
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        ZangiNumber number = numbers.get(0);
        // The E.164 form is used when known. Otherwise the raw number has its plus sign stripped
        // using the zip code, and a null result shows the invalid-number toast.
        String participant = number.getE164Number() != null ? number.getE164Number() : PhoneUtils.stripPlusSign(number.getNumber(), PhoneUtils.getZipCode(), false);
        if (participant == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        ChatMember member = new ChatMember(participant, MemberRole.MEMBER);
        // The member carries the group's uid only when the conversation has a ZangiGroup.
        if (conversation.getZangiGroup() != null) {
            member.setGroupUid(conversation.getZangiGroup().getFiledUid());
        }
        // The member is added first, and then the host activity finishes to return to the group
        // screen.
        Engine.getInstance().getMessagingService().addMember(conversation, member);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Opened from a contact's "create group" (KEY_SELECTED_NUMBER): a group of that number and the
     * picked app number is created, and its chat opens.
     */
    private void createGroupWith(ZangiNumber picked) {
        // The number from KEY_SELECTED_NUMBER becomes the first member, and the picked app number
        // the second.
        ZangiNumber selected = new ZangiNumber();
        selected.setNumber(getActivity().getIntent().getStringExtra("KEY_SELECTED_NUMBER"));
        ZangiGroup group = new ZangiGroup();
        group.createGroupChat(Arrays.asList(selected, picked), null, "");
        // The conversation is read back from storage by the new group's uid, and it gets the
        // group's members before createGroup sends it.
        Conversation created = Engine.getInstance().getStorageService().getConversationByJid(group.getFiledUid());
        created.getZangiGroup().setAllMembers(group.getAllMembers());
        Engine.getInstance().getMessagingService().createGroup(created);
        // The active conversation is cleared before the new chat opens in HomeActivity's drawer
        // layout.
        ConversationHolder.ActiveConversation.clear();
        ConversationHolder.ActiveConversation.openConversation(created, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
        getActivity().finish();
    }

    /** A picker of the chat's peer (SINGLE_CHAT) closes once the chat is open. */
    @Override
    protected void startConversationWithFlags(String dest, String alias, ZangiContact contact, boolean isMyMessage, boolean showContactsScreen) {
        // The parent opens the chat first, and only then does a SINGLE_CHAT picker finish its
        // activity.
        super.startConversationWithFlags(dest, alias, contact, isMyMessage, showContactsScreen);
        if (screenType == ContactsScreenType.SINGLE_CHAT && getActivity() != null) {
            getActivity().finish();
        }
    }

    private void openContact(ZangiContact contact) {
        if (contact == null) {
            return;
        }
        // The contact is placed in ContactManager's shared state before the contact info activity
        // starts, so that state must be set first.
        ContactManager.INSTANCE.setFromConversation(false);
        ContactManager.INSTANCE.setContact(contact);
        ContactManager.INSTANCE.setContactExtId(contact.getExtId());
        AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
    }
}
