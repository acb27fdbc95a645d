package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: contacts with phone numbers (one phone row each, as the provider keeps them) or
 * none, added or changed by a test, which notifies the provider's observers as the phone does.
 * Queries on contacts (one row a contact), phone rows, data rows and phone lookups answer with the
 * projection's columns; a selection "... = ?" picks one contact by id, other selections are not
 * applied. Email rows: none.
 */
public class ContactsStandIn extends ContentProvider {

    /** The phone rows: {contact id, name, number, last updated}; a contact without a number has one, with a null number. */
    private static final List<String[]> contacts = new ArrayList<>();

    /** Registers the provider and empties it. */
    public static void install() {
        contacts.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsStandIn.class).create(info);
    }

    /** Adds a contact with one mobile number (null: none); returns its id. */
    public static long add(String name, String number) {
        long id = contacts.isEmpty() ? 1 : Long.parseLong(contacts.get(contacts.size() - 1)[0]) + 1;
        contacts.add(new String[]{String.valueOf(id), name, number, String.valueOf(System.currentTimeMillis())});
        changed();
        return id;
    }

    /** Gives the contact with this id another number in place of its first; its last-updated time moves on. */
    public static void change(long id, String number) {
        rowsOf(id).get(0)[2] = number;
        touch(id);
    }

    /** Adds a further phone row (number) to the contact with this id; its last-updated time moves on. */
    public static void addNumber(long id, String number) {
        String[] first = rowsOf(id).get(0);
        contacts.add(contacts.indexOf(first) + rowsOf(id).size(), new String[]{first[0], first[1], number, first[3]});
        touch(id);
    }

    private static List<String[]> rowsOf(long id) {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : contacts) if (row[0].equals(String.valueOf(id))) rows.add(row);
        return rows;
    }

    private static void touch(long id) {
        String updated = String.valueOf(Math.max(System.currentTimeMillis(), Long.parseLong(rowsOf(id).get(0)[3]) + 1));
        for (String[] row : rowsOf(id)) row[3] = updated;
        changed();
    }

    private static void changed() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.contains("emails")) {
            return cursor;
        }
        String lookup = path.startsWith("/phone_lookup/") ? uri.getLastPathSegment().replace("+", "") : null;
        String last = null;
        for (String[] contact : contacts) {
            if (path.startsWith("/contacts") && contact[0].equals(last)) {
                continue;
            }
            last = contact[0];
            if (selection != null && selection.contains("?") && selectionArgs != null && !contact[0].equals(selectionArgs[0])) {
                continue;
            }
            if (contact[2] == null && !path.startsWith("/contacts")) {
                continue;
            }
            if (lookup != null && !contact[2].replace("+", "").endsWith(lookup) && !lookup.endsWith(contact[2].replace("+", ""))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(contact, projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(String[] contact, String name) {
        switch (name) {
            case ContactsContract.Contacts._ID:
            case ContactsContract.Data.CONTACT_ID:
                return Long.valueOf(contact[0]);
            case ContactsContract.Contacts.DISPLAY_NAME:
                return contact[1];
            case ContactsContract.CommonDataKinds.Phone.NUMBER:
                return contact[2];
            case ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER:
                return "+" + contact[2].replace("+", "");
            case ContactsContract.CommonDataKinds.Phone.TYPE:
                return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            case ContactsContract.Contacts.HAS_PHONE_NUMBER:
                return contact[2] == null ? 0 : 1;
            case ContactsContract.Data.DATA_VERSION:
                return 1;
            case ContactsContract.Contacts.DISPLAY_NAME_SOURCE:
                return ContactsContract.DisplayNameSources.STRUCTURED_NAME;
            case ContactsContract.Contacts.LOOKUP_KEY:
                return "lookup-" + contact[0];
            case ContactsContract.Contacts.STARRED:
                return 0;
            case ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP:
                return Long.valueOf(contact[3]);
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
