/*
 * Tests where ScreenChooseBackground stores the chosen background, based on the number in the
 * userIndividualBackgroundKey extra. An empty number must change the default for every chat and
 * close the screen. A contact's number must change only that conversation's background path. setUp
 * installs the engine and clears the static default path, so each test starts from "".
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.items.BackgroundItem;
import com.zalrebex.zangi.screens.ConversationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenChooseBackgroundTest {
    private static final String PEER = "37491000002";

    @Before
    public void setUp() {
        SignedInEngine.install();
        // The default path is static, so clearing it keeps the second test's check that it stays
        // "" from depending on test order.
        ConversationManager.setDefaultBackgroundPath("");
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
    }

    /** Opens the chooser for the number ("" from the settings) and taps the grid's first choice. */
    private ScreenChooseBackground chooseFirst(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenChooseBackground.class)
                .putExtra(AppConstants.userIndividualBackgroundKey, number);
        ActivityController<ScreenChooseBackground> controller = Robolectric.buildActivity(ScreenChooseBackground.class, intent).setup();
        // The grid is taken as the first child of the content view.
        RecyclerView grid = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // A spec of 0 is UNSPECIFIED; the layout that follows creates view holders, so the holder
        // for position 0 is not null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // The tests expect the first choice to be BackgroundItem.PLAIN.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return controller.get();
    }

    @Test
    public void fromTheSettingsTheChoiceBecomesEveryChatsBackground() {
        ScreenChooseBackground screen = chooseFirst("");
        assertEquals(BackgroundItem.PLAIN, ConversationManager.defaultBackgroundPath());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forAContactTheChoiceIsStoredOnItsConversationOnly() {
        // Creates PEER's conversation first, so the lookup after the choice has a conversation to
        // read.
        new ConversationDao(RuntimeEnvironment.getApplication()).loadConversation(PEER, null, false);
        // The number goes in with a leading "+", while the conversation is looked up by the bare
        // PEER.
        chooseFirst("+" + PEER);
        assertEquals(BackgroundItem.PLAIN, Engine.getInstance().getStorageService().getConversationByJid(PEER).getBackgroundPath());
        // The default must stay untouched by a per-contact choice.
        assertEquals("", ConversationManager.defaultBackgroundPath());
    }
}
