package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The phone's contacts go to the server when the signed-in app comes to the foreground, the
 * app users among them are marked, and a contact changed in the phone's book is sent and marked
 * again. A contact with no number is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncServiceTest {

    private static final String ANNA = "37491000007", BORIS = "37491000008", CARL = "37491000009";

    /**
     * Id returned by ContactsStandIn.add for the second contact, kept so the test can change that
     * contact's number.
     */
    private long boris;

    private static void signIn(String number) {
        SignedInEngine.install(number);
        SignedInEngine.onServer(number);
    }

    @Before
    public void signInWithContacts() {
        EngineStandIn.reset();
        StandInServer.reset();
        // Only ANNA and CARL get server accounts. BORIS stays unregistered, so at first only the
        // contact with ANNA's number counts as a user.
        for (String user : new String[]{ANNA, CARL}) {
            signIn(user);
            SignedInEngine.uninstall();
        }
        signIn(SignedInEngine.ME);
        ContactsStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStandIn.add("Anna Petrosyan", "+" + ANNA);
        boris = ContactsStandIn.add("Boris Sargsyan", "+" + BORIS);
        // A contact with no number, which must never appear in the sent list.
        ContactsStandIn.add("Dora Hakobyan", null);
        Engine engine = Engine.getInstance();
        engine.startServices();
        engine.startServices2();
        engine.setBackgroundMode(false);
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static List<String> users() {
        List<String> names = new ArrayList<>();
        for (ZangiContact contact : Engine.getInstance().getContactService().getZangiContacts()) names.add(contact.getName());
        return names;
    }

    private static List<String> sent() {
        return StandInServer.current().contactNumbersOf(SignedInEngine.ME);
    }

    @Test
    public void theUsersAmongTheContactsAreMarkedAgainAfterAChange() throws Exception {
        // The count of 2 is ANNA and BORIS; the contact without a number is left out.
        assertTrue(SignedInEngine.within(10000, () -> sent().size() == 2));
        assertTrue(sent().containsAll(Arrays.asList(ANNA, BORIS)));
        assertTrue(SignedInEngine.within(5000, () -> users().equals(Arrays.asList("Anna Petrosyan"))));

        ContactsStandIn.change(boris, "+" + CARL);

        assertTrue(SignedInEngine.within(15000, () -> sent().contains(CARL)));
        assertTrue(SignedInEngine.within(5000, () -> users().equals(Arrays.asList("Anna Petrosyan", "Boris Sargsyan"))));
        // Still 2 after the change: CARL's number takes BORIS's place in what the server holds for
        // the user, rather than being added.
        assertEquals(2, sent().size());
    }
}
