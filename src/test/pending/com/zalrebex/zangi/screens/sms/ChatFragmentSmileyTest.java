// Pending: SmileGetterItem looks the smiley drawables up by name in ZangiWrapper's BASE_PACKAGE and finds none (Resource ID #0x0), outside the chat area.
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.screens.ConversationHolder;

import org.junit.Test;

import java.time.Duration;

/** The chat's emoji panel, opened as ChatFragmentTest opens the chat. */
public class ChatFragmentSmileyTest extends ChatFragmentTest {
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
