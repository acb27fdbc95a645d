/*
 * Declares lookup, listing, search and change checks for ZangiContact objects. Lookups work by
 * Long id, phone number, email or number. There are lists of all contacts, Zangi contacts and
 * non-Zangi contacts, and a search that takes a query, an int and a searchBoth flag. It also
 * exposes its ContactCache and inherits BaseService's status checks.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.contact.cache.ContactCache;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

/**
 * Contact lookup and editing. There are finders by id, phone data, email and number.
 */
public interface ContactService extends BaseService {
    /**
     * getContactWithDetails and getContactById both take a Long id.
     */
    ZangiContact getContactWithDetails(Long value);

    void startDiffCheck();

    ZangiContact getContactById(Long id);

    List<ZangiContact> getAllContacts();

    ZangiContact getContact(String phoneNumber);

    void triggerContactCheck();

    void refreshContact(String phoneNumber);

    void putContact(String phoneNumber, ZangiContact contact);

    void syncZangiNumbers(List<String> numbers);

    ContactCache getContactCache();

    void diffContactsOnly();

    ZangiContact getContactByEmail(String value);

    ZangiContact getPhoneContactInfo(String phoneNumber);

    ZangiContact getContactByNumber(String value);

    List<ZangiContact> searchContacts(String query, int i, boolean searchBoth);

    List<ZangiContact> getZangiContacts();

    List<ZangiContact> getNonZangiContacts();

    ZangiContact findContactByNumber(String contact);

    void updateContact(ZangiContact contact, boolean isFal);
}
