package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.contact.cache.ContactCache;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * A contact in a list the user picks from: the contact and whether it is ticked.
 */
public class ContactItem {
    private ZangiContact contact;
    /**
     * False by default, so a new item is unticked.
     */
    private boolean checked;

    public ZangiContact getContact() {
        return contact;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Takes the cached copy of the contact, which a sync may have replaced since the list was
     * built.
     */
    public void refresh() {
        // Without an ext id the contact cannot be looked up and stays as it is.
        if (contact != null && contact.getExtId() != null) {
            ZangiContact cached = ContactCache.INSTANCE.getContactById(contact.getExtId());
            // A contact missing from the cache keeps the old copy rather than becoming null.
            if (cached != null) {
                contact = cached;
            }
        }
    }
}
