/*
 * Contacts list filled synchronously from the device phone book instead of by the parent's
 * background loads.
 */
package com.zalrebex.zangi.screens.contacts;

import android.os.Bundle;

import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.adapter.ContactsAdapter;

public class StaticContactsFragment extends ContactsListFragment {

    public StaticContactsFragment() {
        super();
        setAlternateLoad(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
    }

    @Override
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            adapter.update(ContactsHelper.getPhoneContacts(getActivity(), false));
        }
    }
}
