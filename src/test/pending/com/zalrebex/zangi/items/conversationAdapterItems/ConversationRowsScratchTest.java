package com.zalrebex.zangi.items.conversationAdapterItems;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.utils.MessageLayoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationRowsScratchTest {
    private static ZangiMessage msg(String id, String text, boolean incoming, int status, int type) {
        ZangiMessage m = new ZangiMessage();
        m.setMsg(text); m.setMsgTypeByInt(type); m.setTime(1700000000000L); m.setMsgId(id); m.setIncoming(incoming); m.setStatus(status);
        return m;
    }

    private static int[] render(ConversationItemView row, ZangiMessage m, int pos, String name) throws Exception {
        row.updateItem(m, true, 100, pos, "chat");
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1080, row.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(1080, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffffffff);
        row.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/row-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        View item = row.getChildAt(row.getChildCount() - 1);
        System.out.println(name + ": row h=" + row.getMeasuredHeight() + " item " + item.getLeft() + "," + item.getTop() + " " + item.getWidth() + "x" + item.getHeight());
        return new int[]{row.getMeasuredHeight(), item.getLeft(), item.getWidth(), item.getHeight()};
    }

    @Test
    public void rows() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MainApplication.Companion.setMainContext(c);
        MessageLayoutHelper helper = new MessageLayoutHelper(c);
        ZangiMessage out1 = msg("m1", "hello there", false, 1, 0);
        ZangiMessage in1 = msg("m2", "a much longer incoming message that has to wrap over more than one line of the bubble for sure, yes", true, 0, 0);
        ZangiMessage out0 = msg("m3", "pending one", false, 0, 0);
        helper.setMessages(Arrays.asList(out1, in1, out0));
        ConversationItemView row = new ConversationItemView(c, null, false, helper, null);
        int[] a = render(row, out1, 0, "out");
        int[] b = render(row, in1, 1, "in");
        int[] d = render(row, out0, 2, "pending");
        ZangiMessage img = msg("m4", "", true, 0, 1);
        render(new ConversationItemView(c, null, false, helper, null), img, 2, "image");
        ZangiMessage voice = msg("m5", "7", false, 2, 4);
        render(new ConversationItemView(c, null, false, helper, null), voice, 2, "voice");
        ZangiMessage seen = msg("m6", "seen", false, 3, 0);
        render(new ConversationItemView(c, null, false, helper, null), seen, 2, "seen");
        assertTrue(a[0] > 0 && a[2] > 0);
        assertTrue("outgoing sits right", a[1] + a[2] > 900);
        assertTrue("incoming sits left", b[1] < 100);
        assertTrue("wrapped text is taller", b[3] > a[3]);
    }
}
