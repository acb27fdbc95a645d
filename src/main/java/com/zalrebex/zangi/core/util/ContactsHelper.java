/*
 * Reads the device address book through the Android contacts provider and turns rows into contact
 * and number objects for the app. The row-level loaders (contact list, phone rows, data versions,
 * lookup keys) feed higher-level calls that join their results by contact id, which is the
 * contact's ext id. The search helpers combine provider lookups, the engine's stored contacts and
 * saved profiles. All shared state is local to each call, so the static methods can be called in
 * any order. Provider failures are caught and logged, and the method then returns an empty, null
 * or -1 result.
 */
package com.zalrebex.zangi.core.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import androidx.collection.ArrayMap;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactsHelper {

    private static String CONTACTS_PACKAGE = "com.android.contacts";
    private final static String LOG_TAG = "s";

    /**
     * Loads the phone rows of a single contact into that contact's number list and returns the
     * same contact object. Seeding the map with the list from getNumbers() makes readNumbers
     * append to that list and skip rows that compare equal to an entry already in it. If
     * getNumbers() returns null, the first matching row fails inside readNumbers, which logs the
     * error and stops.
     */
    public static ZangiContact fillNumbersFromPhone(Context context, ZangiContact zangiContact) {
        ArrayMap<Long, List<ZangiNumber>> map = new ArrayMap<>();
        ContentResolver contentResolver = context.getContentResolver();
        String extId = String.valueOf(zangiContact.getExtId());
        map.put(zangiContact.getExtId(), zangiContact.getNumbers());
        String[] projection;
        // NORMALIZED_NUMBER is only requested from Jelly Bean on, and readNumbers reads that
        // column under the same version test, so the two checks must stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }

        try {
            // The contact id is passed as a selection argument rather than concatenated, so the
            // provider matches it as a value.
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id = ?", new String[]{extId}, null);
            readNumbers(cursor, map, NumberType.PHONE);
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        }
        return zangiContact;
    }

    /**
     * Builds a map from contact id to every phone number on the device in one query over all phone
     * rows. Rows with contact id 0 are excluded. A contact with no phone rows gets no key, and
     * fillVersionsAndNumbers relies on that.
     */
    public static ArrayMap<Long, List<ZangiNumber>> loadPhoneNumbers(ContentResolver contentResolver) {
        ArrayMap<Long, List<ZangiNumber>> map = new ArrayMap<>();
        String[] projection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }

        try {
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id<>0", null, null);
            readNumbers(cursor, map, NumberType.PHONE);
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        }

        return map;
    }

    /**
     * Walks every row of the cursor, builds one number object per row with a non-null value, and
     * groups the objects by contact id in the given map, creating a list the first time an id is
     * seen. The cursor is always closed in the finally block, so callers must not use it
     * afterwards. A failure on any row logs and ends the walk, keeping the rows already added.
     */
    private static void readNumbers(Cursor cursor, ArrayMap<Long, List<ZangiNumber>> map, NumberType type) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String normalizedNumber = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // On older versions normalizedNumber stays null, so the full number is
                        // null there.
                        normalizedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int isFavorite = Integer.valueOf(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)));
                    // STARRED is 1 for starred contacts; any other value counts as not favorite.
                    boolean favorite = isFavorite == 1;
                    if (number != null) {
                        ZangiNumber zn = new ZangiNumber();
                        String label = "";
                        if (type == NumberType.PHONE) {
                            // Phone numbers lose spaces, dashes and parentheses, so "+1 (555)
                            // 010-2030" is stored as "+15550102030". The label comes from the TYPE
                            // column.
                            number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                            label = getPhoneTypeLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                            zn.setNumber(number);
                        } else if (type == NumberType.EMAIL) {
                            // The email branch keeps dashes and removes only spaces and
                            // parentheses, then stores the value as the email instead of the
                            // number.
                            number = number.replace(" ", "").replace("(", "").replace(")", "");
                            label = getEmailTypeLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                            zn.setEmail(number);
                        }
                        zn.setLabel(label);
                        zn.setZangi(false);
                        zn.setFavorite(favorite);
                        zn.setFullNumber(normalizedNumber);
                        zn.setContactExtId(contactId);
                        // Duplicates are detected with compareTo, so two rows that compare as 0
                        // for the same contact keep only the first.
                        if (map.containsKey(contactId)) {
                            List<ZangiNumber> znList = map.get(contactId);
                            boolean isNew = true;
                            for (ZangiNumber num : znList) {
                                if (zn.compareTo(num) == 0) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                znList.add(zn);
                            }
                        } else {
                            List<ZangiNumber> znList = new ArrayList<>();
                            znList.add(zn);
                            map.put(contactId, znList);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a lookup-style photo URI of the form lookup URI, then lookup key, then contact id,
     * then the photo directory. Each call performs a provider query for the key.
     */
    public static Uri getPhotoThumbUri(Long ids) {
        // Ids of zero or below have no contact row, so null is returned before any query.
        if (ids <= 0) {
            return null;
        }
        String lookupKey = getLookupKey(ids);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        uri = ContentUris.withAppendedId(uri, ids);
        uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return uri;
    }

    /**
     * Returns the LOOKUP_KEY of the contact with the given _ID, or an empty string when the id is
     * null, no row matches or the query fails. It uses the application's main context, not a
     * caller-supplied one.
     */
    public static String getLookupKey(Long id) {
        if (id == null) {
            return "";
        }

        Context context = MainApplication.Companion.getMainContext();
        String lookupKey = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID},
                    ContactsContract.Contacts._ID + " = ?",
                    new String[]{id.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int sourceIndex = 0;
                    // Index 0 is LOOKUP_KEY because it is first in the projection; reordering the
                    // projection changes what is read here.
                    lookupKey = cursor.getString(sourceIndex);
                }
            }
        } catch (Exception ex) {
            AppLogger.logInfoException(LOG_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lookupKey;
    }

    /**
     * Produces one number per contact that changes whenever any of its data rows changes, by
     * summing DATA_VERSION over all data rows of the contact. For example, rows with versions 2, 5
     * and 1 give 8. Contact id 0 is excluded. On failure the entries already collected are
     * returned.
     */
    public static ArrayMap<Long, Integer> getDataVersions(ContentResolver contentResolver) {
        ArrayMap<Long, Integer> map = new ArrayMap<>();
        String[] projection = new String[]{ContactsContract.Data.DATA_VERSION, ContactsContract.Data.CONTACT_ID};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.CONTACT_ID + "<>0", null, null);
            if (cursor.moveToFirst()) {
                do {
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    int dataVersion = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                    // A contact usually has several data rows (name, phones, emails), so values
                    // are accumulated rather than overwritten.
                    if (map.containsKey(contactId)) {
                        Integer value = map.get(contactId);
                        map.put(contactId, value + dataVersion);
                    } else {
                        map.put(contactId, dataVersion);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Sends the contacts to the server via the HTTP service and returns the response body as a
     * contact set only when the status is SUCCESS. An IOException, a null result or any other
     * status gives null, and callers must handle that.
     */
    public static ZangiContactsSet importContacts(Collection<ZangiContact> contacts)  {
        ZangiHttpService hh = ZangiHttpService.getInstance();
        ServiceResult sR = null;
        try {
            AppLogger.logInfo(LOG_TAG, "trying importContacts startttttt ");
            sR = hh.importContacts(contacts);
            AppLogger.logInfo(LOG_TAG, "trying importContacts endd ");
        } catch (IOException e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        }
        if (sR != null && sR.getStatus() == ServiceResultEnum.SUCCESS) {
            AppLogger.logInfo(LOG_TAG, "Contacts from server!!!!!" + ((ZangiContactsSet) sR.getBody()).getContacts().size());
            return (ZangiContactsSet) sR.getBody();
        } else {
            if (sR != null) {
                AppLogger.logInfo(LOG_TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + sR.getStatus());
            }
            return null;
        }
    }

    // The second flag is true when the contact has a non-empty, non-numeric name
    public static boolean[] getNameFlags(ZangiContact contact) {
        String name = contact.getName();
        // The result is true only for a name that is non-null, non-empty and does not parse as a
        // number once spaces are removed, so "555 0102" gives false and "Ana" gives true.
        boolean nameForbidden = false;
        if (name != null) {
            if (!name.isEmpty()) {
                if (!isNumeric(name.replaceAll(" ", ""))) {
                    nameForbidden = true;
                }
            }
        }
        // The first flag is always false here, so applyProfile always considers copying the
        // profile image suffix.
        return new boolean[]{false, nameForbidden};
    }

    /**
     * Fills missing details of a contact from its saved profile. The engine's stored contact with
     * the same ext id supplies the profile URI suffix. Nothing happens when that stored contact is
     * absent.
     */
    public static void updateContactFromProfile(ZangiContact obj) {
        boolean[] flags = getNameFlags(obj);
        // Because the first flag returned by getNameFlags is always false, this condition is
        // always true for flags from that method.
        if (!flags[0] || !flags[1]) {
            Engine en = Engine.getInstance();
            ZangiContact conZangiContact = en.getServicesR().getContactByIdSafe(obj.getExtId());
            if (conZangiContact != null) {
                applyProfile(obj, flags, conZangiContact.getPpUriSuffix());
            }
        }
    }

    /**
     * Copies data from the profile identified by ppUriSuffix into the contact. A false first flag
     * lets a non-empty profile image set the contact's suffix. A false second flag replaces the
     * name fields with the profile's display name. A null or empty suffix, or no profile for it,
     * leaves the contact unchanged.
     */
    public static void applyProfile(ZangiContact obj, boolean[] flags, String ppUriSuffix) {
        if (ppUriSuffix == null || ppUriSuffix.isEmpty()) return;
        Engine en = Engine.getInstance();
        Profile conProfile = en.getServicesR().getProfile(ppUriSuffix);
        if (conProfile != null) {
            if (!flags[0]) {
                String img = conProfile.getImg();
                if (img != null && !img.isEmpty()) {
                    obj.setPpUriSuffix(ppUriSuffix);
                }
            }

            if (!flags[1]) {
                String name = ProfileManager.getDisplayName(conProfile, "");
                if (!name.isEmpty()) {
                    // The first word becomes the first name and the rest, after removing the first
                    // word and its following space, becomes the last name: "Ana Maria Lopez" gives
                    // "Ana" and "Maria Lopez", and "Ana" alone gives an empty last name.
                    String[] arr = name.split(" ");
                    String firstName = arr[0];
                    String lastName = "";
                    if (arr.length >= 2)
                        lastName = name.replace(arr[0] + " ", "");
                    obj.setFirstName(firstName);
                    obj.setLastName(lastName);
                    obj.setName(name);
                    try {
                        // The group is the first character of the display name, so "Ana Maria
                        // Lopez" is grouped under "A". The name was checked non-empty, so
                        // substring(0, 1) has a character to take.
                        String str = name.substring(0, 1);
                        obj.setGroup(str);
                    } catch (Exception e) {
                        AppLogger.logError(LOG_TAG, "GROUPP");
                    }

                }
            }
        }
    }

    /**
     * Returns every device contact, sorted by the provider's primary sort key. It returns an empty
     * list when the contacts permission check fails. When _withoutEmails is false, the contacts
     * also get versions and phone numbers, and contacts with no phone rows are dropped.
     */
    public static List<ZangiContact> getPhoneContacts(Context context, boolean _withoutEmails) {
        List<ZangiContact> result = new ArrayList<>();
        // The permission is checked against the application's main context, not the context passed
        // in.
        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return result;
        }

        long start = System.currentTimeMillis();

        ContentResolver contentResolver = context.getContentResolver();
        List<ZangiContact> contacts = loadContacts(contentResolver);

        // With _withoutEmails true the contacts carry only names, ids, photo URIs and modified
        // dates, with no numbers or versions.
        if (!_withoutEmails) {
            fillVersionsAndNumbers(contentResolver, contacts);
        }

        long duration = System.currentTimeMillis() - start;
        AppLogger.logInfo(LOG_TAG, "!!!!!getPhoneDisplayContacts duration= " + duration);

        return contacts;
    }

    /**
     * Indexes getPhoneContacts by ext id. If two contacts share an id, the later one replaces the
     * earlier.
     */
    public static HashMap<Long, ZangiContact> getPhoneContactsMap(Context context, boolean _withoutEmails) {
        HashMap<Long, ZangiContact> resultMap = new HashMap<>();
        List<ZangiContact> resultTmp = getPhoneContacts(context, _withoutEmails);
        if (resultTmp != null && resultTmp.size() > 0) {
            for (ZangiContact zangiContact : resultTmp) {
                resultMap.put(zangiContact.getExtId(), zangiContact);
            }
        }
        return resultMap;
    }

    /**
     * Returns null when the permission is missing or the contact does not qualify in
     * queryContactById. Otherwise the contact is returned with its phone numbers loaded.
     */
    public static ZangiContact getContactById(Context context, Long contactId) {
        ZangiContact zangiContact = queryContactById(context.getContentResolver(), contactId);
        if (zangiContact != null) {
            zangiContact = fillNumbersFromPhone(context, zangiContact);
        }
        return zangiContact;
    }

    /**
     * Reads one row per contact from the Contacts table and maps it to a contact with name, ext
     * id, modified timestamp, split first and last name, status 0 and thumbnail URI. Numbers and
     * versions are not loaded here.
     */
    public static List<ZangiContact> loadContacts(ContentResolver contentResolver) {
        // A synchronized list is returned, so callers may share it across threads for single
        // operations. Iteration still needs external locking.
        List<ZangiContact> contacts = Collections.synchronizedList(new ArrayList<ZangiContact>());
        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return contacts;
        }
        String[] projection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        } else {
            projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        }

        Cursor cursor = null;

        try {
            // _ID<>0 skips any row with id 0, and sorting by SORT_KEY_PRIMARY gives the address
            // book's alphabetical order.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "<>0", null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Declared outside the loop, so on versions before Jelly Bean MR2 every
                    // contact gets 0 as its modified date.
                    long lastModified = 0;
                    do {
                        Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            lastModified = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                        }

                        ZangiContact zangiContact = new ZangiContact();
                        zangiContact.setName(displayName);
                        zangiContact.setExtId(id);
                        zangiContact.setModifiedDate(lastModified);

                        // The display name is split on single spaces and used as first and last
                        // name only when there are exactly two parts. "Ana Lopez" gives "Ana" and
                        // "Lopez", while "Ana Maria Lopez" keeps the whole name as the first name
                        // with an empty last name.
                        if (!TextUtils.isEmpty(displayName)) {
                            String[] firstNlast = displayName.split(" ");
                            if (firstNlast.length == 2) {
                                zangiContact.setFirstName(firstNlast[0]);
                                zangiContact.setLastName(firstNlast[1]);
                            } else {
                                zangiContact.setFirstName(displayName);
                                zangiContact.setLastName("");
                            }
                        }
                        zangiContact.setStatus(0);
                        if (photoUri != null) {
                            zangiContact.setImageUri(Uri.parse(photoUri));
                        }
                        contacts.add(zangiContact);
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
            // Any failure discards the rows read so far, so callers get either the full list or an
            // empty one.
            contacts.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Looks up one contact by _ID with the same mapping as loadContacts, minus the modified date.
     * It returns null when the permission check fails, no row matches or the query fails.
     */
    private static ZangiContact queryContactById(ContentResolver contentResolver, Long contactId) {
        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return null;
        }
        String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        ZangiContact zangiContact = null;
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                    ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        int display_name_source = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                        // Only a name from a source ranked above EMAIL in DisplayNameSources
                        // builds a contact. A contact whose name is undefined or taken from an
                        // email address gives null.
                        if (display_name_source > ContactsContract.DisplayNameSources.EMAIL) {
                            zangiContact = new ZangiContact();
                            zangiContact.setName(displayName);
                            zangiContact.setExtId(id);
                            String[] firstNlast = displayName.split(" ");
                            if (firstNlast.length == 2) {
                                zangiContact.setFirstName(firstNlast[0]);
                                zangiContact.setLastName(firstNlast[1]);
                            } else {
                                zangiContact.setFirstName(displayName);
                                zangiContact.setLastName("");
                            }
                            if (photoUri != null) {
                                zangiContact.setImageUri(Uri.parse(photoUri));
                            }
                            zangiContact.setStatus(0);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiContact;
    }

    /**
     * Finds a contact through the provider's PhoneLookup filter URI, which matches numbers the way
     * the dialer does, limited to contacts with phone numbers. It returns null for missing
     * permission, empty input, no match or failure.
     */
    public static ZangiContact findContactByPhone(ContentResolver resolver, String paramString) {
        Cursor c = null;
        ZangiContact zangiContact = null;
        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return null;
        }

        if (NumberUtils.isNullOrEmpty(paramString)) {
            return null;
        }

        Long id = 0L;
        // Uri.encode keeps characters such as '+' and '#' from breaking the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(paramString));
        try {
            c = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, "has_phone_number<>0", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Every matching row builds a new contact, so when several contacts share the
                    // number the last row wins.
                    do {
                        String name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        String photoUri = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                        zangiContact = new ZangiContact();
                        zangiContact.setName(name);
                        String[] firstNlast = name.split(" ");
                        if (firstNlast.length == 2) {
                            zangiContact.setFirstName(firstNlast[0]);
                            zangiContact.setLastName(firstNlast[1]);
                        } else {
                            zangiContact.setFirstName(name);
                            zangiContact.setLastName("");
                        }
                        zangiContact.setExtId(id);
                        if (photoUri != null) {
                            zangiContact.setImageUri(Uri.parse(photoUri));
                        }
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return zangiContact;
    }

    /**
     * Returns the contact id for a phone number via the same PhoneLookup query as
     * findContactByPhone, or -1 for missing permission, empty input, no match or failure. With
     * several matches, the id of the last row is returned.
     */
    public static long getContactIdByPhone(ContentResolver resolver, String paramString) {
        Cursor c = null;
        long id = -1;

        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return -1;
        }

        if (NumberUtils.isNullOrEmpty(paramString)) {
            return -1;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(paramString));
        try {
            c = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, "has_phone_number<>0", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Returns the contact id whose email matches the given text via the Email filter URI, or -1
     * for missing permission, empty input, no match or failure. The last matching row decides the
     * result.
     */
    public static long getContactIdByEmail(ContentResolver resolver, String paramString) {
        Cursor c = null;
        long id = -1;

        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return -1;
        }

        if (NumberUtils.isNullOrEmpty(paramString)) {
            return -1;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(paramString));
        try {
            c = resolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        id = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Searches contacts whose names match the filter text, limited to contacts with a non-empty
     * display name and at least one phone number, in sort-key order. The result only has names and
     * ext ids unless _withPhone is true. It returns an empty list when the permission check fails.
     */
    public static List<ZangiContact> searchContactsByName(String paramString, boolean _withPhone) {
        List<ZangiContact> result = new ArrayList<>();
        Cursor c = null;

        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return result;
        }

        ContentResolver contentResolver = Engine.getInstance().getContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(paramString));
        String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        try {
            // The selection adds DISPLAY_NAME<>'' and HAS_PHONE_NUMBER<>0 on top of the provider's
            // own name filtering.
            c = contentResolver.query(uri, projection, ContactsContract.Contacts.DISPLAY_NAME + "<>''" + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
            if (c.moveToFirst()) {
                do {
                    Long id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    if (id > 0) {
                        ZangiContact zangiContact = new ZangiContact();
                        String[] firstNlast = displayName.split(" ");
                        if (firstNlast.length == 2) {
                            zangiContact.setFirstName(firstNlast[0]);
                            zangiContact.setLastName(firstNlast[1]);
                        } else {
                            zangiContact.setFirstName(displayName);
                            zangiContact.setLastName("");
                        }
                        zangiContact.setExtId(id);
                        // contains() depends on the contact type's equals, which decides whether
                        // two rows count as the same entry.
                        if (!result.contains(zangiContact)) {
                            result.add(zangiContact);
                        }
                    }
                } while (c.moveToNext());
            }

            // Filling numbers also removes any match that has no phone rows, and it loads all
            // device numbers and versions, not just those of the matches.
            if (_withPhone) {
                fillVersionsAndNumbers(contentResolver, result);
            }
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Joins contacts to data versions and phone numbers by ext id. Each contact gets its summed
     * version if one exists and its phone list if one exists. A contact with no phone rows is
     * removed from the list through the iterator, so the list passed in must support removal.
     */
    private static void fillVersionsAndNumbers(ContentResolver contentResolver, List<ZangiContact> list) {
        ArrayMap<Long, Integer> versions = getDataVersions(contentResolver);
        ArrayMap<Long, List<ZangiNumber>> numbers = loadPhoneNumbers(contentResolver);
        Iterator<ZangiContact> resultIt = list.iterator();

        while (resultIt.hasNext()) {
            ZangiContact tmp = resultIt.next();
            Integer version = versions.get(tmp.getExtId());
            if (version != null) {
                tmp.setVersion(version);
            }
            List<ZangiNumber> nmbrs = numbers.get(tmp.getExtId());
            if (nmbrs != null) {
                tmp.setNumbers(nmbrs);
            } else {
                resultIt.remove();
            }
        }
    }

    /**
     * Searches the engine's stored contacts with the query and a limit or mode value passed
     * straight through. With _addNmbr true, each contact is expanded to one entry per matching
     * number, and those entries have display numbers and profile data applied. It returns an empty
     * list when the permission check fails.
     */
    public static List<ZangiContact> searchContactsByNumber(String paramString, int paramInt, boolean _addNmbr) {
        if (!PermissionHelper.checkPermission(MainApplication.Companion.getMainContext(), 1006, false, null)) {
            return new ArrayList<>();
        }

        // Only a query that parses as a whole number (an optional leading '+') is cleaned, so "+1
        // 555 0102" is left unchanged because its spaces make it fail the numeric test.
        String num = paramString;
        boolean numericNumber = isNumeric(num);
        if (numericNumber) {
            num = num.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        }

        Engine en = Engine.getInstance();
        List<ZangiContact> result = en.getServicesR().getContactsByJid(num, paramInt, _addNmbr);
        if (_addNmbr) {
            List<ZangiContact> result_modified = new ArrayList<>();
            for (ZangiContact zc : result) {
                zc.setNumberSearch(numericNumber);

                // Contacts stored without numbers are filled from the device. The list is set to
                // empty first so readNumbers has a list to append to.
                if (zc.getNumbers() == null || zc.getNumbers().size() == 0) {
                    if (zc.getNumbers() == null) {
                        zc.setNumbers(new ArrayList<ZangiNumber>());
                    }
                    zc = fillNumbersFromPhone(MainApplication.Companion.getMainContext(), zc);
                }

                // A contact with exactly one number is kept as-is with that number displayed,
                // whether or not the number matches the query.
                if (zc.getNumbers().size() == 1) {
                    zc.setDisplayNumber(zc.getNumbers().get(0).getNumber());
                    result_modified.add(zc);
                } else {
                    for (int i = 0; i < zc.getNumbers().size(); i++) {
                        String uNmbr = zc.getNumbers().get(i).getNumber().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        // Numeric queries keep only numbers whose cleaned form starts with the
                        // query, with or without '+'. Query "555" keeps "5550102" and "+5550102"
                        // but not "15550102". Non-numeric queries keep every number.
                        if (!numericNumber || uNmbr.startsWith(num) || uNmbr.startsWith("+" + num)) {
                            ZangiContact tmp = new ZangiContact();
                            tmp.setName(zc.getName());
                            List<ZangiNumber> numbers_tmp = new ArrayList<>();
                            numbers_tmp.add(zc.getNumbers().get(i));
                            tmp.setNumbers(numbers_tmp);
                            tmp.setExtId(zc.getExtId());
                            tmp.setDisplayNumber(zc.getNumbers().get(i).getNumber());

                            // The new entry has only a name, so its flags depend on that name, and
                            // a numeric or empty name lets the profile name replace it.
                            boolean[] flags = getNameFlags(tmp);
                            applyProfile(tmp, flags, zc.getPpUriSuffix());

                            result_modified.add(tmp);
                        }
                    }
                }
            }
            return result_modified;
        } else {
            return result;
        }
    }

    /**
     * Selects how readNumbers cleans the value and which label table it uses. Every call shown
     * passes PHONE.
     */
    public static enum NumberType {
        PHONE(0),
        EMAIL(1);

        private final int value;

        NumberType(int value) {
            this.value = value;
        }
    }

    /**
     * Returns the raw contact ids of every phone row whose display name equals the given name,
     * ignoring spaces and case, so "ana lopez" matches "Ana Lopez". Each matching phone row adds
     * its id, so a raw contact with two numbers appears twice. The provider is queried for all
     * phone rows and filtered in memory.
     */
    public static ArrayList<Integer> findRawContactIds(Context context, String name) {
        ArrayList<Integer> rIds = new ArrayList<Integer>();
        if (name == null) {
            return rIds;
        }
        final Uri URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String[] INFO = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try {
            // Search for raw contacts by display name
            final Cursor cursor = context.getContentResolver().query(URI, INFO, null, null, null);
            if (cursor != null) {
                try {
                final int aggregId = cursor.getColumnIndex(INFO[0]);
                cursor.moveToFirst();
                do {
                    final String aggregateId = cursor.getString(aggregId);
                    final int number = cursor.getInt(cursor.getColumnIndex(INFO[1]));
                    // Rows with a null display name are skipped, so they never match even an empty
                    // search name.
                    if (aggregateId != null
                            && aggregateId.replace(" ", "").equalsIgnoreCase(name.replace(" ", ""))) {
                        rIds.add(number);
                    }
                } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }
            }
        } catch (final Exception e) {
            AppLogger.logError(LOG_TAG, "Crash");
        }
        return rIds;
    }

    /**
     * Tells whether the text parses as a whole number of type long after dropping one leading '+'.
     * "+123" and "-5" give true, while "12 34", "" and values beyond the long range give false
     * because parseLong throws.
     */
    public static boolean isNumeric(String str) {
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        try {
            long d = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Maps a Phone TYPE code to a lowercase label stored on the number. Any code not listed,
     * including an unknown future type, yields "default".
     */
    private static String getPhoneTypeLabel(int type) {
        String typeLabel = "default";
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                typeLabel = "custom";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                typeLabel = "home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                typeLabel = "mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                typeLabel = "work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                typeLabel = "fax_work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                typeLabel = "fax_home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                typeLabel = "pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                typeLabel = "other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                typeLabel = "callback";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                typeLabel = "car";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                typeLabel = "company_main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                typeLabel = "isdn";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                typeLabel = "main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                typeLabel = "other_fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                typeLabel = "radio";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                typeLabel = "telex";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                typeLabel = "tty_tdd";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                typeLabel = "work_mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                typeLabel = "work_pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                typeLabel = "assistant";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                typeLabel = "mms";
                break;
        }
        return typeLabel;
    }

    /**
     * Maps an Email TYPE code to a lowercase label. Unlisted codes yield "default".
     */
    public static String getEmailTypeLabel(int type) {
        String typeLabel = "default";
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                typeLabel = "custom";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeLabel = "home";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeLabel = "work";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                typeLabel = "other";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeLabel = "mobile";
                break;
        }
        return typeLabel;
    }
}
