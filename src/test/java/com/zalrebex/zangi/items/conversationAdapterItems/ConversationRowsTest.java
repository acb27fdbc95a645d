/*
 * Builds one outgoing and one long incoming message, registers both with a MessageLayoutHelper,
 * and lays the same ConversationItemView out for each at 1080 px wide. The bubble's position and
 * size are then compared: the outgoing one must reach past x=900, the incoming one must start
 * before x=100, and the wrapped incoming bubble must be taller.
 */
package com.zalrebex.zangi.items.conversationAdapterItems;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.utils.MessageLayoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** D: a chat row lays a message out as its bubble: own ones on the right, the peer's on the left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationRowsTest {
    private static ZangiMessage msg(String id, String text, boolean incoming) {
        ZangiMessage m = new ZangiMessage();
        m.setMsg(text); m.setMsgTypeByInt(0); m.setTime(1700000000000L); m.setMsgId(id); m.setIncoming(incoming); m.setStatus(1);
        return m;
    }

    /** The bubble's left edge, width and height after the row is laid out 1080 px wide. */
    private static int[] layout(ConversationItemView row, ZangiMessage m, int pos) {
        row.updateItem(m, true, 100, pos, "chat");
        // Width is fixed at 1080 and height unspecified, so the measured height follows the
        // bubble's text; layout then uses that height.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1080, row.getMeasuredHeight());
        // The bubble is read as the row's last child.
        View item = row.getChildAt(row.getChildCount() - 1);
        return new int[]{item.getLeft(), item.getWidth(), item.getHeight()};
    }

    @Test
    public void ownTextSitsRightAndThePeersLeftWrappingOverLines() {
        Context c = RuntimeEnvironment.getApplication();
        // Set before the helper and the row are created from the same context.
        MainApplication.Companion.setMainContext(c);
        MessageLayoutHelper helper = new MessageLayoutHelper(c);
        ZangiMessage out = msg("m1", "hello there", false);
        ZangiMessage in = msg("m2", "a much longer incoming message that has to wrap over more than one line of the bubble for sure, yes", true);
        helper.setMessages(Arrays.asList(out, in));
        ConversationItemView row = new ConversationItemView(c, null, false, helper, null);

        int[] a = layout(row, out, 0);
        int[] b = layout(row, in, 1);

        // Right edge is left plus width; above 900 of 1080 puts the bubble against the right side.
        assertTrue("outgoing sits right", a[1] > 0 && a[0] + a[1] > 900);
        assertTrue("incoming sits left", b[0] < 100);
        assertTrue("wrapped text is taller", b[2] > a[2]);
    }
}
