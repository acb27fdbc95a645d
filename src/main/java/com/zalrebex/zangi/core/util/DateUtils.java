package com.zalrebex.zangi.core.util;

import android.content.Context;

import com.zalrebex.R;
import com.zalrebex.zangi.MainApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date helpers that share static Calendar and DateFormat instances. These objects are mutated on
 * each call and are not synchronized, so callers should format from a single thread.
 */
public class DateUtils {

    /** The Constant TAG. */
    private static final String TAG = "t";
    /** The date time format. */
    final static DateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /** The calendar instance. */
    protected static final Calendar calendarInstance = GregorianCalendar
            .getInstance();
    /** The message calendar. */
    static Calendar messageCalendar = new GregorianCalendar();
    /** The Constant todayCalendar. */
    final static Calendar todayCalendar = Calendar.getInstance();
    /** The Constant yesterdayCalendar. */
    final static Calendar yesterdayCalendar = new GregorianCalendar();
    /** The short date format. */
    static DateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * Checks if is same day.
     *
     * @param calendar1 the calendar1
     * @param calendar2 the calendar2
     * @return true, if is same day
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        // Compares year, month and day only; the time of day is ignored. Both calendars are read
        // in their own time zones.
        return (calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && (calendar1
                .get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)));
    }

    /**
     * Format message time.
     *
     * @param t the message time in milliseconds
     * @param context the context
     * @return the string
     */
    public static String formatMessageTime(long t, Context context) {

        // Sets the shared calendars before branching. Any concurrent call would overwrite them
        // midway.
        long currentTime = System.currentTimeMillis();
        messageCalendar.setTime(new Date(t));
        todayCalendar.setTimeInMillis(currentTime);
        // 86400 * 1000 is 86,400,000 ms, one day. It fits in int, but the subtraction is done in
        // long because currentTime is long.
        yesterdayCalendar.setTime(new Date(currentTime - (86400 * 1000)));
        long deltaTime = currentTime - t;
        String formatted = null;

        // Messages in the future (negative delta) or at least 6 days old get "dd.MM.yy". For
        // example, t = now + 1 min gives a date rather than a time. A message exactly 6 days old
        // (518,400,000 ms) also gets the date.
        if (!(deltaTime >= 0 && (deltaTime < 86400000L * 6))) {
            formatted = shortDateFormat.format(messageCalendar.getTime());
        } else { // message is less than six days old - display time of day or day name

            DateFormat dateFormat = null;
            calendarInstance.setTimeInMillis(t);
            if (isSameDay(messageCalendar, todayCalendar)) {
                // The system setting may be null or "24". Anything other than "12" falls back to
                // 24-hour "HH:mm".
                String formatString = android.provider.Settings.System.getString(context.getContentResolver(),
                        android.provider.Settings.System.TIME_12_24);
                if (formatString != null && formatString.equals("12"))
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                else
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                formatted = dateFormat.format(messageCalendar.getTime());
            } else {
                // Older messages within the last 6 days show a weekday name. The 6-day limit keeps
                // a name from repeating within the window.
                formatted = getDayName(calendarInstance.get(Calendar.DAY_OF_WEEK));
            }

        }


        return formatted;
    }

    /**
     * Gets the day name.
     *
     * @param day the day
     * @return the day name
     */
    public static String getDayName(int day) {
        // day is expected to be a Calendar.DAY_OF_WEEK value (SUNDAY=1 to SATURDAY=7). Strings are
        // resolved through the application context, so they follow its current locale.
        switch (day) {
            case Calendar.SUNDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_sunday);
            case Calendar.MONDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_monday);
            case Calendar.TUESDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_tuesday);
            case Calendar.WEDNESDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_wednesday);
            case Calendar.THURSDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_thursday);
            case Calendar.FRIDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_friday);
            case Calendar.SATURDAY:
                return MainApplication.Companion.getMainContext().getResources().getString(R.string.day_saturday);
            // Any value outside 1..7 yields an empty string rather than an exception.
            default:
                return "";
        }
    }
}
