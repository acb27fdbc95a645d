/*
 * Backs a RecyclerView list of contact rows, where each ContactWrapper's own item view type picks
 * how its row is drawn and what a tap does. Two lists are kept. One is the source list, replaced
 * by setContacts and read by the filter. The other is the displayed list, replaced only when
 * ContactSearchFilter publishes its results. filterText holds the last query and switches the bind
 * methods between plain names and highlighted search text. Taps and long taps are routed by row
 * type to the ContactsTabFragment passed to the constructor.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, SectionIndexer {

    private static final String TAG = "com.zalrebex.zangi.adapter.g";
    /**
     * One entry per row name, rebuilt in setContacts and in performFiltering, and handed out as-is
     * by getSections.
     */
    private String[] sectionTitles;

    /**
     * Source rows for filtering; contactsLock guards the reference swap in setContacts and the
     * iteration in performFiltering.
     */
    private List<ContactWrapper> contacts = new ArrayList<>();
    private final Object contactsLock = new Object();
    /**
     * Rows actually shown; getItemCount, getItemViewType and binding all index into this list, so
     * it changes only through setFilteredContacts.
     */
    private List<ContactWrapper> filteredContacts = new ArrayList<>();
    private final Object filteredLock = new Object();

    private com.zalrebex.zangi.core.enums.ContactFilter filterType = com.zalrebex.zangi.core.enums.ContactFilter.ALL;
    /**
     * Non-empty means search mode: the bind methods hide the plain name view and show the name
     * highlighted against this text.
     */
    private String filterText;

    private final Context context;
    private boolean inviteMode = false;
    private com.zalrebex.zangi.screens.contacts.ContactsTabFragment listener;
    private com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType screenMode;

    public ContactAdapter(com.zalrebex.zangi.screens.contacts.ContactsTabFragment listener, Context context, com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType screenM) {
        this.context = context;
        this.listener = listener;
        this.screenMode = screenM;
    }

    /**
     * filterText is cleared even when contacts is null and nothing else changes; the displayed
     * list is not touched, so new rows appear only after a filter pass publishes them.
     */
    public void setContacts(List<ContactWrapper> contacts) {
        filterText = "";
        if (contacts == null) {
            return;
        }
        synchronized (contactsLock) {
            this.contacts = contacts;
        }
        // Titles come from the currently displayed list, not the new contacts, e.g. with 3 rows
        // shown and 10 contacts passed in, sectionTitles gets length 3.
        sectionTitles = new String[getFilteredContacts().size()];
        for (int i = 0; i < getFilteredContacts().size(); i++) {
            sectionTitles[i] = getFilteredContacts().get(i).getName();
        }
    }

    public void setFilterType(com.zalrebex.zangi.core.enums.ContactFilter filterType) {
        this.filterType = filterType;
    }

    /**
     * Positions outside the displayed list are logged and answered with null instead of throwing.
     */
    public Object getItem(int i) {
        if (getFilteredContacts() == null) {
            return null;
        }
        try {
            return getFilteredContacts().get(i);
        } catch (IndexOutOfBoundsException exc) {
            AppLogger.logError(TAG, exc.getMessage() + exc.getCause());
        }
        return null;
    }
    private class ContactViewHolder extends RecyclerView.ViewHolder{
        public ContactViewHolder(View view) {
            super(view);
        }
    }
    /**
     * Linear scan of the displayed rows returning the first whose extId equals the argument, or -1
     * when none does or the list is empty; every row checked before a match needs a non-null
     * extId.
     */
    public int findPositionByExtId(Long exstId) {
        if (getFilteredContacts().size() > 0) {
            for (int i = 0; i < getFilteredContacts().size(); i++) {
                if (getFilteredContacts().get(i).getExtId().equals(exstId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The lock covers only the read of the reference; callers then use the list itself without
     * holding it.
     */
    private List<ContactWrapper> getFilteredContacts() {
        synchronized (filteredLock) {
            return filteredContacts;
        }
    }

    private void setFilteredContacts(List<ContactWrapper> filteredContacts) {
        synchronized (filteredLock) {
            this.filteredContacts = filteredContacts;
        }
    }

    @Override
    public int getItemCount() {
        return getFilteredContacts()==null?0:getFilteredContacts().size();
    }

    /*
    * Item View Types
    * 1 - favorites
    * 0 - contacts
    * 2 - header
    * 6 - Favorites Header
    * 5 - not found
    * 7 - invite to Zangi user
    * 8 - add to favorites user
    *
    * */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each holder gets a new ContactTabAdapterItem whatever view type is requested; the row
        // kind is applied later in onBindViewHolder through setViewType.
        ContactTabAdapterItem itemView = new ContactTabAdapterItem(context);
        ContactViewHolder holder = new ContactViewHolder(itemView);
        if (((ContactTabAdapterItem)itemView).getViewType() == 0) {
            itemView.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        // The lambdas capture the holder, so the row position is looked up when the tap happens,
        // not when the view is created.
        itemView.setOnClickListener(v -> onItemClick(holder, v));
        itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
        return holder;
    }


    /**
     * Dispatches on the type the view was last bound with. Type 1 checks for NO_POSITION before
     * indexing the displayed list, while types 0 and 5 pass the adapter position straight to the
     * listener.
     */
    private void onItemClick(RecyclerView.ViewHolder holder,View v) {
        switch (((ContactTabAdapterItem)v).getViewType()){
            case 0:
                listener.onContactClick(v,holder.getAdapterPosition());
                break;
            case 1:
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    break;
                }
                ContactWrapper wrapper = getFilteredContacts().get(holder.getAdapterPosition());
                listener.getContactListener().onFavoriteClick(wrapper.getFavoriteObj());
                break;
            case 2:
                break;
            case 5:
                listener.onContactClick(v,holder.getAdapterPosition());
                break;
            case 6:
                break;
            case 7:
                listener.onInviteFriendsClick();
                break;
            case 8:
                listener.onAddToFavoritesClick();
                break;
                default:
                    break;
        }
    }

    /**
     * Always returns true so the long press is consumed, even for row types that do nothing here.
     */
    private boolean onItemLongClick(RecyclerView.ViewHolder holder,View v) {
        switch (((ContactTabAdapterItem)v).getViewType()) {
            case 1:
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    break;
                }
                ContactWrapper wrapper = getFilteredContacts().get(holder.getAdapterPosition());
                listener.getContactListener().onFavoriteLongClick(wrapper.getFavoriteObj());
                break;
        }
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Binds only positions inside the displayed list; anything else just logs the current item
        // count.
        if (getItemCount()>0&&i<=(getItemCount()-1)) {
            final ContactWrapper wrapper = getFilteredContacts().get(i);
            // This is the row's view type, not its position.
            int pos = viewHolder.getItemViewType();
            ContactTabAdapterItem itemV = (ContactTabAdapterItem)viewHolder.itemView;
            // Holders are recycled, so the single-letter mode is reset first and turned back on
            // only by the header cases.
            itemV.setSingleLetter(false);
            itemV.setViewType(pos);
            switch (pos) {
                // Letter header rows show the wrapper's real name, drop the ripple background and
                // stop reacting to taps.
                case 2:
                    itemV.getLetterTextView().setText(wrapper.getRealName());
                    itemV.setSingleLetter(true);
                    itemV.setBackgroundDrawable(null);
                    itemV.setClickable(false);
                    break;
                case 6:
                    itemV.getLetterTextView().setText(context.getString(R.string.favorites));
                    itemV.setSingleLetter(true);
                    itemV.setBackgroundDrawable(null);
                    itemV.setClickable(false);
                    break;
                case 1:
                    bindFavorite(wrapper, (ContactViewHolder) viewHolder);
                    break;
                case 0:
                    bindContact(wrapper, itemV);
                    break;
                case 7:
                    itemV.setIsInviteFreand();
                    itemV.configureItem(context.getString(R.string.title_invite_to_zangi), R.drawable.ic_invite_frand_heart_cont_tab);
                    break;
                case 8:
                    itemV.configureItem(context.getString(R.string.add_to_favorites), R.drawable.ic_favorite_user_cont_tab);
                    break;
                case 5:
                    bindNotFound(wrapper,itemV);
                    break;
            }
        } else {
            AppLogger.logError(TAG, "size  ===== "+getItemCount());
        }
    }


    /**
     * Shows the query stored on the placeholder wrapper beside the default avatar and hides the
     * label.
     */
    private void bindNotFound(final ContactWrapper wrapper,ContactTabAdapterItem sms) {
        sms.configureItem(wrapper.getNotFinded(), R.drawable.ic_default_contact_avatar);
        if (sms.get_labelTextView() != null) {
            sms.getLabelTextView().setVisibility(View.GONE);
        }
    }
    @Override
    public int getItemViewType(int position) {
            // Row kind comes from each wrapper, which is what lets one list mix headers, favorites
            // and contacts.
            return getFilteredContacts().get(position).getItemViewType();
    }
    public void setInviteMode(boolean inviteMode) {
        this.inviteMode = inviteMode;
    }

    /**
     * Fills a favorite row from getFavoriteObj: avatar by extId, name, an optional label and the
     * plain or highlighted name.
     */
    private void bindFavorite(ContactWrapper wrapper, ContactViewHolder vHolder) {
        ContactTabAdapterItem contactView = (ContactTabAdapterItem)vHolder.itemView;
        contactView.setViewType(1);
        contactView.setSingleLetter(false);
        String name = null;
        Boolean showContactType;
        ZangiContact contact = wrapper.getFavoriteObj();
        if (contact != null) {
            name = contact.getName();
            contactView.imageView.loadAvatar(contact.getExtId());
            // Chat and group-info screens never show the label; comparing ordinals here gives the
            // same result as comparing the enum constants.
            showContactType = screenMode.ordinal() == com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.SINGLE_CHAT.ordinal() || screenMode.ordinal() == com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.GROUP_CHAT.ordinal() || screenMode.ordinal() == com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.GROUP_INFO.ordinal() ? true : false;
            // Outside those screens the label shows only when the favorite is not flagged isZangi,
            // and tapping it forwards the favorite to listener.onLabelClick.
            if (showContactType != true && wrapper.getFavoriteObj() != null && !wrapper.getFavoriteObj().isZangi()) {
                contactView.getLabelTextView().setVisibility(View.VISIBLE);
                contactView.getLabelTextView().setOnClickListener(v -> onFavoriteLabelClick(wrapper, v));
            } else {
                if (contactView.get_labelTextView() != null) {
                    contactView.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            contactView.getLabelTextView().setVisibility(View.GONE);
        }

        // In search mode the name is highlighted in the search view; name stays null when the
        // wrapper has no favorite object.
        if ((filterText != null && !filterText.equals(""))) {
            contactView.textView.setVisibility(View.GONE);
            MediaUtils.setHighlightedText(contactView.getSearchTextView(), name, filterText, TextView.BufferType.SPANNABLE);
        } else {
            if (contactView.get_searchTextView() != null) {
                contactView.getSearchTextView().setVisibility(View.GONE);
            }
            contactView.textView.setVisibility(View.VISIBLE);
            contactView.textView.setText(name);
        }
    }

    private void onFavoriteLabelClick(ContactWrapper wrapper, View v) {
        listener.onLabelClick(wrapper.getFavoriteObj());
    }

    /**
     * Fills an ordinary contact row from getContactObj; the avatar loads only when the contact and
     * its extId are present.
     */
    private void bindContact(ContactWrapper wrapper, ContactTabAdapterItem contactView) {
        if (wrapper.getContactObj() != null && wrapper.getContactObj().getExtId() != null) {
            ZangiContact contact = wrapper.getContactObj();
            contactView.imageView.loadAvatar(contact.getExtId());
        }
        Boolean showContactType = screenMode.ordinal() == com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.SINGLE_CHAT.ordinal() || screenMode.ordinal()== com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.GROUP_CHAT.ordinal() || screenMode.ordinal()== com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType.GROUP_INFO.ordinal() ? true : false;
        // The label shows outside the chat and group-info screens, and only when hasZangiNumber
        // finds no flagged number on the contact.
        if (showContactType != true && wrapper.getContactObj() != null && !hasZangiNumber(wrapper.getContactObj().getNumbers())) {
            contactView.getLabelTextView().setVisibility(View.VISIBLE);
            contactView.getLabelTextView().setOnClickListener(v -> onContactLabelClick(wrapper, v));
        } else {
            if (contactView.get_labelTextView() != null) {
                contactView.getLabelTextView().setVisibility(View.GONE);
            }
        }
        // Letter and separator views are hidden because a recycled holder may have been bound as a
        // header before.
        if (contactView.get_letterTextView() != null) {
            contactView.getLetterTextView().setVisibility(View.GONE);
        }
        if (contactView.get_seperatorLineView() != null) {
            contactView.getSeperatorLineView().setVisibility(View.GONE);
        }
        // In search mode the plain text view still gets the display name while hidden, and the
        // search view gets the highlighted copy.
        if ((filterText != null && !filterText.equals(""))) {
            contactView.textView.setVisibility(View.GONE);
            contactView.getSearchTextView().setVisibility(View.VISIBLE);
            if (wrapper.getContactObj() != null) {
                contactView.textView.setText(wrapper.getContactObj().getDisplayName());
            }
            MediaUtils.setHighlightedText(contactView.getSearchTextView(), wrapper.getContactObj().getDisplayName(), filterText, TextView.BufferType.SPANNABLE);
        } else {
            if (contactView.get_searchTextView() != null) {
                contactView.getSearchTextView().setVisibility(View.GONE);
            }
            contactView.textView.setVisibility(View.VISIBLE);
            if (wrapper.getContactObj() != null) {
                contactView.textView.setText(wrapper.getContactObj().getDisplayName());
            }
        }
        // The check image marks contacts whose isAddGroup flag is set.
        if (wrapper.getContactObj() != null && wrapper.getContactObj().isAddGroup()) {
            contactView.getSelectedImageView().setVisibility(View.VISIBLE);
        } else {
            if (contactView.get_selectedImageView() != null) {
                contactView.getSelectedImageView().setVisibility(View.GONE);
            }
        }
    }

        private void onContactLabelClick(ContactWrapper wrapper, View v) {
            listener.onLabelClick(wrapper.getContactObj());
        }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same contact gets a different id once filtering moves it.
        return position;

    }

    @Override
    public Object[] getSections() {
        // With getPositionForSection returning its argument and getSectionForPosition returning 0,
        // section i maps straight to row i.
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int pos) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter is created on every call; queries share state only through the adapter's
        // fields.
        return new ContactSearchFilter();
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    class ContactSearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String text = constraint.toString();
            List<ContactWrapper> ret = new ArrayList<>();
            // Empty query reloads the source list. With permission 1006, invite mode or the ALL
            // filter gets the full cache list; otherwise it gets getZangiWrapperList. Without that
            // permission the source list becomes empty.
            if (constraint.equals("")) {
                if (PermissionHelper.checkPermission(context, 1006, false, null)) {
                    if (inviteMode) {
                        setContacts(com.zalrebex.zangi.Engine.getInstance().getContactService().getContactCache().getWrapperList());
                    } else if (filterType == com.zalrebex.zangi.core.enums.ContactFilter.ALL) {
                        setContacts(com.zalrebex.zangi.Engine.getInstance().getContactService().getContactCache().getWrapperList());
                    } else {
                        setContacts(com.zalrebex.zangi.Engine.getInstance().getContactService().getContactCache().getZangiWrapperList());
                    }
                } else {
                    ContactAdapter.this.contacts = new ArrayList<>();
                }
                filterText = text;
                FilterResults filterResults = new FilterResults();
                // The published list is the source list object itself, so after an empty query the
                // displayed and source rows are one list.
                filterResults.values = ContactAdapter.this.contacts;
                filterResults.count = ContactAdapter.this.contacts.size();
                return filterResults;
            } else {
                // Non-empty query: the source list is scanned under contactsLock, and each contact
                // is added at most once.
                synchronized (contactsLock) {
                    for (ContactWrapper contactWrapper : contacts) {
                        ZangiContact contact = contactWrapper.getContactObj();
                        // letter headers are never part of search results
                        if (contactWrapper.getItemViewType() == 2) {
                            continue;
                        }
                        if (contact != null) {
                            // Only the contact name is lowercased; the query is compared as given.
                            if (contact.getName() != null && contact.getName().toLowerCase().contains(text)) {
                                // Under a filter other than ALL, a name match counts only for
                                // contacts flagged isZangi; otherwise the numbers are checked
                                // next.
                                if (filterType == com.zalrebex.zangi.core.enums.ContactFilter.ALL || contact.isZangi()) {
                                    ret.add(contactWrapper);
                                    continue;
                                }
                            }
                            if (contact.getNumbers() != null && contact.getNumbers().size() > 0) {
                                // A number or email containing the query matches, but under a
                                // filter other than ALL the matching entry itself must be flagged.
                                // For example, query "555" against an unflagged "1555" and a
                                // flagged "5550" skips the first and adds the contact on the
                                // second.
                                for (ZangiNumber number : contact.getNumbers()) {
                                    if ((number.getNumber() != null && number.getNumber().contains(text)) || (number.getEmail() != null && number.getEmail().contains(text))) {
                                        if (filterType == com.zalrebex.zangi.core.enums.ContactFilter.ALL || number.isZangi()) {
                                            ret.add(contactWrapper);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (text.isEmpty()) {
                            if (contactWrapper.getItemViewType() == 6) {
                                ret.size();
                            } else if (!(filterType == com.zalrebex.zangi.core.enums.ContactFilter.ALL)) {
                                ret.add(contactWrapper);
                            } else {
                                ret.add(contactWrapper);
                            }
                        }
                    }
                }
                // In invite mode a search with no hits yields a single placeholder row carrying
                // the query, which bindNotFound draws.
                if (inviteMode && ret.isEmpty() && !text.isEmpty()) {
                    ContactWrapper contactWrapper = new ContactWrapper();
                    contactWrapper.setNotFinded(text);
                    ret.add(contactWrapper);
                }
                filterText = text;
                FilterResults filterResults = new FilterResults();
                filterResults.values = ret;
                filterResults.count = ret.size();
                // Section titles are rebuilt from the result rows on the filtering thread.
                sectionTitles = new String[ret.size()];
                for (int i = 0; i < ret.size(); i++) {
                    sectionTitles[i] = ret.get(i).getName();
                }
                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the result list and redraws every row.
            setFilteredContacts((ArrayList<ContactWrapper>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when at least one number is flagged isZangi; null or empty lists give false.
     */
    public boolean hasZangiNumber(List<ZangiNumber> numbers) {
        boolean result = false;
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        List<ZangiNumber> zangiNumberList = new ArrayList<>(numbers.size());
        for (ZangiNumber number : numbers) {
            if (number.isZangi()) {
                zangiNumberList.add(number);
                result = true;
            }
        }
        return result;
    }
}
