package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.screens.ConversationHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;

/**
 * A contact's details (ContactInfoScreen, opened as ContactInfoScreenTest opens them) for a
 * contact with two numbers of app users: the call action asks in its action sheet which number the
 * call goes to. Its own class: the contact sync runs once per test JVM (see ContactInfoScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActionSheetTest {

    private static final String VERA = "37491000010", VERA_WORK = "37491000011";

    private Application app;

    @Before
    public void signInWithContacts() throws Exception {
        // Both numbers exist on the server before ME signs in, so the sync marks each as an app
        // number.
        app = ContactInfoScreenTest.signInBeside(VERA, VERA_WORK);
        // addNumber gives the contact created by add its second number.
        ContactsStandIn.addNumber(ContactsStandIn.add("Vera Grigoryan", "+" + VERA), "+" + VERA_WORK);
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        // Clears the conversation kept statically, so it does not carry into later tests.
        ConversationHolder.setConversation(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void aContactWithTwoAppNumbersAsksWhichOneTheCallGoesTo() throws Exception {
        assertTrue(SignedInEngine.within(15000, () -> {
            ZangiContact vera = Engine.getInstance().getContactService().getContactCache().getContactByNumber(VERA, null);
            return vera != null && vera.getOnlyZangiNumbersList().size() == 2;
        }));
        Activity info = ContactInfoScreenTest.openFromRecents(app, VERA);
        assertTrue(SignedInEngine.within(5000, () -> ContactInfoScreenTest.withText(info, "Vera Grigoryan") != null));

        ContactInfoScreenTest.withText(info, info.getString(R.string.free_call)).performClick();
        // Lets the fragment transaction that shows the sheet complete before the sheet is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ContactActionSheet sheet = (ContactActionSheet) ((FragmentActivity) info).getSupportFragmentManager().findFragmentByTag("Numbers Bottom Sheet");
        ListView numbers = sheet.getView().findViewById(R.id.call_type_list);
        assertEquals(2, numbers.getAdapter().getCount());
        // The order of the list is not assumed; the work number's row index is found by its
        // suffix.
        int work = ((ZangiNumber) numbers.getAdapter().getItem(0)).getNumber().endsWith(VERA_WORK) ? 0 : 1;
        numbers.performItemClick(null, work, work);
        assertTrue(SignedInEngine.within(5000, () -> String.valueOf(EngineStandIn.currentCallPeer()).endsWith(VERA_WORK)));
    }
}
