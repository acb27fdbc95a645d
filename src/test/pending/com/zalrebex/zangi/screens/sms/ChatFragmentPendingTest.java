// Pending: typing: tools/prepare.sh packs no assets (aapt without -A src/main/assets), so the toolbar's Lottie typing.json is not found; smiley: SmileGetterItem looks the smiley drawables up by name in ZangiWrapper's BASE_PACKAGE and finds none (Resource ID #0x0), outside the chat area; aTypedText..: the stored status reached delivered (3) within 5 s in 1 of 3 runs only (the seen test's same check passed every run): not diagnosed.
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.ConversationHolder;

import standin.engine.EngineStandIn;

import org.junit.Test;

import java.time.Duration;

/** Typing and the emoji panel in the chat, opened as ChatFragmentTest opens it (its tests run here too). */
public class ChatFragmentPendingTest extends ChatFragmentTest {
    @Test
    public void aTypedTextIsSentShownAndDelivered() throws Exception {
        chat().bottomSheet.getMessageInput().setText("hello there");
        chat().bottomSheet.getSendButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.zalrebex.zangi.core.model.sms.ZangiMessage sent = chat().adapter.getMessages().get(chat().adapter.getMessages().size() - 1);

        assertNotNull(sent);
        assertEquals("hello there", sent.getMsg());
        assertEquals("", chat().bottomSheet.getMessageInput().getText().toString());
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(sent.getMsgId()))));
        assertTrue(SignedInEngine.within(5000, () -> com.zalrebex.zangi.Engine.getInstance().getStorageService().getMessageById(sent.getMsgId()) != null && com.zalrebex.zangi.Engine.getInstance().getStorageService().getMessageById(sent.getMsgId()).getMsgStatus() == 3));
    }

    @Test
    public void typingIsToldBothWays() throws Exception {
        chat().bottomSheet.getMessageInput().setText("h");
        assertTrue(SignedInEngine.within(5000, () -> Boolean.TRUE.equals(EngineStandIn.typingTo("37491000002"))));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        EngineStandIn.peerTyping("37491000002", null, true);
        String typing = chat().getString(R.string.subtitle_typing);
        // while typing the toolbar writes its status line directly
        assertTrue(SignedInEngine.within(5000, () -> chat().toolBar.statusTextView.getText() != null && typing.contentEquals(chat().toolBar.statusTextView.getText())));
    }

    @Test
    public void aSmileyFromTheEmojiPanelGoesIntoTheText() throws Exception {
        chat().bottomSheet.getEmotionsButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SmileGridScreen smileys = (SmileGridScreen) chat().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmileGridScreen).findFirst().orElse(null);
        assertNotNull(smileys);
        smileys.onItemClick(0);

        assertTrue(chat().bottomSheet.getMessageInput().getText().length() > 0);
    }

    private static ChatFragment chat() {
        return ConversationHolder.ActiveConversation.getCurrentChatScreen();
    }
}
