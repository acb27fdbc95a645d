/*
 * Checks what ContactLabels.createContact writes to the contacts provider by reading the batch
 * operations Robolectric's content resolver recorded. written turns each recorded operation into
 * its column values, filling back references with raw contact id 1 as if the first insert had
 * created it. The first test saves a new contact and checks row order and the phone and e-mail
 * type codes the labels give. The second passes an existing raw contact id and expects a single
 * number row attached to that id.
 */
package com.zalrebex.zangi.addcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.ContactEmail;
import com.zalrebex.zangi.core.util.ContactNumberItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saving the add-contact form into the phone's contacts: a new contact gets its name, its numbers
 * and e-mails with their types; saving again under an existing name adds to that contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLabelsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Sets the context MainApplication's companion holds to the same application context
        // passed to createContact.
        MainApplication.Companion.setMainContext(context);
    }

    /** The rows written, each resolved against a raw contact inserted as id 1. */
    private List<ContentValues> written() {
        // Only operations for the contacts authority are read, in the order they were recorded.
        List<ContentProviderOperation> ops = shadowOf(context.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // A single result whose URI ends in /1, so back references to result 0 resolve to raw
        // contact id 1.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "1"))};
        List<ContentValues> rows = new ArrayList<>();
        for (ContentProviderOperation op : ops) {
            // numBackRefs of 1 allows references to result 0 only; a reference to a later result
            // would throw.
            rows.add(op.resolveValueBackReferences(rawContact, 1));
        }
        return rows;
    }

    /**
     * Three rows: a mobile number, a work number and a third the tests pass blank or empty, which
     * createContact leaves out.
     */
    private static ArrayList<ContactNumberItem> numbers(String mobile, String work, String blank) {
        return new ArrayList<>(Arrays.asList(new ContactNumberItem(mobile, "Mobile", false),
                new ContactNumberItem(work, "Work", false), new ContactNumberItem(blank, "Mobile", false)));
    }

    @Test
    public void aNewContactIsWrittenWithTwoNumbersAndAnEmail() {
        ArrayList<ContactEmail> emails = new ArrayList<>(Arrays.asList(new ContactEmail("ann@example.com", "Home", false)));

        // An empty list of existing raw contact ids makes createContact insert a new raw contact
        // first.
        assertTrue(ContactLabels.INSTANCE.createContact(context, "Ann Lee", numbers("+37491000011", "+37410000012", " "), emails, null, new ArrayList<>(), 1));

        List<ContentValues> rows = written();
        assertEquals(5, rows.size()); // raw contact, name, two numbers, e-mail; the blank number row is left out
        assertEquals("Ann Lee", rows.get(1).getAsString(StructuredName.DISPLAY_NAME));
        // 1 is the id written() resolved the back reference to, so the number row points at the
        // newly inserted raw contact.
        assertEquals(1L, (long) rows.get(2).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("+37491000011", rows.get(2).getAsString(Phone.NUMBER));
        assertEquals(Phone.TYPE_MOBILE, (int) rows.get(2).getAsInteger(Phone.TYPE));
        assertEquals(Phone.TYPE_WORK, (int) rows.get(3).getAsInteger(Phone.TYPE));
        assertEquals("ann@example.com", rows.get(4).getAsString(Email.ADDRESS));
        assertEquals(Email.TYPE_HOME, (int) rows.get(4).getAsInteger(Email.TYPE));
    }

    @Test
    public void savingUnderAnExistingNameAddsToThatContact() {
        // Raw contact id 7, for the contact already saved under this name.
        ArrayList<Integer> existing = new ArrayList<>(Arrays.asList(7));

        assertTrue(ContactLabels.INSTANCE.createContact(context, "Ann Lee", numbers("+37491000013", "", ""), new ArrayList<>(), null, existing, 2));

        List<ContentValues> rows = written();
        // No raw contact or name row is written. The empty work number and the blank third number
        // are dropped, leaving one number row.
        assertEquals(1, rows.size());
        // 7 is written directly rather than through a back reference.
        assertEquals(7L, (long) rows.get(0).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("+37491000013", rows.get(0).getAsString(Phone.NUMBER));
    }
}
