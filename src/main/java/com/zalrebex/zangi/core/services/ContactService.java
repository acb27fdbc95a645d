package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.contact.cache.ContactCache;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

/**
 * Contact lookup and editing. There are finders by id, name, email, jid, number and key.
 */
public interface ContactService extends BaseService {
    /**
     * findContactById and getContactById both take a Long id.
     */
    ZangiContact findContactById(Long value);

    void clearContacts();

    ZangiContact getContactById(Long id);

    List<ZangiContact> getContacts();

    ZangiContact getContactByName(String name);

    void reload();

    void setFavorite(ZangiContact contact, boolean isFavorite);

    void removeContact(String jid);

    void updateContact(String jid, ZangiContact contact);

    void removeContacts(List<String> contacts);

    ContactCache getContactCache();

    void rebuildContacts();

    ZangiContact getContactByEmail(String value);

    ZangiContact getContactByJid(String jid);

    ZangiContact getContactByNumber(String value);

    /**
     * The int argument and searchBoth flag narrow the search.
     */
    List<ZangiContact> searchContacts(String query, int i, boolean searchBoth);

    List<ZangiContact> getZangiContacts();

    List<ZangiContact> getFavoriteContacts();

    ZangiContact getContactByKey(String contact);

    void updateContact(ZangiContact contact, boolean isFal);
}
