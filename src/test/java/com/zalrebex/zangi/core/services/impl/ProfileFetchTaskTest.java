package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The contact screen asks the server for a contact's profile: the name the contact gave on the
 * server is stored as that number's profile, and the screen is told when it is there.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFetchTaskTest {

    private static final String OTHER = "37491000009";

    @Before
    public void setUp() {
        EngineStandIn.reset();
        StandInServer.reset();
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static ZangiHttpService signIn(String number) {
        SignedInEngine.install(number);
        ZangiHttpService http = ZangiHttpService.getInstance();
        SignedInEngine.onServer(number);
        return http;
    }

    @Test
    public void aContactsServerNameBecomesItsProfile() throws Exception {
        // OTHER signs in first and gives its name to the server; it is then signed out.
        signIn(OTHER).editProfile("Ann", "Lee", "", false); // the other user names itself on its phone
        SignedInEngine.uninstall();
        signIn(SignedInEngine.ME);
        // ME signs in and registers, so the fetch below runs as ME.
        Engine engine = SignedInEngine.register();

        AtomicBoolean told = new AtomicBoolean();
        new ProfileManager.ProfileFetchTask(OTHER, () -> told.set(true)).executeOnExecutor(MainApplication.Companion.getExecutor());

        // The profile is stored before the screen is told, so it is read only after the callback.
        assertTrue(SignedInEngine.within(5000, told::get));
        Profile profile = ProfileManager.getInstance().getProfile(OTHER);
        assertEquals("Ann", profile.getFirstName());
        assertEquals("Lee", profile.getLastName());
    }
}
