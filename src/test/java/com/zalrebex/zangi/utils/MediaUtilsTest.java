/*
 * Robolectric tests of MediaUtils helpers. They cover word-start search matching and its highlight
 * span, stripping non-digits from numbers, converting milliseconds to seconds and decoding
 * quoted-printable vCard values. setUp sets the main context before any helper runs.
 */
package com.zalrebex.zangi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spannable;
import android.text.style.TextAppearanceSpan;

import com.zalrebex.zangi.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search highlight, number clean-up, call duration and vCard decoding rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Before
    public void setUp() {
        MainApplication.Companion.setMainContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchHighlightsWordStartsOnly() {
        // Matching ignores case and starts only at a word's beginning: "mit" inside "smith" and an
        // empty query both give -1 as the start.
        assertArrayEquals(new int[]{0, 2}, MediaUtils.findMatchRange("John Smith", "jo"));
        assertArrayEquals(new int[]{4, 3}, MediaUtils.findMatchRange("john smith", "SM"));
        assertEquals(-1, MediaUtils.findMatchRange("john smith", "mit")[0]);
        assertEquals(-1, MediaUtils.findMatchRange("john smith", "")[0]);

        // The highlight is a single TextAppearanceSpan running from offset 4 to 7 in "john smith".
        Spannable s = MediaUtils.highlightMatch("john smith", "sm");
        TextAppearanceSpan[] spans = s.getSpans(0, s.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(4, s.getSpanStart(spans[0]));
        assertEquals(7, s.getSpanEnd(spans[0]));
    }

    @Test
    public void numbersDurationsAndQuotedPrintable() {
        // A leading plus survives only when asked to keep it; toPlusNumber drops everything from
        // the "@" and adds a plus.
        assertEquals("1234", MediaUtils.stripNonDigits("+1 (23)-4", false));
        assertEquals("+1234", MediaUtils.stripNonDigits("+1 (23)-4", true));
        assertEquals("+123", MediaUtils.toPlusNumber("123@host"));

        // These pin the cut-offs: 699 ms gives 0, 700 gives 1, 1100 still gives 1 and 1150 gives
        // 2.
        assertEquals(0, MediaUtils.durationToSeconds(699));
        assertEquals(1, MediaUtils.durationToSeconds(700));
        assertEquals(1, MediaUtils.durationToSeconds(1100));
        assertEquals(2, MediaUtils.durationToSeconds(1150));

        // "=3D" decodes to "=", while an escape cut short, as in "ab=3", makes the whole decode
        // return null.
        assertEquals("a=b", new String(MediaUtils.decodeQuotedPrintable("a=3Db".getBytes())));
        assertNull(MediaUtils.decodeQuotedPrintable("ab=3".getBytes()));
    }
}
