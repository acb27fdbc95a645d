/*
 * Saves one contact through the storage service, then uses the contact service's cache to check
 * that setFavorite survives a reload. The reload shows the mark reached storage and was read back,
 * not just that the cached object changed. SignedInEngine.install before the test and uninstall
 * after it open and close the user's database.
 */
package com.zalrebex.zangi.core.contact.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** Marking a contact favourite, as its details screen does: the mark is stored and holds after the contacts reload. */
@RunWith(RobolectricTestRunner.class)
public class ContactCacheTest {

    @Before
    public void signIn() {
        SignedInEngine.install();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
    }

    @Test
    public void aFavouriteStaysMarkedAfterTheContactsReload() {
        ZangiContact ann = new ZangiContact();
        ann.setExtId(11L);
        ann.setName("Ann Lee");
        ZangiNumber number = new ZangiNumber();
        number.setNumber("37491000011");
        ann.setNumbers(new ArrayList<>(Collections.singletonList(number)));
        Engine.getInstance().getStorageService().saveContacts(Collections.singletonList(ann), false);
        ContactCache cache = Engine.getInstance().getContactService().getContactCache();
        // Reloads first so the cache holds the saved contact, looked up by the ext id 11 set
        // above.
        cache.reload();
        // The contact starts unmarked, so a true after the second reload can only come from
        // setFavorite.
        assertFalse(cache.getContactById(11L).isFavorite());

        cache.setFavorite(cache.getContactById(11L), true);
        cache.reload();

        assertTrue(cache.getContactById(11L).isFavorite());
    }
}
