/*
 * Keeps the phone's address book in step with a server-side contact list, and answers contact
 * lookups by merging phone-provider data with stored server data. A ContactObserver on the
 * contacts provider restarts a two-second timer on each change. When the timer fires,
 * startDiffCheck submits syncContacts to the app executor. The first sync imports every phone
 * contact; later syncs compare phone contacts with the cached ones and send additions, updates and
 * deletions to the server. The syncingKey setting marks a sync in progress and blocks new ones,
 * while syncDoneKey chooses between a full import and a compare. A phone-number-keyed map caches
 * looked-up contacts and is cleared whenever server data changes.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.ContactsContract;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.contact.cache.ContactCache;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.utils.ImageMemoryCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ContactSyncService extends ServiceBase implements com.zalrebex.zangi.core.services.ContactService {
    private static final String TAG = ContactSyncService.class.getCanonicalName();

    /**
     * Initialization-on-demand holder: INSTANCE is built the first time getInstance touches this
     * class, and the JVM's class-initialization locking keeps that to one construction.
     */
    private static class InstanceHolder {
        private static final ContactSyncService INSTANCE = new ContactSyncService();
    }

    public static ContactSyncService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Filled lazily by getContactCache; code in this class goes through that getter rather than
     * reading the field.
     */
    private ContactCache contactRepository;

    private boolean syncing = false;
    /**
     * Set by isActive and cleared by isSuspended; syncContactsDiff checks it after each contact
     * and stops early once it is false.
     */
    private boolean started = false;

    /**
     * Both are written by the observer's timer task and reset in startDiffCheck; hasChanges also
     * appears in the syncContacts log line.
     */
    private boolean hasChanges = false;
    private boolean fullSync = true;

    /**
     * Replaced on every observer change, because a java.util.Timer cannot schedule new tasks after
     * cancel().
     */
    private Timer timer = new Timer();

    /**
     * Keys are phone numbers exactly as callers pass them, with no normalization. Every access
     * happens under contactMapLock.
     */
    private Map<String, ZangiContact> contactMap = new HashMap<String, ZangiContact>();
    private final Object contactMapLock = new Object();

    /**
     * Serializes searchContacts, so that at most one search at a time mutates the phone contacts
     * and the profile map it builds.
     */
    private final Object searchLock = new Object();

    @Override
    public ContactCache getContactCache() {
        // ContactCache.INSTANCE is resolved on first use and reused after that.
        if (contactRepository == null) {
            contactRepository = ContactCache.INSTANCE;
        }
        return contactRepository;
    }

    private Long deletedUserId;

    @Override
    public void putContact(String phoneNumber, ZangiContact contact) {
        synchronized (contactMapLock) {
            if (!contactMap.containsKey(phoneNumber)) contactMap.put(phoneNumber, contact);
        }
    }

    @Override
    public ZangiContact getContact(String phoneNumber) {
        // Returns null both when the number was never cached and when a null value was stored for
        // it.
        synchronized (contactMapLock) {
            if (contactMap.containsKey(phoneNumber)) {
                return contactMap.get(phoneNumber);
            } else {
                return null;
            }
        }
    }

    @Override
    public void refreshContact(String phoneNumber) {
        // Runs the lookup while holding the lock. The old entry is dropped, and the fresh result
        // is stored only if it is non-null, so a number that no longer resolves disappears from
        // the map.
        synchronized (contactMapLock) {
            ZangiContact contact = getInstance().findContactByNumber(phoneNumber);
            if (contactMap.containsKey(phoneNumber)) {
                contactMap.remove(phoneNumber);
            }
            if (contact != null) {
                contactMap.put(phoneNumber, contact);
            }
        }
    }

    /**
     * The map is cleared under the lock, and the profile service cache is cleared afterwards
     * outside it. Callers use this whenever server data has changed, so that stale contacts are
     * not served.
     */
    private void clearContactMap() {
        synchronized (contactMapLock) {
            if (contactMap.size() > 0) {
                AppLogger.logDebug(TAG, "PROF_ILE clearContactMap");
                contactMap.clear();
            }
        }
        Engine.getInstance().getServicesN().clearCache();
    }

    /**
     * Synchronized, so executor tasks that both passed the syncingKey check in startDiffCheck run
     * one after another. syncDoneKey is true only after a successful import; while it is false,
     * each sync retries the full import.
     */
    private synchronized void syncContacts() {
        boolean previousSyncInProgress = getSettingsStore().getBoolean(AppConstants.syncDoneKey, false);
        AppLogger.logInfo(TAG, "syncing contacts: syncing = " + syncing + ", sync_done = " + previousSyncInProgress + ", changes = " + hasChanges);
        // The flag is cleared below even if compareContacts or the cache refresh throws.
        getSettingsStore().putBoolean(AppConstants.syncingKey, true, true);

        try {
        if (previousSyncInProgress) {
            ArrayList<Integer> changedContactsId = compareContacts();

            // Invalidation runs only for a non-empty list, because invalidateContactsCache2 reads
            // the first id.
            if (changedContactsId.size() > 0)
                invalidateContactsCache2(true, changedContactsId);
        } else {
            importPhoneContacts();
        }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, "contacts sync failed: " + e.getMessage(), e);
        } finally {
            getSettingsStore().putBoolean(AppConstants.syncingKey, false, true);
        }
    }

    /**
     * Reads every phone contact and sends the full list through ContactsHelper.importContacts. On
     * success it replaces the stored contacts with the server's, sets syncDoneKey and records the
     * server's sync time. With no phone contacts it returns without setting syncDoneKey, so the
     * next sync attempts the import again.
     */
    private void importPhoneContacts() {
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneContacts(context, false);

        if (phoneContacts.size() <= 0) {
            AppLogger.logInfo(TAG, "phone contacts size = 0");
            return;
        }

        try {
            AppLogger.logInfo(TAG, "trying to import contacts");
            ZangiContactsSet data = ContactsHelper.importContacts(phoneContacts);

            long startTime = System.currentTimeMillis();
            AppLogger.logInfo(TAG, "Duration import startTime");

            if (data != null) {
                List<ZangiContact> contacts = data.getContacts();

                if (contacts != null) {
                    // On API 18 and up, each server contact takes the modified date of the phone
                    // contact with the same extId; compareContacts relies on those dates to detect
                    // later edits. The nested loop costs phone count times server count
                    // comparisons.
                    if (android.os.Build.VERSION.SDK_INT >= 18) {
                        for (ZangiContact phoneContact : phoneContacts) {
                            for (ZangiContact zangiContact : contacts) {
                                if (phoneContact.getExtId().equals(zangiContact.getExtId())) {
                                    zangiContact.setModifiedDate(phoneContact.getModifiedDate());
                                    break;
                                }
                            }
                        }
                    }

                    Engine.getInstance().getServicesN().updateProfiles(contacts);
                    // Stored contacts are cleared before the save, so the server's list fully
                    // replaces them rather than merging with them.
                    getAccountService().clearContacts();
                    getAccountService().saveContacts(contacts, true);
                    getSettingsStore().putBoolean(AppConstants.syncDoneKey, true, true);
                    // syncContactsDiff later uses this server-supplied time as its starting point
                    // for the next diff.
                    getSettingsStore().putLong(AppConstants.lastSyncTimeKey, data.getSyncTyme(), true);
                    AppLogger.logInfo(TAG, "Duration import = " + (System.currentTimeMillis() - startTime));

                    // Every imported extId, narrowed to int, becomes a changed id. The image cache
                    // and per-contact notifications are refreshed for all of them.
                    ArrayList<Integer> changedContactsId = new ArrayList<>();
                    for (ZangiContact zangiContact : contacts) {
                        changedContactsId.add(zangiContact.getExtId().intValue());
                    }

                    // The cache is reloaded before invalidation, so listeners woken by the
                    // broadcasts read the newly saved contacts.
                    getContactCache().reload();
                    invalidateContactsCache2(true, changedContactsId);
                    AppLogger.logInfo(TAG, "c");
                }
            }
        } catch (Exception e) {
            // Clearing syncDoneKey sends the next sync back to a full import. Exceptions from
            // reading phone contacts occur before this try and reach the catch in syncContacts
            // instead.
            AppLogger.logError(TAG, "contacts NOT imported: " + e.getMessage());
            getSettingsStore().putBoolean(AppConstants.syncDoneKey, false, true);
        }
    }
    /**
     * Matches by extId; server contacts with no phone counterpart keep their own modified date.
     */
    private void copyModifiedDates(HashMap<Long, ZangiContact> phoneContacts, List<ZangiContact> serverContacts) {
        for (ZangiContact zangiContact : serverContacts) {
            ZangiContact phoneContact = phoneContacts.get(zangiContact.getExtId());

            if (phoneContact != null) {
                zangiContact.setModifiedDate(phoneContact.getModifiedDate());
            }
        }
    }

    // Compares phone contacts with the stored ones and pushes additions, updates and deletions to the server
    private ArrayList<Integer> compareContacts() {
        // Collects the extId, as an int, of each added, updated or removed contact. For example,
        // with stored {1, 2} and phone {2, 3} where 2 has a newer date, 3 is added, 2 is updated
        // and 1 is removed, and ids holds all three; their order follows HashMap iteration.
        ArrayList<Integer> ids = new ArrayList<>();

        AppLogger.logInfo(TAG, "Trying to COMPARE contacts");

        HashMap<Long, ZangiContact> storedContacts = getContactCache().getContactsById();
        HashMap<Long, ZangiContact> currentContacts = ContactsHelper.getPhoneContactsMap(context, false);

        List<Long> addedContacts = new ArrayList<>();
        List<ZangiContact> updateContacts = new ArrayList<>();
        List<Long> removedContacts = new ArrayList<>();

        for (Map.Entry<Long, ZangiContact> contactEntry : currentContacts.entrySet()) {

            ZangiContact cont = contactEntry.getValue();
            Long key = contactEntry.getKey();

            ZangiContact oldContact = storedContacts.get(key);
            if (oldContact == null)
                oldContact = null;
            if (oldContact != null) {
                boolean newVersion = false;
                // A newer date on API 18 and up, or otherwise a higher version, marks both the
                // phone copy and the stored copy with status 1 and gives the phone copy the stored
                // server id.
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    newVersion = cont.getModifiedDate() > oldContact.getModifiedDate();
                } else {
                    newVersion = cont.getVersion() > oldContact.getVersion();
                }

                if (newVersion) {
                    cont.setStatus(1);
                    oldContact.setStatus(1);
                    cont.setId(oldContact.getId());
                }

                // Status 1 on the stored contact means an update is pending. Updated contacts are
                // reset to 0 only after the server accepts the update, so a cached object still at
                // 1 is resent on later runs even without a newer date.
                if (oldContact.getStatus().intValue() == 1) {
                    cont.setId(oldContact.getId());
                    cont.setStatus(oldContact.getStatus());
                    updateContacts.add(cont);
                    ids.add(cont.getExtId().intValue());
                }

                // A contact found in storage is never also counted as added.
                continue;
            }

            addedContacts.add(key);
            ids.add(key.intValue());
        }

        // Removal is detected by looking up each stored contact's own extId among the current
        // phone contacts.
        for (Map.Entry<Long, ZangiContact> contactEntry : storedContacts.entrySet()) {
            ZangiContact cont = contactEntry.getValue();
            Long key = cont.getExtId();

            ZangiContact memContact = currentContacts.get(key);

            if (memContact == null) {
                removedContacts.add(key);
                ids.add(key.intValue());
            }
        }

        // If the fetch fails, nothing is saved or cached. The same contacts therefore appear as
        // added again on the next compare.
        if (addedContacts.size() > 0) {
            AppLogger.logInfo(TAG, "added contacts count = " + addedContacts.size());
            List<ZangiContact> fetchedContacts = fetchContactsFromServer(addedContacts, currentContacts);
            if (fetchedContacts != null) {
                Engine.getInstance().getServicesN().updateProfiles(fetchedContacts);
                // The number map is cleared before the new contacts are saved, so lookups stop
                // returning entries made before these changes.
                clearContactMap();

                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    copyModifiedDates(currentContacts, fetchedContacts);
                }

                getAccountService().saveContacts(fetchedContacts, true);
                getContactCache().addContacts(fetchedContacts);
            }
        } else {
            AppLogger.logInfo(TAG, "NO ADDED CONTACTS");
        }

        if (updateContacts.size() > 0) {
            AppLogger.logInfo(TAG, "updated contacts count = " + updateContacts.size());
            List<ZangiContact> updatedContacts = updateContactsOnServer(updateContacts);

            if (updatedContacts != null) {
                Engine.getInstance().getServicesN().updateProfiles(updatedContacts);
                clearContactMap();

                // An empty list means the server answered FAILED with an invalid or contact
                // message, so every contact that was sent is deleted locally instead of being
                // kept.
                if (updatedContacts.size() == 0) {
                    for (ZangiContact zangiContact : updateContacts) {
                        deleteContact(zangiContact);
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 18) {
                        copyModifiedDates(currentContacts, updatedContacts);
                    }

                    // Status 0 marks the update as done; persisting it stops the contact being
                    // resent by the status 1 check.
                    for (ZangiContact zangiContact : updatedContacts) {
                        zangiContact.setStatus(0);
                        getAccountService().saveContactFlag(zangiContact, true);
                    }
                }

                // An empty result adds nothing to the cache.
                getContactCache().addContacts(updatedContacts);
            }
        } else {
            AppLogger.logInfo(TAG, "NO UPDATED CONTACTS");
        }

        if (removedContacts.size() > 0) {
            // DB contacts are loaded so that removed extIds can be mapped to the server ids the
            // delete request needs.
            List<ZangiContact> currentDbContacts = getAccountService().loadContacts();

            AppLogger.logInfo(TAG, "deleted contacts count = " + removedContacts.size());
            int ret = deleteContactsOnServer(removedContacts, currentDbContacts);

            // 0 means the server confirmed the delete, and -2 means it rejected the ids as
            // invalid; local rows are removed in both cases. -1 leaves the rows in place.
            if (ret == 0 || ret == -2) {
                for (Long id : removedContacts) {
                    getAccountService().deleteByLongId(id);
                }
            }
        } else {
            AppLogger.logInfo(TAG, "NO DELETED CONTACTS");
        }

        return ids;
    }

    /**
     * Each id comes from the keys of currentContacts, so every lookup finds a contact. Each
     * contact is set to status 0 before sending. Returns the server's body on SUCCESS with a
     * non-null body, and null on IOException, any other status or a null body.
     */
    private List<ZangiContact> fetchContactsFromServer(List<Long> addedContacts, HashMap<Long, ZangiContact> currentContacts) {
        ServiceResult<List<ZangiContact>> serviceResult = null;

        List<ZangiContact> contactsToFetch = new ArrayList<>();

        for (Long id : addedContacts) {
            ZangiContact contact = currentContacts.get(id);
            contact.setStatus(0);
            contactsToFetch.add(contact);
        }

        try {
            serviceResult = ZangiHttpService.getInstance().addContacts(contactsToFetch);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
        }

        if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
            List<ZangiContact> serverResult = serviceResult.getBody();
            if (serverResult != null) {
                AppLogger.logInfo(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                return serverResult;
            }
        }

        if (serviceResult != null)
            AppLogger.logInfo(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());

        return null;
    }


    /**
     * Returns the server's list on SUCCESS with a non-null body, and an empty list when the status
     * is FAILED and the message contains "invalid" or "contact" in any case (for example "Invalid
     * contact id"). Returns null otherwise, including on IOException.
     */
    private List<ZangiContact> updateContactsOnServer(List<ZangiContact> contactsToUpdate) {
        ServiceResult<List<ZangiContact>> serviceResult = null;
        try {
            serviceResult = ZangiHttpService.getInstance().updateContacts(contactsToUpdate);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS   ) {
                List<ZangiContact> serverResult = serviceResult.getBody();
                if (serverResult != null) {
                    AppLogger.logInfo(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                    return serverResult;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String message = serviceResult.getMessage();
                if (message != null && (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact"))) {
                    return new ArrayList<>();
                }
            }
        }

        return null;
    }

    /**
     * Translates extIds to server ids through a nested scan, so an extId shared by several DB
     * contacts sends all of their ids. Returns 0, -2 or -1, following the same status and message
     * rules as updateContactsOnServer.
     */
    private int deleteContactsOnServer(List<Long> removedContacts, List<ZangiContact> currentDbContacts) {
        ServiceResult<Boolean> serviceResult = null;
        List<Long> contactsToDelete = new ArrayList<>();
        List<ZangiContact> deletedContacts = new ArrayList<>();

        for (Long id : removedContacts) {
            for (ZangiContact zangiContact : currentDbContacts) {
                if (id.equals(zangiContact.getExtId())) {
                    contactsToDelete.add(zangiContact.getId());
                    deletedContacts.add(zangiContact);
                }
            }
        }

        // The cache drops these contacts before the request is made, whatever the server later
        // answers.
        getContactCache().removeContacts(deletedContacts);

        try {
            serviceResult = ZangiHttpService.getInstance().deleteContacts(contactsToDelete, false);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                Boolean deleteResult = serviceResult.getBody();
                if (deleteResult != null)
                    return 0;
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String message = serviceResult.getMessage();
                if (message != null && (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact")))
                    return -2;
            }
        }

        if (serviceResult != null) {
            AppLogger.logInfo(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + (serviceResult != null ? serviceResult.getStatus() : " null"));
        }
        return -1;
    }

    /**
     * A null contact is ignored.
     */
    public void deleteContact(ZangiContact contact) {
        if (contact == null) return;
        getAccountService().deleteContact(contact);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean b) {
        if (contact == null) return;
        getAccountService().saveContactFlag(contact, b);
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        Set<ZangiContact> zangiContacts = getAccountService().getContactsTree(1);
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneContacts(context, true);
        List<ZangiContact> result = new ArrayList<ZangiContact>();

        if (zangiContacts.size() > 0) {
            for (ZangiContact zangiContact : zangiContacts) {
                for (ZangiContact phoneContact : phoneContacts) {
                    if (phoneContact.getExtId().equals(zangiContact.getExtId())) {
                        phoneContact.setZangi(true);
                        phoneContact.setFavorite(zangiContact.isFavorite());
                        ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                        ContactsHelper.fillNumbersFromPhone(MainApplication.Companion.getMainContext(), phoneContact);

                        result.add(phoneContact);
                    }
                }
            }
        }

        Collections.sort(result);
        return result;
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        List<ZangiContact> zangiContacts = getAccountService().getContactsAll();
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneContacts(context, false);

        if (zangiContacts.size() > 0) {
            for (ZangiContact zangiContact : zangiContacts) {
                for (ZangiContact phoneContact : phoneContacts) {
                    if (phoneContact.getExtId().equals(zangiContact.getExtId())) {
                        phoneContact.setZangi(true);
                        phoneContact.setFavorite(zangiContact.isFavorite());
                        ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                        ContactsHelper.fillNumbersFromPhone(MainApplication.Companion.getMainContext(), phoneContact);
                        copyEmailNumbers(zangiContact, phoneContact);
                    }
                }
            }
        }

        Collections.sort(phoneContacts);
        return phoneContacts;
    }

    /**
     * For each target entry with an email, copies number, full number and flag from each source
     * entry with the same email; the last match wins.
     */
    private void copyEmailNumbers(ZangiContact source, ZangiContact target) {
        for (ZangiNumber phoneNumber : target.getNumbers()) {
            if (TextUtils.isEmpty(phoneNumber.getEmail())) {
                continue;
            }

            for (ZangiNumber serverNumber : source.getNumbers()) {
                if (!TextUtils.isEmpty(serverNumber.getEmail()) && serverNumber.getEmail().equals(phoneNumber.getEmail())) {
                    phoneNumber.setNumber(serverNumber.getNumber());
                    phoneNumber.setFullNumber(serverNumber.getFullNumber());
                    phoneNumber.setZangi(serverNumber.isZangi());
                }
            }
        }
    }

    @Override
    public List<ZangiContact> getNonZangiContacts() {
        List<ZangiContact> zangiContacts = getAccountService().getContactsAll();
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneContacts(context, false);
        List<ZangiContact> result = new ArrayList<ZangiContact>();
        if (zangiContacts.size() > 0) {
            Iterator<ZangiContact> zangiContactIterator = phoneContacts.iterator();
            while (zangiContactIterator.hasNext()) {
                ZangiContact phoneContact = zangiContactIterator.next();
                for (int i = 0; i < zangiContacts.size(); i++) {
                    if (phoneContact.getExtId().equals(zangiContacts.get(i).getExtId())) {
                        zangiContactIterator.remove();
                        break;
                    }
                }
            }
        } else {
            result.addAll(phoneContacts);
        }

        return phoneContacts;
    }

    @Override
    public ZangiContact getContactById(Long id) {
        return getAccountService().getContactByIdSafe(id);
    }

    @Override
    public ZangiContact getContactWithDetails(Long id) {
        if (id == null || id == 0) return null;
        long start = System.currentTimeMillis();
        AppLogger.logDebug(TAG, "TECT 1 = " + start);
        ZangiContact phoneContact = ContactsHelper.getContactById(context, id);
        long end = System.currentTimeMillis();
        AppLogger.logDebug(TAG, "TECT 2 = " + (end - start));
        ZangiContact zangiContact = getContactById(id);
        long finName = System.currentTimeMillis();
        AppLogger.logDebug(TAG, "TECT 3 = " + (finName - end));
        if (phoneContact != null && zangiContact != null) {
            ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
            for (ZangiNumber phoneNumber : phoneContact.getNumbers()) {
                for (ZangiNumber serverNumber : zangiContact.getNumbers()) {
                    if (serverNumber.compareTo(phoneNumber) == 0) {
                        phoneNumber.setZangi(serverNumber.isZangi());
                        if (!TextUtils.isEmpty(serverNumber.getEmail()) && serverNumber.getEmail().equals(phoneNumber.getEmail())) {
                            phoneNumber.setFullNumber(serverNumber.getFullNumber());
                            phoneNumber.setNumber(serverNumber.getFullNumber());
                        }
                    }
                }
            }
        }
        long end2 = System.currentTimeMillis();
        AppLogger.logDebug(TAG, "TECT 4 = " + (end2 - finName));
        return phoneContact;
    }

    /**
     * The id here is the stored contact's own id; syncContactsDiff passes server contact ids to
     * it.
     */
    public ZangiContact getStoredContact(Long id) {
        return getAccountService().getContactByLongId(id);
    }

    @Override
    public void syncZangiNumbers(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) return;

        List<String> copy = new ArrayList<String>(numbers);
        ServiceResult<List<String>> result = ZangiHttpService.getInstance().checkNumbers(copy, false);
        if (result == null || !result.isOk()) return;

        List<String> body = result.getBody();
        if (body != null && !body.isEmpty()) {
            for (String number : body) {
                ZangiNumber zangiNumber = Engine.getInstance().getServicesR().getContactNumber(number);
                if (zangiNumber == null) {
                    zangiNumber = new ZangiNumber();
                    zangiNumber.setContactExtId(0L);
                    zangiNumber.setZangi(true);
                    zangiNumber.setName(number);
                    zangiNumber.setNumber(number);
                    zangiNumber.setFullNumber(number);
                    Engine.getInstance().getServicesR().saveNumber(zangiNumber);
                } else {
                    zangiNumber.setZangi(true);
                    Engine.getInstance().getServicesR().updateNumber(zangiNumber);
                }
                // List.remove(Object) removes only the first equal entry.
                copy.remove(number);
            }

            // The list-changed notification is posted only when the server reported at least one
            // number.
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONTACT_LIST_CHANGED, new Intent());
        }

        // numbers the server did not report back
        for (String number : copy) {
            ZangiNumber zangiNumber = Engine.getInstance().getServicesR().getContactNumber(number);
            if (zangiNumber != null) {
                zangiNumber.setZangi(false);
                Engine.getInstance().getServicesR().updateNumber(zangiNumber);
            }
        }
    }

    @Override
    public ZangiContact getPhoneContactInfo(String phoneNumber) {
        long startTime = System.currentTimeMillis();
        ZangiContact contact = ContactsHelper.findContactByPhone(context.getContentResolver(), phoneNumber);
        if (contact != null && contact.getExtId() != null)
            ContactsHelper.updateContactFromProfile(contact);
        AppLogger.logDebug(TAG, "getPhoneContactInfo Duration = " + (System.currentTimeMillis() - startTime));
        return contact;
    }

    @Override
    public ZangiContact findContactByNumber(String fullNumber) {
        long startTime = System.currentTimeMillis();
        String number = PhoneUtils.toInternationalNumber(fullNumber);
        ZangiContact contact = getContactCache().getContactByNumber(number.replace("+", ""), null);
        if (contact == null) {
            long extId = ContactsHelper.getContactIdByPhone(context.getContentResolver(), number);
            if (extId > 0) {
                contact = getContactWithDetails(extId);
            }
            AppLogger.logDebug(TAG, "getContactByNumber Duration = " + (System.currentTimeMillis() - startTime));
        }
        return contact;
    }

    @Override
    public ZangiContact getContactByEmail(String email) {
        ZangiContact contact = null;

        if (TextUtils.isEmpty(email)) {
            return null;
        }

        long startTime = System.currentTimeMillis();

        long extId = ContactsHelper.getContactIdByEmail(context.getContentResolver(), email);
        if (extId > 0) {
            contact = getContactWithDetails(extId);
            ZangiContact zangiContact = getContactById(extId);

            if (contact != null && zangiContact != null) {
                for (ZangiNumber phoneNumber : contact.getNumbers()) {
                    if (TextUtils.isEmpty(phoneNumber.getEmail())) continue;

                    for (ZangiNumber serverNumber : zangiContact.getNumbers()) {
                        if (!TextUtils.isEmpty(serverNumber.getEmail()) && serverNumber.getEmail().equals(phoneNumber.getEmail())) {
                            phoneNumber.setZangi(serverNumber.isZangi());
                            phoneNumber.setFullNumber(serverNumber.getFullNumber());
                            phoneNumber.setNumber(serverNumber.getFullNumber());
                        }
                    }
                }
            }
        }

        AppLogger.logDebug(TAG, "getContactByNumber Duration = " + (System.currentTimeMillis() - startTime));

        return contact;
    }
    @Override
    public ZangiContact getContactByNumber(String fullNumber) {
        return findContactByNumber(fullNumber);
    }

    @Override
    public List<ZangiContact> searchContacts(String searchString, int filterTag, boolean contactList) {
        synchronized (searchLock) {
            if (searchString == null || searchString.isEmpty()) {
                if (filterTag == 1) {
                    return getZangiContacts();
                } else {
                    return getAllContacts();
                }
            }

            List<ZangiContact> results = new ArrayList<>();

            List<ZangiContact> phoneContacts = ContactsHelper.searchContactsByName(searchString, contactList);
            Map<Long, Profile> profileMap = getAccountService().getProfilesMap(searchString, false);

            if (phoneContacts.size() > 0) {
                if (filterTag == 1) {
                    Set<ZangiContact> zangiContacts = getAccountService().getContactsTree(1);
                    for (ZangiContact zangiContact : zangiContacts) {
                        for (ZangiContact phoneContact : phoneContacts) {
                            if (zangiContact.getExtId().equals(phoneContact.getExtId())) {
                                try {
                                    // Removal is guarded because the profile map may not support
                                    // it; when it throws, the profile stays in the map and is
                                    // processed again in the leftover pass.
                                    if (profileMap != null)
                                        profileMap.remove(phoneContact.getExtId());
                                } catch (UnsupportedOperationException e) {
                                    AppLogger.logError(TAG, e.getMessage());
                                }

                                // With filterTag 1, only matches whose stored contact reports
                                // isZangi are returned.
                                if (zangiContact.isZangi()) {
                                    phoneContact.setZangi(true);
                                    ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                                    results.add(phoneContact);
                                }
                            }
                        }
                    }

                } else {
                    Set<ZangiContact> zangiContacts = getAccountService().getContactsTree(1);
                    // With any other filterTag, every name match is returned, and those whose
                    // stored counterpart reports isZangi are marked and given its profile.
                    for (ZangiContact phoneContact : phoneContacts) {
                        for (ZangiContact zangiContact : zangiContacts) {
                            if (zangiContact.getExtId().equals(phoneContact.getExtId())) {
                                try {
                                    if (profileMap != null)
                                        profileMap.remove(phoneContact.getExtId());
                                } catch (UnsupportedOperationException e) {
                                    AppLogger.logError(TAG, e.getMessage());
                                }

                                if (zangiContact.isZangi()) {
                                    phoneContact.setZangi(true);
                                    ContactsHelper.applyProfile(phoneContact, ContactsHelper.getNameFlags(phoneContact), zangiContact.getPpUriSuffix());
                                }
                            }
                        }
                        results.add(phoneContact);
                    }
                }
            }

            // Profiles not consumed above are matched against every phone contact by extId. Each
            // match is added as a flagged contact, using the profile's key as its profile suffix.
            if (profileMap != null && profileMap.size() > 0) {
                long startTime = System.currentTimeMillis();
                AppLogger.logDebug(TAG, "COMPAREING SEARCH start");
                List<ZangiContact> phoneContactList = ContactsHelper.getPhoneContacts(context, false);

                for (Map.Entry<Long, Profile> profileEntry : profileMap.entrySet()) {
                    Long key = profileEntry.getKey();
                    Profile profile = profileEntry.getValue();

                    for (ZangiContact phone : phoneContactList) {
                        if (key.equals(phone.getExtId())) {
                            ContactsHelper.applyProfile(phone, ContactsHelper.getNameFlags(phone), profile.getKey());
                            phone.setZangi(true);
                            results.add(phone);
                        }
                    }
                }
                AppLogger.logDebug(TAG, "COMPAREING SEARCH end dur = " + (System.currentTimeMillis() - startTime));
            }

            long startTime = System.currentTimeMillis();

            AppLogger.logDebug(TAG, "SORTING start");
            Collections.sort(results);
            AppLogger.logDebug(TAG, "SORTING end dur = " + (System.currentTimeMillis() - startTime));

            return results;
        }
    }

    /**
     * Built without a Handler, so onChange runs on whichever thread the platform delivers the
     * notification on, not on the main thread.
     */
    private class ContactObserver extends ContentObserver {
        public ContactObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback delegates with a null Uri, so both platform entry
            // points share one path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            AppLogger.logInfo(ContactSyncService.TAG, "!!!!!Contact externally changed =" + selfChange);

            if (uri != null) {
                AppLogger.logInfo("CONTACT ", "extId: " + uri.toString());
            }

            // restart the delay so a burst of changes triggers one check
            timer.cancel();
            // Cancelling stops the pending task and its thread. For example, changes at 0, 500 and
            // 1200 ms produce a single check at 3200 ms.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hasChanges = true;
                    fullSync = false;
                    startDiffCheck();
                }
            }, 2000);
        }
    }

    /**
     * Static flag that prevents double registration and avoids unregistering an observer that was
     * never registered.
     */
    private static boolean observerRegistered;

    @Override
    public void startDiffCheck() {
        AppLogger.logInfo(TAG, "!!!!BackgroundMode=" + Engine.getInstance().isBackgroundMode());
        boolean isBackground = SystemServiceManager.INSTANCE.isAppInBackground();
        boolean isLoggedIn = RegistrationManager.INSTANCE.isLoggedIn();
        boolean isSyncing = getSettingsStore().getBoolean(AppConstants.syncingKey, false);
        if (isBackground) {
            return;
        }
        if (!fullSync) {
            fullSync = true;
        }
        if (!isLoggedIn) return;
        if (isSyncing) return;

        hasChanges = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                syncContacts();
            }
        };
        MainApplication.Companion.getExecutor().submit(runnable);
    }

    /**
     * ids must be non-empty. The first id is broadcast as "deleteUser". Image cache keys are the
     * int extIds widened to long, as text.
     */
    private void invalidateContactsCache2(boolean _isImageCache, ArrayList<Integer> ids) {
        // Image cache entries are evicted first, so images requested after the broadcasts are
        // loaded again.
        for (Integer id : ids) {
            long userId = id.intValue();
            ImageMemoryCache.INSTANCE.evict(String.valueOf(userId));
        }

        AppLogger.logDebug(TAG, "invalidateContactsCache() + _isImageCache = " + _isImageCache);
        clearContactMap();
        Intent in = new Intent();
        // Carries the first id as the "deleteUser" extra; the same Intent is then used for both
        // the broadcast and the list-changed notification.
        in.putExtra("deleteUser", ids.get(0).longValue());
        deletedUserId = -1l;
        context.sendBroadcast(in);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONTACT_LIST_CHANGED, in);

        // Both callers in this class pass true, so the image-cache broadcast is sent on each
        // invalidation.
        if (_isImageCache) {
            Intent intent = new Intent("com.pcglobalco.bingotelapp.updateImageCache");
            context.sendBroadcast(intent);
        }

        // Per-contact notifications follow the list-level one, one for each id with the id widened
        // to long.
        for (Integer id : ids) {
            long userId = id.intValue();
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONTACT_CHANGED, userId);
        }
    }

    @Override
    public boolean isActive() {
        if (started) {
            return true;
        }
        AppLogger.logInfo(TAG, "!!!!!Start");
        this.started = true;
        getSettingsStore().putBoolean(AppConstants.syncingKey, false);
        try {
            if (ContextCompat.checkSelfPermission(MainApplication.Companion.getMainContext(), "android.permission.READ_CONTACTS") == 0) {
                registerObserver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean isSuspended() {
        AppLogger.logInfo(TAG, "Stop");
        this.started = false;
        unregisterObserver();
        return true;
    }

    ContactObserver contactObserver = new ContactObserver();

    public void registerObserver() {
        if (!observerRegistered) {
            AppLogger.logInfo(TAG, "!!!!!REGISTER CONTENT OBSERVER");
            // notifyForDescendants is false, so only notifications sent for Contacts.CONTENT_URI
            // itself reach the observer.
            MainApplication.Companion.getMainContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
            observerRegistered = true;
        }
    }

    @Override
    public void triggerContactCheck() {
        AppLogger.logInfo(TAG, "check contacts without changes");
        startDiffCheck();
    }

    @Override
    public void diffContactsOnly() {
        AppLogger.logInfo(TAG, "contacts diff only");
        boolean isSyncing = getSettingsStore().getBoolean(AppConstants.syncingKey, false);
        boolean isLoggedIn = RegistrationManager.INSTANCE.isLoggedIn();
        boolean previousSyncInProgress = getSettingsStore().getBoolean(AppConstants.syncDoneKey, false);

        if (!isLoggedIn) {
            return;
        }

        if (!isSyncing && previousSyncInProgress) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getSettingsStore().putBoolean(AppConstants.syncingKey, true, true);
                    syncContactsDiff();
                    getSettingsStore().putBoolean(AppConstants.syncingKey, false, true);
                }
            };
            MainApplication.Companion.getExecutor().submit(runnable);
        }
    }

    public void unregisterObserver() {
        AppLogger.logInfo(TAG, "!!!!!Stop monitoring");
        if (observerRegistered) {
            MainApplication.Companion.getMainContext().getContentResolver().unregisterContentObserver(contactObserver);
            observerRegistered = false;
        }
    }

    /**
     * Asks the server for changes since the stored sync time, starting from 0 when none is stored.
     * Each server contact is found locally by stored id, then by cache id, then by cache extId.
     * Matching numbers take the server's profile, flag and number, and are saved before the
     * contact is saved with flag false.
     */
    public void syncContactsDiff() {
        long last_sync_time = getSettingsStore().getLong(AppConstants.lastSyncTimeKey, 0);
        long currentTime = System.currentTimeMillis();
        try {
            ServiceResult<ZangiContactsSet> serviceResult = ZangiHttpService.getInstance().diffContacts(last_sync_time, false);
            if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                ZangiContactsSet body = serviceResult.getBody();
                List<ZangiContact> conts = body.getContacts();

                if (conts != null && conts.size() > 0) {
                    ProfileService profileService = Engine.getInstance().getServicesN();
                    for (ZangiContact zContact : conts) {
                        ZangiContact mainone = getStoredContact(zContact.getId());
                        if (mainone == null) {
                            mainone = getContactCache().findContactById(zContact.getId().longValue());
                        }
                        if (mainone == null && zContact.getExtId() != null) {
                            mainone = getContactCache().getContactById(zContact.getExtId());
                        }
                        if (mainone != null) {
                            Long extId = mainone.getExtId();
                            List<ZangiNumber> numbers = mainone.getNumbers();
                            for (ZangiNumber znum : numbers) {
                                for (ZangiNumber srvnum : zContact.getNumbers()) {
                                    // Numbers match on equal numbers, or on equal emails when both
                                    // entries have one.
                                    if ((znum.getNumber() != null && znum.getNumber().equals(srvnum.getNumber())) ||
                                            (znum.isHaveEmail() && srvnum.isHaveEmail() && znum.getEmail().equals(srvnum.getEmail()))) {
                                        znum.setProfile(srvnum.getProfile());
                                        znum.setZangi(srvnum.isZangi());
                                        znum.setNumber(srvnum.getNumber());
                                        profileService.saveNumberProfile(znum, extId);
                                    }
                                }
                            }
                            updateContact(mainone, false);
                        }

                        // Returning here skips the sync-time update below, so the next diff asks
                        // again from the old time.
                        if (!this.started) {
                            AppLogger.logInfo(TAG, "!!!!isStarted 3 " + this.started);
                            return;
                        }
                    }
                }
                // The time is advanced even when the server sent no contacts.
                getSettingsStore().putLong(AppConstants.lastSyncTimeKey, body.getSyncTyme(), true);
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
        }
    }
}
