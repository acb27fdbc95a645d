/*
 * update copies nothing but the contacts that pass matches against the current search key into the
 * adapter's own list, then redraws; getView binds each kept contact to a recycled or newly
 * inflated row. The search key is shared state: update(list, pattern) replaces it first, while
 * update(list) reuses the last one, so a later update without a pattern filters with the same key.
 * Avatars come from the owning fragment's loader, keyed by the contact's first number.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.screens.contacts.ContactsListFragment;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a contacts list screen: each contact's avatar, name and whether it uses the app. A
 * search key keeps only the contacts whose name or a number holds it.
 */
public class ContactsAdapter extends BaseAdapter {

    private final ContactsListFragment fragment;
    private final Context context;
    private final List<ZangiContact> contacts = new ArrayList<>();
    private String searchKey = "";

    public ContactsAdapter(ContactsListFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void setSearchKey(String searchKey) {
        // A null key becomes empty, which matches treats as a pass-through, so every contact is
        // kept.
        this.searchKey = searchKey == null ? "" : searchKey;
    }

    public void update(List<ZangiContact> list) {
        update(list, searchKey);
    }

    public void update(List<ZangiContact> list, String pattern) {
        setSearchKey(pattern);
        contacts.clear();
        if (list != null) {
            // Filtering walks a snapshot of the caller's list into this adapter's own list, so
            // later changes to the caller's list show only after the next update.
            for (ZangiContact contact : new ArrayList<>(list)) {
                if (matches(contact)) {
                    contacts.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean matches(ZangiContact contact) {
        if (searchKey.isEmpty()) {
            return true;
        }
        // Names are compared case-insensitively in the default locale, but numbers below use the
        // raw key; for example the key "Ab" matches the name "cabin", while a number matches only
        // if it holds "Ab" exactly.
        String key = searchKey.toLowerCase(Locale.getDefault());
        if (contact.getName() != null && contact.getName().toLowerCase(Locale.getDefault()).contains(key)) {
            return true;
        }
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.getNumber() != null && number.getNumber().contains(searchKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // When the contact has an external id, that id is the row id, so the id follows the
        // contact rather than its row; without one, the position is used, e.g. position 3 gives id
        // 3.
        Long extId = contacts.get(position).getExtId();
        return extId == null ? position : extId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.searched_contact_list_item, parent, false);
        ZangiContact contact = contacts.get(position);
        ((TextView) row.findViewById(R.id.name)).setText(contact.getName());
        row.findViewById(R.id.zangi_icon).setVisibility(contact.isZangi() ? View.VISIBLE : View.GONE);
        List<ZangiNumber> numbers = contact.getNumbers();
        // The first number is the avatar key; a contact with no numbers, or with an empty first
        // number, is loaded with a null key and its name only.
        String key = numbers.isEmpty() ? null : numbers.get(0).getNumber();
        ImageView avatar = row.findViewById(R.id.avatar);
        // Without a loader on the fragment, the avatar view is left untouched, so a recycled row
        // keeps whatever picture it last had.
        if (fragment.getAvatarLoader() != null) {
            fragment.getAvatarLoader().loadAvatar(avatar, TextUtils.isEmpty(key) ? null : key, contact.getName());
        }
        return row;
    }
}
