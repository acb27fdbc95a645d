package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.services.BlockNumberService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Blocking a number as the contact screen does it: the server takes it onto the user's block list
 * and then the app's own block list holds it; unblocking takes it off both.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumberManagerTest {

    private static final String OTHER = "37491000009";

    private ZangiHttpService http;

    @Before
    public void signIn() throws Exception {
        // Both are reset before install so no block list from an earlier test remains.
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        http = ZangiHttpService.getInstance();
        // ME is put on the server so the HTTP calls below are made as ME.
        SignedInEngine.onServer(SignedInEngine.ME);
        // the block list goes to the server over the engine's channel, so the engine is started as MainApp does
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private List<String> serverBlockList() throws Exception {
        // Reads ME's block list as the server holds it, apart from the app's own list.
        return http.getBlockedContacts(Collections.emptyList(), "get", true).getBody();
    }

    @Test
    public void aBlockedNumberIsOnBothBlockListsUntilUnblocked() throws Exception {
        BlockNumberService blocked = Engine.getInstance().getServicesB();

        blocked.blockContacts(Collections.singletonList(OTHER), "374");
        assertTrue(SignedInEngine.within(5000, () -> blocked.getBlockedNumber(OTHER) != null));
        // The server takes the number first, so once the app's list has it the server's list must
        // already hold it; no wait is needed.
        assertEquals(Collections.singletonList(OTHER), serverBlockList());

        blocked.unblockContacts(Collections.singletonList(OTHER), "374");
        assertTrue(SignedInEngine.within(5000, () -> blocked.getBlockedNumber(OTHER) == null));
        // The same order holds for unblocking.
        assertTrue(serverBlockList().isEmpty());
    }
}
