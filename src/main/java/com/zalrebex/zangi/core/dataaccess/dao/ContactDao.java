/*
 * Reads and writes the contacts and numbers tables of a SQLite database, turning rows into
 * ZangiContact and ZangiNumber objects and back. A contact row is linked to its number rows by
 * numbers.contact_id matching contacts.extId. Lookups either join the two tables, so that
 * buildContact also reads one number from each joined row, or read the contact row alone and then
 * fetch its numbers with loadNumbers. saveContacts inserts a new contact's numbers before the
 * contact row, because insertNumbers sets the contact's zangi flag from them and picks the Profile
 * whose key becomes contact_pp_uri. Stored contacts go through updateContact, which deletes and
 * reinserts their numbers through updateNumbers. Reads use DatabaseConnections.getGroupReadDb,
 * writes use getGroupWriteDb, and many methods log exceptions and return an empty or null result.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactDao extends BaseDao<ZangiContact> {

    private final static String TAG = ContactDao.class.getSimpleName();
    /**
     * Columns requested when findById and findByExtId read a single contacts row. buildContact
     * looks up every one of these names, so the array must keep all of them.
     */
    private final String[] contactColumns = {"extId",
            "id",
            "name",
            "name_prefix",
            "name_suffix",
            "name_middle",
            "firstName",
            "lastName",
            "modifyDate",
            "version",
            "status",
            "contact_pp_uri",
            "favorite",
            "zangi"
    };

    /**
     * Columns requested by loadNumbers. The row handed to ZangiNumber(Cursor) carries just these
     * columns.
     */
    private final String[] numberColumns = {"id",
            "display_number",
            "display_email",
            "e164number",
            "label",
            "contact_id",
            "is_zangi",
            "is_favorite",
            "is_syncProfile"
    };

    /**
     * Source of the database connections for every method except getContactsByZangiFlag's
     * permission check, which uses Engine's context instead.
     */
    private Context context;

    public ContactDao(Context context) {
        this.context = context;
    }

    /**
     * Returns every number row whose contact_id equals the contact's extId, in query order. When
     * isSetZangi is true, the contact's zangi flag is ORed with each number's flag, so it can only
     * turn on here and never off. updateNumbers passes false so that reading the old numbers
     * leaves the flag alone. A null connection gives an empty list, and an error returns the
     * numbers read before it.
     */
    public List<ZangiNumber> loadNumbers(ZangiContact existContact, boolean isSetZangi) {
        List<ZangiNumber> out = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            // The extId is concatenated as text. A null extId gives "(contact_id = null)", which
            // matches no row in SQL.
            String whereClause = "(contact_id = " + existContact.getExtId() + ")";
            if (db != null) {
                cursor = db.query("numbers", numberColumns, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiNumber n = new ZangiNumber(cursor);
                        out.add(n);
                        if (isSetZangi) {
                            // For example, a contact stored with zangi false whose numbers carry
                            // false, true, false ends with zangi true.
                            existContact.setZangi(existContact.isZangi() || n.isZangi());
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            // Only the cursor is closed here; the db reference obtained from DatabaseConnections
            // is left open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return out;
    }

    /**
     * Returns the contact owning a number whose e164number equals the argument without its plus
     * signs, with all of that contact's numbers loaded. A null argument, no match or an error
     * gives null.
     */
    public ZangiContact findByE164Number(String e164Number) {
        if (e164Number == null)
            return null;

        // replace removes every '+', not only a leading one, so "+1555" is searched as "1555" and
        // "+1+2" as "12".
        if (e164Number.startsWith("+")) {
            e164Number = e164Number.replace("+", "");
        }

        ZangiContact contact = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The join can produce several rows, for example when several contacts hold the same
            // number. Only the first row is read.
            String findQuery ="SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.e164number = ?";
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                cursor = db.rawQuery(findQuery, new String[]{e164Number});
                // The row carries only contacts.* columns, so buildContact finds no display_number
                // and adds no number here.
                if (cursor != null && cursor.moveToFirst())
                    contact = readContact(cursor);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The row holds the contact's columns only: its numbers, and the app-user flag they give,
        // are read after it.
        if (contact != null) {
            contact.getNumbers().addAll(loadNumbers(contact, true));
        }
        return contact;
    }

    /**
     * Returns contacts whose name parts, display number or e164 number start with searchGiven.
     * zangiSearchFilter values other than 1 and 2 apply no flag filter. Results pass through a
     * sorted set, so the list follows ZangiContact's natural order. Rows that compare equal
     * collapse to one entry. When isSearchByName is true, each contact's numbers are replaced by
     * the single number row it matched on.
     */
    public List<ZangiContact> searchContacts(String searchGiven,  int zangiSearchFilter, boolean isSearchByName) {
        List<ZangiContact> contactList = new ArrayList<ZangiContact>();
        // TreeSet orders and deduplicates by ZangiContact's comparison. A contact matched through
        // three numbers yields three objects, and how many survive depends on that comparison.
        SortedSet<ZangiContact> contacts = Collections.synchronizedSortedSet(new TreeSet<ZangiContact>());
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String query = "";
                String like = " like ? ";

                int wildIndex = searchGiven.indexOf("%");

                // LIKE treats % and _ as wildcards. When either occurs, the ESCAPE clause is added
                // and each is prefixed with '!' so it matches literally. '!' itself is doubled
                // first so that existing '!' characters stay literal. Trace for "50%_!": doubling
                // gives "50%_!!", then "50!%_!!", then "50!%!_!!", and the suffix below makes it
                // "50!%!_!!%".
                if ((wildIndex != -1) || (searchGiven.indexOf("_") != -1)) {
                    like = like + " escape '!' ";
                    searchGiven = searchGiven.replaceAll("!", "!!");
                    searchGiven = searchGiven.replaceAll("%", "!%");
                    searchGiven = searchGiven.replaceAll("_", "!_");
                }

                // The trailing % makes this a prefix match: "ann" matches "Anna" and "Annette" but
                // not "Joann".
                String searchForContact = searchGiven + "%";
                query = "select c.*, n.* from contacts c INNER JOIN numbers n ON c.extId=n.contact_id where ";
                query += "(c.firstName" + like + " or c.lastName" + like + " or c.name" + like + " or c.name_middle" + like;
                query += " or c.name_prefix" + like + " or c.name_suffix" + like + " or n.display_number" + like + " or n.e164number" + like + " )";
                // The WHERE clause has eight placeholders, so the same pattern is passed eight
                // times. The filter-2 query keeps the same eight placeholders, so these args serve
                // it too.
                String[] args = new String[]{searchForContact, searchForContact, searchForContact, searchForContact,
                        searchForContact, searchForContact, searchForContact, searchForContact};
                // 1: only Zangi numbers, 2: only contacts without any Zangi number
                if (zangiSearchFilter == 1) {
                    // Filter 1 keeps only joined rows whose own number is flagged, so a contact
                    // can be found only through its flagged numbers.
                    query = query + " and n.is_zangi=1 ";
                } else if (zangiSearchFilter == 2) {
                    // For filter 2, the inner query sums is_zangi over each contact's numbers and
                    // keeps contacts whose sum is 0. For example, flags 0 and 0 are kept, while 0
                    // and 1 are dropped. Contacts with no numbers never pass the inner join, so
                    // they are never returned. The kept contacts are joined with numbers again so
                    // the number fields can be searched.
                    query = "select c.*, n.* from (SELECT *  from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0) as c INNER JOIN numbers n ON c.extId=n.contact_id where ";
                    query += "(c.firstName" + like + " or c.lastName" + like + " or c.name" + like + " or c.name_middle" + like;
                    query += " or c.name_prefix" + like + " or c.name_suffix" + like + " or n.display_number" + like + " or n.e164number" + like + " )";

                }
                c = db.rawQuery(query, args);
                if (c != null && c.moveToFirst()) {
                    do {
                        // The joined row has display_number, so buildContact also puts the matched
                        // number into the contact.
                        ZangiContact contact = buildContact(c, true);

                        if (isSearchByName) {
                            ZangiNumber zangiNumber = new ZangiNumber();
                            zangiNumber.setId(c.getLong(c.getColumnIndex("id")));
                            zangiNumber.setNumber(c.getString(c.getColumnIndex("display_number")));
                            zangiNumber.setEmail(c.getString(c.getColumnIndex("display_email")));
                            zangiNumber.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                            zangiNumber.setLabel(c.getString(c.getColumnIndex("label")));
                            zangiNumber.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                            zangiNumber.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                            ArrayList<ZangiNumber> zangiNumberList = new ArrayList<ZangiNumber>();
                            zangiNumberList.add(zangiNumber);
                            // Replaces the list buildContact filled, so the contact carries
                            // exactly the matched number. The favorite and sync-profile fields of
                            // this number are not set here.
                            contact.setNumbers(zangiNumberList);

                        }

                        contacts.add(contact);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // The set is copied in sorted order. After an error, the contacts gathered before it are
        // still returned.
        contactList = new ArrayList<ZangiContact>(contacts);
        return contactList;
    }

    /**
     * Without READ_CONTACTS permission, or if the permission check throws, an empty set is
     * returned before the database is touched.
     */
    public TreeSet<ZangiContact> getContactsByZangiFlag(int zangiFlag) {
        try {
            if (ContextCompat.checkSelfPermission(Engine.getInstance().getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                AppLogger.logError(TAG, "CANT READ CONTACTS< NO PERMISSION!!!");
                return new TreeSet<ZangiContact>();
            }
        } catch (Exception ex) {
            return new TreeSet<ZangiContact>();
        }
        TreeSet<ZangiContact> contacts = new TreeSet<ZangiContact>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // A zangiFlag of 1 selects contacts with at least one flagged number, and 0 selects
            // contacts whose numbers are all unflagged. Any other value leaves the cursor null and
            // yields an empty set.
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // 1: contacts with a Zangi number, 0: contacts without any Zangi number
                if (zangiFlag == 1) {
                    // Rows carry only contacts.* columns, so no numbers are attached. A contact
                    // with two flagged numbers gives two rows, and the TreeSet decides whether
                    // both are kept.
                    c = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
                } else if (zangiFlag == 0) {
                    // Same per-contact sum of is_zangi as in searchContacts: a sum of 0 means no
                    // flagged number, and contacts without numbers are absent.
                    c = db.rawQuery("select * from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0", null);
                }
                if (c != null && c.moveToFirst()) {
                    do {
                        ZangiContact c2 = buildContact(c, true);
                        contacts.add(c2);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return contacts;
    }

    /**
     * Returns contacts with at least one flagged number, without their numbers. Because it is a
     * list, a contact with two flagged numbers appears twice. The list is wrapped for synchronized
     * access.
     */
    public List<ZangiContact> getZangiContacts() {
        List<ZangiContact> contacts = java.util.Collections.synchronizedList(new ArrayList<ZangiContact>());
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                c = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
                if (c != null && c.moveToFirst()) {
                    do {
                        ZangiContact contact = readContact(c);
                        contacts.add(contact);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contacts;
    }

    /**
     * Always asks buildContact to read joined number columns when the cursor has them.
     */
    private ZangiContact readContact(Cursor cursor) {
        return buildContact(cursor, true);
    }

    /**
     * Case-insensitive scan that returns the first column with this name, or -1. Joins of
     * contacts.* with numbers.* expose two id columns with the contact's first, so scanning from
     * the start picks the contact id.
     */
    private int firstColumnIndex(Cursor cursor, String name) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i])) return i;
        }
        return -1;
    }

    /**
     * Builds a contact from the current cursor row. When isFal is true and the row also carries
     * number columns (a contacts-numbers join), that number is read into the contact as well.
     */
    private ZangiContact buildContact(Cursor cursor, boolean isFal) {
        ZangiContact contact = new ZangiContact();
        // getColumnIndex gives -1 for an absent column, and reading at -1 throws. Each cursor
        // passed here must therefore carry every contact column read below; callers catch the
        // exception.
        contact.setExtId(cursor.getLong(cursor.getColumnIndex("extId")));
        contact.setId(cursor.getLong(firstColumnIndex(cursor, "id")));
        contact.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
        // the name stored with the contact (the rows joined from other tables may lack it)
        if (cursor.getColumnIndex("name") >= 0) contact.setName(cursor.getString(cursor.getColumnIndex("name")));
        contact.setSuffix(cursor.getString(cursor.getColumnIndex("name_suffix")));
        contact.setPrefix(cursor.getString(cursor.getColumnIndex("name_prefix")));
        contact.setMiddleName(cursor.getString(cursor.getColumnIndex("name_middle")));
        contact.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        contact.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modifyDate")));
        contact.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        contact.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        contact.setPpUriSuffix(cursor.getString(cursor.getColumnIndex("contact_pp_uri")));
        // The stored zangi column sets the flag first; a joined number below can only raise it.
        contact.setZangi(cursor.getInt(cursor.getColumnIndex("zangi")) == 1);
        contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1);

        // Only join queries expose display_number. In a LEFT OUTER JOIN row of a contact without
        // numbers, the number columns exist but are null, and a ZangiNumber is still built from
        // that row.
        if (isFal && cursor.getColumnIndex("display_number") != -1) {
            ZangiNumber zangiNumber = new ZangiNumber(cursor);
            contact.setZangi(contact.isZangi() || zangiNumber.isZangi());
            contact.numbers.add(zangiNumber);

            // When no picture suffix is stored, the number's full number is used instead. For
            // example, an empty contact_pp_uri plus a full number of "15550100" gives the suffix
            // "15550100".
            if (contact.getPpUriSuffix() == null || contact.getPpUriSuffix().equals("")) {
                if (zangiNumber.getFullNumber() != null) {
                    contact.setPpUriSuffix(zangiNumber.getFullNumber());
                }
            }
        }
        return contact;
    }

    /**
     * Returns the first contact row whose id matches, or null. No numbers are loaded, so the zangi
     * flag is the stored column only.
     */
    public ZangiContact findById(long existContactId) {
        ZangiContact existContact = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            String whereClause = "(id = '" + existContactId + "')";
            if (db != null) {
                cursor = db.query("contacts", contactColumns, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    existContact = readContact(cursor);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return existContact;
    }

    /**
     * Returns the first contact row whose extId matches, or null, without numbers. saveContacts
     * uses this to choose between insert and update.
     */
    public ZangiContact findByExtId(long existContactId) {
        ZangiContact existContact = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            String whereClause = "(extId = '" + existContactId + "')";
            if (db != null) {
                cursor = db.query("contacts", contactColumns, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    existContact = readContact(cursor);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return existContact;
    }

    /**
     * Returns one entry per joined row. A contact with three numbers appears three times, each
     * copy carrying one of the numbers.
     */
    @Override
    public List<ZangiContact> getAllContacts() {
        List<ZangiContact> out = new ArrayList<ZangiContact>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // The LEFT OUTER JOIN keeps contacts that have no number rows.
                cursor = db.rawQuery("SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiContact contact = readContact(cursor);
                        out.add(contact);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return out;
    }

    /**
     * Inserts each number under the contact's extId in one transaction and stores each new row id
     * on its ZangiNumber. It also ORs each number's flag into the contact. It returns the attached
     * Profile with the highest completeness score, or null when no profile scores above 0, the
     * collection is null, or an error occurs. is_syncProfile is not written here.
     */
    private Profile insertNumbers(ZangiContact c) {
        Collection<ZangiNumber> numbersPack = c.getNumbers();
        if (numbersPack == null)
            return null;

        Profile profile = null;
        SQLiteStatement insertSt = null;
        try {
            // Profiles are keyed by score, so two with the same score overwrite each other and the
            // later number's profile wins. For example, scores 2, 4 and 4 keep the profile of the
            // second 4.
            TreeMap<Integer, Profile> profiles = new TreeMap<Integer, Profile>();
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            insertSt = db.compileStatement("INSERT INTO numbers (display_number,display_email,e164number,label,contact_id,is_zangi,is_favorite) VALUES (?,?,?,?,?,?,?)");
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                for (ZangiNumber ze : numbersPack) {
                    Profile p = ze.getProfile();
                    if (p != null) {
                        // The key is set to the number's full number before scoring, so a
                        // non-empty full number contributes its point.
                        p.setKey(ze.getFullNumber());
                        int comp = profileCompleteness(p);
                        profiles.put(comp, p);
                    }
                    insertSt.clearBindings();
                    if (ze.getNumber() == null)
                        insertSt.bindNull(1);
                    else
                        insertSt.bindString(1, ze.getNumber());
                    if (ze.getEmail() == null)
                        insertSt.bindNull(2);
                    else
                        insertSt.bindString(2, ze.getEmail());
                    if (ze.getE164Number() == null)
                        insertSt.bindNull(3);
                    else
                        insertSt.bindString(3, ze.getE164Number());
                    if (ze.getLabel() == null)
                        insertSt.bindNull(4);
                    else
                        insertSt.bindString(4, ze.getLabel());
                    insertSt.bindLong(5, c.getExtId());
                    insertSt.bindLong(6, ze.isZangi() ? 1 : 0);
                    // one Zangi number makes the contact a Zangi contact (its row is written after its numbers)
                    c.setZangi(c.isZangi() || ze.isZangi());
                    insertSt.bindLong(7, ze.isFavorite() ? 1 : 0);
                    // executeInsert returns the new row id, or -1 when the insert does not
                    // succeed.
                    ze.setId(insertSt.executeInsert());
                }
                // If any insert throws, this line is skipped and endTransaction rolls back every
                // number of this call. The ids and the zangi flag already set on the objects
                // remain.
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (!profiles.isEmpty()) {
                try {
                    // lastKey is the highest score. A best score of 0, for example a profile with
                    // no image, names or full number, returns no profile.
                    int lastKey = profiles.lastKey();
                    if (lastKey > 0)
                        profile = profiles.get(profiles.lastKey());
                } catch (NoSuchElementException e) {
                    AppLogger.logError(TAG, e.toString());
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        } finally {
            if (insertSt != null) {
                insertSt.close();
            }
        }
        return profile;
    }

    /**
     * Scores 3 for an image and 1 each for a first name, last name and key, so the range is 0 to
     * 6. An image with only a first name scores 4, and the image outweighs all three text fields
     * together.
     */
    public int profileCompleteness(Profile p) {
        String image = p.getImg();
        String fname = p.getFirstName();
        String lname = p.getLastName();
        String key = p.getKey();
        int s = 0;
        if (isNonEmpty(image)) {
            s = s + 3;
        }
        if (isNonEmpty(fname)) {
            s = s + 1;
        }
        if (isNonEmpty(lname)) {
            s = s + 1;
        }
        if (isNonEmpty(key)) {
            s = s + 1;
        }
        return s;
    }

    /**
     * Both null and "" count as empty; whitespace counts as content.
     */
    private boolean isNonEmpty(String s) {
        return !(s == null || s.isEmpty());
    }

    /**
     * Contacts without an extId are skipped. Those whose extId is already stored are passed to
     * updateContact with updateContact as its flag. Others have their numbers inserted and then
     * their row, all inside one outer transaction. insertNumbers and updateNumbers open their own
     * transactions; on Android, a nested transaction on the same connection that ends without
     * success makes the outer one roll back.
     */
    @Override
    public void saveContacts(Collection<ZangiContact> contacts, boolean updateContact) {
        if (contacts == null)
            return;

        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        SQLiteStatement st = null;
        try {
            st = db.compileStatement("INSERT INTO contacts (id,extId,name,firstName,lastName,modifyDate,version,status,name_prefix,name_suffix,name_middle,contact_pp_uri,favorite,zangi) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                for (ZangiContact contact : contacts) {
                    if (contact.getExtId() == null)
                        continue;
                    // Existence is decided by extId alone, so a stored contact with a new id is
                    // still updated, not inserted.
                    ZangiContact existContact = findByExtId(contact.getExtId());
                    if (existContact != null) {
                        updateContact(contact, updateContact);
                        continue;
                    }
                    // Numbers go first so that the zangi flag bound at column 14 and the key bound
                    // at column 12 already reflect them.
                    Profile p = insertNumbers(contact);
                    st.clearBindings();

                    if (contact.getId() != null) {
                        st.bindLong(1, contact.getId());
                    } else {
                        st.bindNull(1);
                    }
                    if (contact.getExtId() != null) {
                        st.bindLong(2, contact.getExtId());
                    } else {
                        st.bindNull(2);
                    }
                    String key = null;
                    if (p != null) {
                        AppLogger.logDebug(TAG, "PROF_ILE update() profile!=null");
                        key = p.getKey();
                    }
                    // TextUtils.isEmpty covers null and "", so missing names are stored as empty
                    // strings rather than NULL.
                    st.bindString(3, TextUtils.isEmpty(contact.getName()) ? "" : contact.getName());
                    st.bindString(4, TextUtils.isEmpty(contact.getFirstName()) ? "" : contact.getFirstName());
                    st.bindString(5, TextUtils.isEmpty(contact.getLastName()) ? "" : contact.getLastName());
                    // A null modify date or status is stored as 0.
                    st.bindLong(6, contact.getModifiedDate() == null ? 0 : contact.getModifiedDate());
                    st.bindLong(7, contact.getVersion());
                    st.bindLong(8, contact.getStatus() == null ? 0 : contact.getStatus());
                    if (contact.getPrefix() != null) {
                        st.bindString(9, contact.getPrefix());
                    } else {
                        st.bindNull(9);
                    }
                    if (contact.getSuffix() != null) {
                        st.bindString(10, contact.getSuffix());
                    } else {
                        st.bindNull(10);
                    }
                    if (contact.getMiddleName() != null) {
                        st.bindString(11, contact.getMiddleName());
                    } else {
                        st.bindNull(11);
                    }
                    // contact_pp_uri receives the chosen profile's key, a number's full number,
                    // not contact.getPpUriSuffix(). It is NULL when no profile scored above 0.
                    if (key == null) {
                        st.bindNull(12);
                    } else {
                        st.bindString(12, key);
                    }
                    st.bindLong(13, contact.isFavorite() ? 1 : 0);
                    st.bindLong(14, contact.isZangi() ? 1 : 0);
                    // A throwing insert skips setTransactionSuccessful, so the inner finally rolls
                    // back the whole batch before the catch logs it.
                    st.executeInsert();
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * c must be non-null; only its extId is used.
     */
    public void deleteContact(ZangiContact c) {
        deleteByExtId(c.getExtId());
    }

    /**
     * Two separate deletes, the contact row and then its numbers, not wrapped in a transaction.
     * Errors are logged. A null extId gives "extId = null", which matches nothing.
     */
    public void deleteByExtId(Long extId) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseConnections.getGroupWriteDb(context);
            String where2 = "extId = " + extId;
            String where3 = "contact_id = " + extId;
            if (db != null) {
                db.delete("contacts", where2, null);
                db.delete("numbers", where3, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Removes every row of both tables. Exceptions propagate to the caller.
     */
    public void deleteAll() {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db != null) {
            db.delete("contacts", null, null);
            db.delete("numbers", null, null);
        }
    }

    /**
     * Replaces a contact's stored numbers with c.getNumbers(). It reads the old rows first,
     * deletes all rows under the contact's extId, optionally carries favorite flags over, and
     * reinserts through insertNumbers, whose chosen profile it returns.
     */
    public Profile updateNumbers(ZangiContact c, boolean updateFavorite) {
        //delete old numbers and insert new

        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        // Must run before the delete, otherwise there would be no old favorites to carry over.
        List<ZangiNumber> oldnums = loadNumbers(c, false);
        db.beginTransaction();
        try {
            String where = "contact_id = " + c.getExtId();
            db.delete("numbers", where, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "!!!!! can't delete contact numbers " + c.getExtId());
            AppLogger.logError(TAG, e.getMessage());
        }
        // The delete is committed only when it did not throw, since setTransactionSuccessful is
        // reached only on success.
        db.endTransaction();

        if (updateFavorite) {
            //preserve favorite flag
            for (ZangiNumber n0 : oldnums) {
                for (ZangiNumber n : c.getNumbers()) {
                    // Matching is by display number. An old "555" marked favorite gives any new
                    // "555" the favorite flag, and also clears it when the old one was not
                    // favorite. New numbers with no old match keep their own flag.
                    if (n0.getNumber() != null && n0.getNumber().equals(n.getNumber())) {
                        n.setFavorite(n0.isFavorite());
                    }
                }
            }
        }
        return insertNumbers(c);
    }

    /**
     * Sets the favorite column to i and rewrites zangi from the object, for the row with c's
     * extId. The extId must be non-null because toString is called on it. Exceptions propagate.
     */
    public void updateFavorite(ZangiContact c, int i) {
        if (c == null)
            return;
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues args = new ContentValues();
        args.put("favorite", i);
        args.put("zangi", c.isZangi() ? 1 : 0);
        String where = "(extId = ?)";
        String[] whereArgs = new String[]{c.getExtId().toString()};
        db.update("contacts", args, where, whereArgs);
        args.clear();
    }

    /**
     * Counts contact rows by selecting them all and reading getCount. It takes the writable
     * database straight from ZangiDatabaseHelper.DatabaseHolder, not from DatabaseConnections, and
     * returns 0 when the holder gives null.
     */
    public int countContacts() {
        int out = 0;
        if (ZangiDatabaseHelper.DatabaseHolder.getInstance(context) != null) {
            String selectQuery = "SELECT  * FROM contacts";

            SQLiteDatabase db = ZangiDatabaseHelper.DatabaseHolder.getInstance(context).getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            out = cursor.getCount();
            cursor.close();
        }
        return out;
    }

    /**
     * Returns contacts whose favorite column is 1. ZANGI or NON_ZANGI also require the stored
     * zangi column to be 1 or 0, and any other filter adds no condition. An empty
     * PhoneUtils.getDisplayName() returns an empty set first. The objects get no numbers, picture
     * suffix, version or status.
     */
    public TreeSet<ZangiContact> getFavoriteContacts(ContactFilter zangiFlag) {
        if (TextUtils.isEmpty(PhoneUtils.getDisplayName())) {
            return new TreeSet<ZangiContact>();
        }
        TreeSet<ZangiContact> out = new TreeSet<ZangiContact>();
        SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
        if (db != null) {
            String condition = "";
            switch (zangiFlag) {
                case ZANGI:
                    condition = " AND contacts.zangi = 1 ";
                    break;
                case NON_ZANGI:
                    condition = " AND contacts.zangi = 0 ";
            }
            Cursor c = db.rawQuery("SELECT * FROM contacts WHERE favorite = 1 " + condition, null);
            if (c != null && c.moveToFirst()) {
                do {
                    ZangiContact contact = new ZangiContact();
                    contact.setId(c.getLong(c.getColumnIndex("id")));
                    contact.setExtId(c.getLong(c.getColumnIndex("extId")));

                    contact.setModifiedDate(c.getLong(c.getColumnIndex("modifyDate")));
                    contact.setName(c.getString(c.getColumnIndex("name")));
                    contact.setFirstName(c.getString(c.getColumnIndex("firstName")));
                    contact.setLastName(c.getString(c.getColumnIndex("lastName")));
                    contact.setPrefix(c.getString(c.getColumnIndex("name_prefix")));
                    contact.setSuffix(c.getString(c.getColumnIndex("name_suffix")));
                    contact.setMiddleName(c.getString(c.getColumnIndex("name_middle")));
                    contact.setFavorite(1 == c.getInt(c.getColumnIndex("favorite")));
                    contact.setZangi(1 == c.getInt(c.getColumnIndex("zangi")));
                    out.add(contact);
                } while (c.moveToNext());
            }
            assert c != null;
            c.close();
        }
        return out;
    }

    /**
     * Writes c's fields over the stored contact row and replaces its numbers, keeping stored
     * favorites on matching numbers. With isFal false, prefix, suffix and middle name are written
     * too; with true, those stored columns stay unchanged. Errors are logged.
     */
    public void updateContact(ZangiContact c, boolean isFal) {
        if (c == null)
            return;
        try {
            String where = "";
            // An extId of 1 or more selects the row by extId. Otherwise the row is selected by id,
            // and the stored extId is copied into c so that its numbers are replaced under the
            // right contact_id.
            if (c.getExtId() != null && c.getExtId() >= 1) {
                where = "(extId = " + c.getExtId() + ")";
            } else {
                where = "(id = " + c.getId() + ")";
                // If no row has this id, c keeps its own extId, null or below 1, and updateNumbers
                // works under that value.
                ZangiContact exist = findById(c.getId());
                if (exist != null) {
                    c.setExtId(exist.getExtId());
                }
            }
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            // Numbers are replaced first so that the zangi flag written below already includes the
            // flags of the new numbers.
            Profile p = updateNumbers(c, true);
            String key = null;
            if (p != null) {
                AppLogger.logDebug(TAG, "PROF_ILE update() profile!=null");
                key = p.getKey();
            }
            ContentValues args = new ContentValues();
            args.put("id", c.getId());
            if (!isFal) {
                args.put("name_prefix", c.getPrefix());
                args.put("name_suffix", c.getSuffix());
                args.put("name_middle", c.getMiddleName());
            }
            args.put("name", c.getName());
            args.put("firstName", c.getFirstName());
            args.put("lastName", c.getLastName());
            args.put("modifyDate", c.getModifiedDate());
            args.put("version", c.getVersion());
            args.put("status", c.getStatus());
            // A null key stores NULL, clearing any previous picture suffix when no profile scored
            // above 0.
            args.put("contact_pp_uri", key);
            args.put("favorite", c.isFavorite() ? 1 : 0);
            args.put("zangi", c.isZangi() ? 1 : 0);
            // No matching row means nothing is written; no row is inserted.
            db.update("contacts", args, where, null);
            args.clear();
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Inserts one number, including its sync-profile flag, in its own transaction and stores the
     * new row id on the object. A null number is ignored.
     */
    public void insertNumber(ZangiNumber number) {
        if (number == null)
            return;
        SQLiteDatabase db = null;
        SQLiteStatement st = null;
        try {
            db = DatabaseConnections.getGroupWriteDb(context);
            st = db.compileStatement(
                    "INSERT INTO numbers (display_number,display_email,e164number,label,contact_id,is_zangi,is_favorite,is_syncProfile) VALUES (?,?,?,?,?,?,?,?)");
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                st.clearBindings();
                if (number.getNumber() == null)
                    st.bindNull(1);
                else
                    st.bindString(1, number.getNumber());
                if (number.getEmail() == null)
                    st.bindNull(2);
                else
                    st.bindString(2, number.getEmail());
                if (number.getE164Number() == null)
                    st.bindNull(3);
                else
                    st.bindString(3, number.getE164Number());
                if (number.getLabel() == null)
                    st.bindNull(4);
                else
                    st.bindString(4, number.getLabel());
                st.bindLong(5, number.getContactExtId());
                st.bindLong(6, number.isZangi() ? 1 : 0);
                st.bindLong(7, number.isFavorite() ? 1 : 0);
                st.bindLong(8, number.isSyncProfile() ? 1 : 0);
                number.setId(st.executeInsert());
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * Returns without writing when the number or its e164 value is null. Every row whose
     * display_number equals number.getNumber() is overwritten, whatever its contact. ContentValues
     * binds the Boolean flags as 1 or 0, which is the form the readers compare with 1.
     */
    public void updateNumber(ZangiNumber number) {
        if (number == null || number.getE164Number() == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("display_number", number.getNumber());
                values.put("display_email", number.getEmail());
                values.put("e164number", number.getE164Number());
                values.put("label", number.getLabel());
                values.put("contact_id", number.getContactExtId());
                values.put("is_zangi", number.isZangi());
                values.put("is_favorite", number.isFavorite());
                values.put("is_syncProfile", number.isSyncProfile());
                db.update("numbers", values, "display_number = ?", new String[]{number.getNumber()});
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes every row whose display number equals the argument, then every row whose display
     * email does. An empty or null argument is ignored.
     */
    public void deleteNumber(String toDel) {
        if (toDel == null || toDel.isEmpty()) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("numbers", "display_number = ?", new String[]{toDel});
                db.delete("numbers", "display_email = ?", new String[]{toDel});
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Text containing '@' is looked up as an email; anything else must equal a display number or
     * an e164 number. Only one row is read, with no ordering. A null or empty argument, no match
     * or an error gives null.
     */
    public ZangiNumber findNumber(String number) {
        if (number == null || number.isEmpty()) return null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ZangiNumber ret = null;
        try {
            db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String selection;
                String[] selectionArgs;
                if (number.contains("@")) {
                    selection = "(display_email = ?)";
                    selectionArgs = new String[]{number};
                } else {
                    selection = "(display_number = ? OR e164number = ?)";
                    selectionArgs = new String[]{number, number};
                }
                String orderBy = null;
                String limit = "1";
                cursor = db.query(
                        "numbers",
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy,
                        limit);

                if (cursor != null && cursor.moveToFirst()) {
                    ret = new ZangiNumber();
                    ret.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    ret.setNumber(cursor.getString(cursor.getColumnIndex("display_number")));
                    ret.setEmail(cursor.getString(cursor.getColumnIndex("display_email")));
                    ret.setFullNumber(cursor.getString(cursor.getColumnIndex("e164number")));
                    ret.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                    ret.setContactExtId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                    ret.setZangi(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1);
                    ret.setFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1);
                    ret.setSyncProfile(cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1);
                    // A row matched by display number with no e164 value takes the searched text
                    // as its full number. For example, "555-0100" becomes the full number when
                    // e164number is null.
                    if (ret.getFullNumber() == null && !number.contains("@")) {
                        ret.setFullNumber(number);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Sets is_syncProfile to 1 on every row whose email equals email or whose display number
     * equals number. No exception is caught here.
     */
    public void markNumbersSynced(String number, String email) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db == null) return;

        ContentValues values = new ContentValues();
        values.put("is_syncProfile", 1);

        String whereClause = "(display_email = ? OR display_number = ?)";
        String[] whereArgs = new String[]{email, number};

        db.update("numbers", values, whereClause, whereArgs);
    }

    /**
     * Resets is_syncProfile to 0 on every number row. The query only checks that the table has at
     * least one row before updating, and exceptions are silently ignored.
     */
    public void clearSyncProfileFlags() {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db == null) return;

        Cursor tmp = null;

        try {
            tmp = db.query("numbers", null, null, null, null, null, null);
            if (tmp != null && tmp.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("is_syncProfile", 0);
                db.update("numbers", values, null, null);
            }
        } catch (Exception e) {
        } finally {
            if (tmp != null) {
                tmp.close();
            }
        }
    }
}
