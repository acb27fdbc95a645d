/*
 * Robolectric test of LinkMovementHelper's movement method. A 2000-pixel TextView holds one line
 * containing a web link. Taps are fed straight to the movement method as down and up events. The
 * listener records the row view, the link (or null) and the position passed at creation.
 */
package com.zalrebex.zangi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.text.Layout;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.listeners.LinkClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A message's text reports taps to its row: the tapped link, or no link for a tap beside the links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkMovementHelperTest {

    @Test
    public void tapReportsTheLinkOrNoLinkWithTheRowAndItsPosition() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // A width of 2000 keeps the whole text on its first line, so one y value serves both taps.
        text.setLayoutParams(new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setText("see http://example.org and more", TextView.BufferType.SPANNABLE);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        View row = new View(RuntimeEnvironment.getApplication());
        List<Object[]> taps = new ArrayList<>();
        LinkClickListener listener = (view, link, position) -> taps.add(new Object[]{view, link, position});
        // The row and position 7 are passed through unchanged to every callback.
        text.setMovementMethod(LinkMovementHelper.createMovementMethod(row, 7, listener));
        // Measuring and laying out the view creates the Layout that getLayout reads below.
        text.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 2000, text.getMeasuredHeight());

        Layout layout = text.getLayout();
        float y = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        tap(text, layout.getPrimaryHorizontal(10), y);
        tap(text, layout.getPrimaryHorizontal(27), y);

        assertEquals(2, taps.size());
        assertSame(row, taps.get(0)[0]);
        assertEquals("http://example.org", taps.get(0)[1]);
        assertEquals(7, taps.get(0)[2]);
        // A tap beside the link still reports, but with a null link.
        assertNull(taps.get(1)[1]);
    }

    /**
     * Each tap sends a down event and then an up event to the movement method, recycling each
     * event after use.
     */
    private static void tap(TextView text, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            text.getMovementMethod().onTouchEvent(text, (Spannable) text.getText(), event);
            event.recycle();
        }
    }
}
