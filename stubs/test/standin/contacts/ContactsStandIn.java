package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: contacts with phone numbers (one phone row each, as the provider keeps them) or
 * none, and e-mail rows, added or changed by a test or written by the app (a raw contact, then its
 * name, phone and e-mail data rows, as one batch gives them; a raw contact deleted by its contact
 * id), which notifies the provider's observers as the phone does. A raw contact's id is its
 * contact's. Queries on contacts (one row a contact), phone rows, data rows, phone and e-mail
 * lookups answer with the projection's columns (none given: the contact's columns); a selection
 * "... = ?" or "_id=N" picks one contact by id, other selections are not applied. Photos are not kept.
 */
public class ContactsStandIn extends ContentProvider {

    /** The phone rows: {contact id, name, number, last updated, type}; a contact without a number has one, with a null number. */
    private static final List<String[]> contacts = new ArrayList<>();
    /** The e-mail rows, in the same form: {contact id, name, address, last updated, type}. */
    private static final List<String[]> emails = new ArrayList<>();
    private static long lastDataId;
    /** The columns a query with no projection answers, as the phone's provider answers all of a contact's. */
    private static final String[] CONTACT_COLUMNS = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};

    /** Registers the provider and empties it. */
    public static void install() {
        contacts.clear();
        emails.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsStandIn.class).create(info);
    }

    /** Adds a contact with one mobile number (null: none); returns its id. */
    public static long add(String name, String number) {
        long id = contacts.isEmpty() ? 1 : Long.parseLong(contacts.get(contacts.size() - 1)[0]) + 1;
        contacts.add(new String[]{String.valueOf(id), name, number, String.valueOf(System.currentTimeMillis()), String.valueOf(Phone.TYPE_MOBILE)});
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
        addNumber(id, number, Phone.TYPE_MOBILE);
        touch(id);
    }

    private static void addNumber(long id, String number, int type) {
        String[] first = rowsOf(id).get(0);
        if (first[2] == null) {
            first[2] = number;
            first[4] = String.valueOf(type);
        } else {
            contacts.add(contacts.indexOf(first) + rowsOf(id).size(), new String[]{first[0], first[1], number, first[3], String.valueOf(type)});
        }
    }

    private static List<String[]> rowsOf(long id) {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : contacts) if (row[0].equals(String.valueOf(id))) rows.add(row);
        return rows;
    }

    private static void touch(long id) {
        stamp(id);
        changed();
    }

    /** The contact's last-updated time moves on. */
    private static void stamp(long id) {
        String updated = String.valueOf(Math.max(System.currentTimeMillis(), Long.parseLong(rowsOf(id).get(0)[3]) + 1));
        for (String[] row : rowsOf(id)) row[3] = updated;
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
        projection = projection == null ? CONTACT_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = selection == null ? null : selection.contains("?") ? (selectionArgs == null ? null : selectionArgs[0])
                : selection.startsWith(ContactsContract.Contacts._ID + "=") ? selection.substring(4) : null;
        if (path.contains("emails")) {
            for (String[] email : emails) {
                if (!path.contains("/filter/") || email[2].equalsIgnoreCase(uri.getLastPathSegment())) {
                    cursor.addRow(row(email, projection));
                }
            }
            return cursor;
        }
        String lookup = path.startsWith("/phone_lookup/") ? uri.getLastPathSegment().replace("+", "") : null;
        String last = null;
        for (String[] contact : contacts) {
            if (path.startsWith("/contacts") && contact[0].equals(last)) {
                continue;
            }
            last = contact[0];
            if (id != null && !contact[0].equals(id)) {
                continue;
            }
            if (contact[2] == null && !path.startsWith("/contacts")) {
                continue;
            }
            if (lookup != null && !contact[2].replace("+", "").endsWith(lookup) && !lookup.endsWith(contact[2].replace("+", ""))) {
                continue;
            }
            cursor.addRow(row(contact, projection));
        }
        return cursor;
    }

    private static Object[] row(String[] contact, String[] projection) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = column(contact, projection[i]);
        }
        return row;
    }

    private static Object column(String[] contact, String name) {
        switch (name) {
            case ContactsContract.Contacts._ID:
            case ContactsContract.Data.CONTACT_ID:
            case ContactsContract.Data.RAW_CONTACT_ID:
                return Long.valueOf(contact[0]);
            case ContactsContract.Contacts.DISPLAY_NAME:
                return contact[1];
            case ContactsContract.CommonDataKinds.Phone.NUMBER:
                return contact[2];
            case ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER:
                // Only a leading + is put on; the phone's provider formats the number to E.164 by
                // country, or leaves it null.
                return "+" + contact[2].replace("+", "");
            case ContactsContract.CommonDataKinds.Phone.TYPE:
                return Integer.valueOf(contact[4]);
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

    /** The app's writes come as one batch; its observers hear of them once it has run. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Runs the operations one by one, so a failure leaves earlier ones applied; the phone's
        // provider rolls the whole batch back.
        ContentProviderResult[] results = super.applyBatch(operations);
        changed();
        return results;
    }

    /** A raw contact (a new contact without name or number), or one of its data rows: its name, a number or an e-mail. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().startsWith("/raw_contacts")) {
            long id = contacts.isEmpty() ? 1 : Long.parseLong(contacts.get(contacts.size() - 1)[0]) + 1;
            contacts.add(new String[]{String.valueOf(id), null, null, String.valueOf(System.currentTimeMillis()), String.valueOf(Phone.TYPE_MOBILE)});
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        }
        long id = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String[] first = rowsOf(id).get(0);
        switch (values.getAsString(ContactsContract.Data.MIMETYPE)) {
            case StructuredName.CONTENT_ITEM_TYPE:
                for (String[] row : rowsOf(id)) row[1] = values.getAsString(StructuredName.DISPLAY_NAME);
                break;
            case Phone.CONTENT_ITEM_TYPE:
                addNumber(id, values.getAsString(Phone.NUMBER), values.getAsInteger(Phone.TYPE));
                break;
            case Email.CONTENT_ITEM_TYPE:
                emails.add(new String[]{first[0], first[1], values.getAsString(Email.ADDRESS), first[3], String.valueOf(values.getAsInteger(Email.TYPE))});
                break;
            default:
                break;
        }
        stamp(id);
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ++lastDataId);
    }

    /** Raw contacts by "contact_id=?": the contact's rows go. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The URI and selection are not read: the first argument is taken as a contact id,
        // whatever the selection says.
        List<String[]> rows = rowsOf(Long.parseLong(selectionArgs[0]));
        contacts.removeAll(rows);
        emails.removeIf(email -> email[0].equals(selectionArgs[0]));
        changed();
        return rows.isEmpty() ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and answers 0; the phone's provider updates the matching rows.
        return 0;
    }
}
