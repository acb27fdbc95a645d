/*
 * Covers two cases on the contact details screen. In the first, a number that is not a phone
 * contact is checked with the server, then saved through the AddContact form under a typed name.
 * In the second, a phone contact saved with an empty name must show as "unknown". signIn signs
 * STRANGER in and out before signing in as SignedInEngine.ME. It then adds the nameless contact
 * and registers the engine. NAME_ASCENDING makes the test whose name starts with "aNumber" run
 * first.
 */
package com.zalrebex.zangi.screens.contacts;

import static com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest.find;
import static com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest.openFromRecents;
import static com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest.text;
import static com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest.views;
import static com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The details of a number that is not a phone contact: the app checks it with the server and
 * saves it as a new contact; and a phone contact with an empty name. The storage the first test
 * writes keeps its first context for the JVM, so that test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotInContactsTest {

    /**
     * Not added as a phone contact. Its details are opened from recents.
     */
    private static final String STRANGER = "37491000005";

    private Application app;
    /**
     * The id that ContactsStandIn.add returned for the nameless contact. The second test opens its
     * details by this id.
     */
    private long nameless;

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        // STRANGER is signed in once before the session of SignedInEngine.ME. The first test then
        // expects the server check to mark STRANGER as an app number.
        ContactInfoScreenTest.signIn(STRANGER);
        SignedInEngine.uninstall();
        ContactInfoScreenTest.signIn(SignedInEngine.ME);
        app = RuntimeEnvironment.getApplication();
        ContactsStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact is saved with an empty name, which the second test checks.
        nameless = ContactsStandIn.add("", "+37491000006");
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void aNumberNotInTheContactsIsCheckedWithTheServerAndSavedAsANewContact() throws Exception {
        Activity info = openFromRecents(app, STRANGER);
        // Opening the details stores STRANGER's number. The test polls until it is stored as an
        // app number.
        assertTrue(SignedInEngine.within(5000, () -> {
            ZangiNumber stored = Engine.getInstance().getStorageService().getContactNumber(STRANGER);
            return stored != null && stored.isZangi();
        }));

        // Tapping the "not in your contacts" notice opens a dialog. Its "create new contact" row
        // is then found by text, and its parent is clicked.
        withText(info, info.getString(R.string.this_number_is_not_in_your_contacts)).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View create = views(dialog).stream().filter(v -> info.getString(R.string.create_new_contact).equals(text(v))).findFirst().get();
        ((View) create.getParent()).performClick();

        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContact.class.getName(), add.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(AddContact.class, add).setup().get();
        // The form must already hold STRANGER's number. The '+' is removed before comparing.
        assertNotNull(find(form, EditText.class, e -> e.getText().toString().replace("+", "").equals(STRANGER)));

        // saved under a name, the number is a phone contact, and its details open
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((EditText) form.findViewById(R.id.add_contact_first_name_id)).setText("Tigran");
        // Confirming the form needs the write permissions granted just above. It starts
        // ContactInfoActivity and saves the contact, which is then looked up by number with the
        // name "Tigran".
        shadowOf(form).clickMenuItem(R.id.confirm_contact);
        assertEquals(ContactInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Tigran", ContactsHelper.findContactByPhone(app.getContentResolver(), STRANGER).getName().trim());
    }

    @Test
    public void theDetailsOfAContactWithAnEmptyNameShowUnknown() throws Exception {
        // as the contacts list opens it
        ContactManager.INSTANCE.setContact(Engine.getInstance().getContactService().getContactWithDetails(nameless));
        // ContactManager.INSTANCE must hold both the contact and its id before
        // startContactInfoACtivity runs.
        ContactManager.INSTANCE.setContactExtId(nameless);
        AbstractZangiActivity.startContactInfoACtivity(app, true);
        // visible() attaches the views so that withText can find the "unknown" label.
        Activity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();

        assertTrue(SignedInEngine.within(5000, () -> withText(info, info.getString(R.string.unknown)) != null));
    }
}
