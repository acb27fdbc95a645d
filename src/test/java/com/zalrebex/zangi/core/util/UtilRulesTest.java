/*
 * Pins down DateUtils, NumberUtils and PhoneUtils with fixed inputs and expected outputs. The
 * cases cover message timestamps, lenient number parsing, short codes, file-size text, and
 * phone-number normalisation with a default country code. Only the date test uses an application,
 * set as the main context before formatting. Its expected strings are built with SimpleDateFormat
 * in the default locale and time zone, so they match whatever the test machine uses.
 */
package com.zalrebex.zangi.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrebex.zangi.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** The date, number and phone-number rules chats, contacts and calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void messageTimeShowsClockTodayWeekdayThisWeekAndDateOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        MainApplication.Companion.setMainContext(context);
        long now = System.currentTimeMillis();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now)),
                DateUtils.formatMessageTime(now, context));

        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DATE, -3);
        // Three days back must give a weekday name rather than a clock time or a date. It must
        // equal getDayName for that day and end in "day".
        String weekday = DateUtils.formatMessageTime(threeDaysAgo.getTimeInMillis(), context);
        assertEquals(DateUtils.getDayName(threeDaysAgo.get(Calendar.DAY_OF_WEEK)), weekday);
        assertTrue(weekday, weekday.endsWith("day"));

        SimpleDateFormat shortDate = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        // Six whole days back falls outside the weekday range and gets the dd.MM.yy form. So does
        // a time 60000 ms in the future.
        long sixDaysAgo = now - 6 * 86400000L;
        assertEquals(shortDate.format(new Date(sixDaysAgo)), DateUtils.formatMessageTime(sixDaysAgo, context));
        assertEquals(shortDate.format(new Date(now + 60000)), DateUtils.formatMessageTime(now + 60000, context));

        assertEquals("Sunday", DateUtils.getDayName(Calendar.SUNDAY));
        // getDayName takes Calendar's day constants; 0 is none of them and gives an empty string.
        assertEquals("", DateUtils.getDayName(0));
        // isSameDay compares dates only: 00:01 and 23:59 on one day match, while the same month
        // and day a year apart do not.
        assertTrue(DateUtils.isSameDay(new GregorianCalendar(2024, 0, 5, 0, 1), new GregorianCalendar(2024, 0, 5, 23, 59)));
        assertFalse(DateUtils.isSameDay(new GregorianCalendar(2024, 0, 5), new GregorianCalendar(2023, 0, 5)));
    }

    @Test
    public void numbersParseWithDefaultsAndDigitOnlyShortCodes() {
        // A leading plus is accepted. Letters, null, and a 20-digit value beyond the long range
        // all give the default.
        assertEquals(123L, NumberUtils.parseLongOrDefault("+123", -1L));
        assertEquals(-1L, NumberUtils.parseLongOrDefault("12a", -1L));
        assertEquals(-1L, NumberUtils.parseLongOrDefault(null, -1L));
        assertEquals(-1L, NumberUtils.parseLongOrDefault("99999999999999999999", -1L));
        assertEquals(7, NumberUtils.parseIntOrDefault("7", 0));
        assertEquals(0, NumberUtils.parseIntOrDefault("", 0));
        // Spaces, brackets and dashes are dropped before parsing, leaving 37491000002.
        assertEquals(37491000002L, PhoneUtils.parsePhoneToLong("+374 (91) 00-00-02", "374"));

        // Five digits count as a short number. Six digits, a plus sign, or an empty string do not.
        assertTrue(PhoneUtils.isShortNumber("12345"));
        assertFalse(PhoneUtils.isShortNumber("123456"));
        assertFalse(PhoneUtils.isShortNumber("+1234"));
        assertFalse(PhoneUtils.isShortNumber(""));

        // Exactly 1024 still prints in bytes, 2048 becomes 2.00 KB, and a negative size prints as
        // 0.00 B.
        assertEquals("1024.00 B", PhoneUtils.formatFileSize(1024));
        assertEquals("2.00 KB", PhoneUtils.formatFileSize(2048));
        assertEquals("3.00 MB", PhoneUtils.formatFileSize(3L * 1024 * 1024));
        assertEquals("0.00 B", PhoneUtils.formatFileSize(-5));
    }

    @Test
    public void phoneNumbersAreNormalisedToInternationalForm() {
        // A national number with a leading 0 gets the default code. A number already starting with
        // + keeps its own code whatever default is passed. A too-short number gives null unless
        // the last flag is true, which returns it as is. 8701234 only gains a plus, and a
        // non-numeric default code gives null.
        assertEquals("+37491000002", PhoneUtils.normalizePhoneNumber("091 000002", "374", false));
        assertEquals("+37491000002", PhoneUtils.normalizePhoneNumber("+374 91 000002", "1", false));
        assertNull(PhoneUtils.normalizePhoneNumber("12", "374", false));
        assertEquals("12", PhoneUtils.normalizePhoneNumber("12", "374", true));
        assertEquals("+8701234", PhoneUtils.normalizePhoneNumber("8701234", "374", false));
        assertNull(PhoneUtils.normalizePhoneNumber("091000002", "x", false));
        // an Armenian number the library rejects still counts when it has the full length
        assertEquals("+37400000000", PhoneUtils.normalizePhoneNumber("+37400000000", "374", false));
        // toValidPhoneNumber has no such length fallback and rejects the same number.
        assertNull(PhoneUtils.toValidPhoneNumber("+37400000000", "374", false));

        // stripPlusSign normalises as above and returns the result without its plus, or null.
        // stripPlusSignOrOriginal instead returns input it cannot normalise unchanged.
        assertEquals("37491000002", PhoneUtils.stripPlusSign("091 000002", "374", false));
        assertEquals("12", PhoneUtils.stripPlusSign("12", "374", true));
        assertNull(PhoneUtils.stripPlusSign("12", "374", false));
        assertEquals("abc", PhoneUtils.stripPlusSignOrOriginal("abc", "374"));
    }

    @Test
    public void jidsLoseDomainAndDialPrefixes() {
        // Only the messaging domain used in jids is removed; other domains stay, and null gives an
        // empty string.
        assertEquals("37491000002", PhoneUtils.stripDomain("37491000002@msg.hawkstream.com"));
        assertEquals("a@other.example", PhoneUtils.stripDomain("a@other.example"));
        assertEquals("", PhoneUtils.stripDomain(null));
        // normalizeNumber drops the +, # and * dial characters and the jid domain. A string of
        // only pluses gives an empty string, but an empty input gives null.
        assertEquals("123", PhoneUtils.normalizeNumber("+#*123@msg.hawkstream.com"));
        assertEquals("", PhoneUtils.normalizeNumber("++"));
        assertNull(PhoneUtils.normalizeNumber(""));
        // A bare number from a jid gains a plus, a code starting with * is kept as is, and null
        // maps to an empty string.
        assertEquals("+37491000002", PhoneUtils.toInternationalNumber("37491000002@msg.hawkstream.com"));
        assertEquals("*100", PhoneUtils.toInternationalNumber("*100"));
        assertEquals("", PhoneUtils.toInternationalNumber(null));
    }
}
