/*
 * Turns epoch-millisecond timestamps, Calendar values and durations into display strings. Clock
 * times follow the system 12/24-hour setting, relative labels come from string resources, and
 * dates use fixed dd/MM/yy or dd.MM.yy patterns. Durations become mm:ss or hh:mm:ss clocks.
 * formatRelativeDate and formatShortTime reuse static Calendar and SimpleDateFormat fields, so
 * they share mutable state across all callers, while the other methods build fresh formatters per
 * call.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.util.DateUtils;
import com.pcglobalco.bingotelapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter extends DateUtils {

    /**
     * This is reset to the current time in formatRelativeDate before its "today" check, so the
     * check compares against the current day.
     */
    private static Calendar nowCalendar = Calendar.getInstance();
    /**
     * Reused by formatRelativeDate for the day-before check.
     */
    private static Calendar yesterdayCalendar2 = new GregorianCalendar();
    private static final Calendar dayCalendar = new GregorianCalendar();

    /**
     * Gives the hour 00–23 in the default time zone, which formatShortTime uses to decide AM or
     * PM.
     */
    private static SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    private static SimpleDateFormat hour12Format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private static SimpleDateFormat hour24Format = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static String getYesterdayLabel(Context context) {
        return context.getResources().getString(R.string.day_yesterday);
    }

    /**
     * Checks four cases in order: same day, the day before, 30 or more days ago, and anything
     * else. The short form returns only the time, the lowercased yesterday label, or the date. The
     * long form prefixes resource strings, and in the 30-days case it omits the time.
     */
    public static String formatLastOnline(Context context, Calendar time, boolean isShort) {
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }

        Calendar today = Calendar.getInstance();
        DateFormat dateMonthTwoDigitsFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        // The 12/24-hour setting is always read through the application context, even when a
        // non-null context is passed.
        String timeStr = Settings.System.getString(MainApplication.Companion.getMainContext().getContentResolver(), Settings.System.TIME_12_24);
        DateFormat dateTimeFormat = null;

        if (timeStr != null && timeStr.equals("12")) {
            dateTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        } else
            dateTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Calendar yesterday = new GregorianCalendar();
        // Exactly 24 hours before now; isSameDay then matches the calendar day before today.
        yesterday.setTime(new Date(today.getTimeInMillis() - 24 * 60 * 60 * 1000));

        // if day is same
        if (isSameDay(time, today)) {
            if (isShort) {
                return String.format("%s", dateTimeFormat.format(time.getTime()));
            } else {
                return String.format("%s %s %s", context.getResources().getString(R.string.last_online_today), context.getResources().getString(R.string.at_),
                        dateTimeFormat.format(time.getTime()));
            }
        }
        // if day is yesterday
        else if (isSameDay(time, yesterday)) {
            if (isShort) {
                return getYesterdayLabel(context).toLowerCase();
            } else {
                return String.format("%s %s %s %s", context.getResources().getString(R.string.last_online_today), getYesterdayLabel(context).toLowerCase(), context.getResources().getString(R.string.at),
                        dateTimeFormat.format(time.getTime()));
            }
        }
        // other
        else if (today.getTime().getTime() - time.getTime().getTime() >= 30L * 24 * 60 * 60 * 1000) {
            if (isShort) {
                return String.format("%s", dateMonthTwoDigitsFormat.format(time.getTime()));
            } else {
                return String.format("%s %s %s", context.getResources().getString(R.string.last_online_today), context.getResources().getString(R.string.at_), dateMonthTwoDigitsFormat.format(time.getTime()));
            }
        } else {
            if (isShort) {
                return String.format("%s", dateMonthTwoDigitsFormat.format(time.getTime()));
            } else {
                return String.format("%s %s %s %s", context.getResources().getString(R.string.last_online_today), dateMonthTwoDigitsFormat.format(time.getTime()), context.getResources().getString(R.string.at),
                        dateTimeFormat.format(time.getTime()));
            }
        }
    }


    /**
     * Within six days of now in either direction it returns the today or yesterday label or a
     * weekday name; beyond that it returns dd.MM.yy. For example, five days ago gives a weekday
     * and seven days ago a date.
     */
    public static String formatRelativeDate(Context context, long time) {
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }

        long nowMillis = System.currentTimeMillis();
        Calendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(new Date(time));

        // Because the delta is absolute, timestamps up to six days in the future also get a day
        // name.
        long delta = Math.abs(nowMillis - time);

        //Display dayName for one week range
        if (delta < 6 * 24 * 60 * 60 * 1000L) {
            // Shared inherited Calendar, set to the timestamp so its DAY_OF_WEEK can be read
            // below.
            calendarInstance.setTimeInMillis(time);

            nowCalendar.setTimeInMillis(nowMillis);
            if (isSameDay(dateCalendar, nowCalendar)) {
                String day_today = context.getResources().getString(R.string.day_today);
                return day_today;
            }

            yesterdayCalendar2.setTime(new Date(nowMillis - 24 * 60 * 60 * 1000));
            if (isSameDay(dateCalendar, yesterdayCalendar2)) {
                String day_yesterday = context.getResources().getString(R.string.day_yesterday);
                return day_yesterday;
            }

            int day = calendarInstance.get(Calendar.DAY_OF_WEEK);
            return getDayName(context, calendarInstance, day);

        } else {
            String shortDateFormat68 = "dd.MM.yy";
            DateFormat dFormat = new SimpleDateFormat(shortDateFormat68, Locale.getDefault());
            return dFormat.format(dateCalendar.getTime());
        }
    }

    /**
     * MMMM prints the full month name in the default locale.
     */
    public static String formatLongDate(long time) {
        Date date = new Date(time);
        DateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * In 12-hour mode no seconds are shown; every result ends with a trailing space.
     */
    public static String formatTimeWithSeconds(long time, Context context) {
        Date date = new Date(time);

        String timeStr = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        DateFormat formatter;
        if (timeStr != null && timeStr.equals("12")) {
            formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        } else
            formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        return formatter.format(date) + " ";
    }

    public static String formatShortTime(long time, Context context) {
        Date date = new Date(time);

        String timeStr = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        // Parsing the two-digit hour gives 0–23; 12 or more marks PM, which is used only in
        // 12-hour mode.
        Integer timeInHour = Integer.valueOf(hourFormat.format(time));
        DateFormat formatter;
        int timePM = 0;
        if (timeStr != null && timeStr.equals("12")) {
            formatter = hour12Format;
            if (timeInHour >= 12)
                timePM = 1;
        } else {
            formatter = hour24Format;
            timePM = 0;
        }

        String result = formatter.format(date) + " ";
        // Long locale-specific AM/PM markers are replaced by short ones
        if (result.length() > 10) {
            // "hh:mm" plus two spaces is 7 characters, so only an AM/PM marker of four or more
            // characters exceeds 10 and is replaced. 24-hour results are 6 characters and never
            // enter here.
            String[] resultData = result.split(" ");
            if (timePM != 0)
                result = resultData[0] + " " + "PM" + " ";
            else
                result = resultData[0] + " " + "AM" + " ";
        }
        return result;
    }

    /**
     * Date plus time in the system 12/24-hour style, with a trailing space.
     */
    public static String formatDateTime(long time, Context context) {
        String timeStr = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        DateFormat formatter;
        if (timeStr != null && timeStr.equals("12")) {
            formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.getDefault());
        } else
            formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        return formatter.format(time) + " ";
    }

    public static String formatShortDate(long time) {
        DateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        return formatter.format(time) + " ";
    }

    /**
     * Maps Calendar.SUNDAY..SATURDAY (1–7) to resource names and returns an empty string for any
     * other value.
     */
    public static String getDayName(Context context, Calendar dateCalendar, int day) {
        switch (day) {
            case Calendar.SUNDAY:
                return context.getResources().getString(R.string.day_sunday);

            case Calendar.MONDAY:
                return context.getResources().getString(R.string.day_monday);

            case Calendar.TUESDAY:
                return context.getResources().getString(R.string.day_tuesday);

            case Calendar.WEDNESDAY:
                return context.getResources().getString(R.string.day_wednesday);

            case Calendar.THURSDAY:
                return context.getResources().getString(R.string.day_thursday);

            case Calendar.FRIDAY:
                return context.getResources().getString(R.string.day_friday);

            case Calendar.SATURDAY:
                return context.getResources().getString(R.string.day_saturday);
        }

        return "";
    }

    /**
     * Splits milliseconds into h, m and s, padded to two digits: 3,725,000 ms gives "01:02:05" and
     * 65,000 ms gives "01:05". Hours above 99 keep all their digits.
     */
    public static String formatDuration(long duration) {
        int sec = (int) ((duration / 1000) % 60);
        int min = (int) (((duration / 1000) % 3600) / 60);
        int hours = (int) ((duration / 1000) / 3600);
        String sSec, sMin, sHours;
        sSec = Integer.toString(sec);
        sMin = Integer.toString(min);
        sHours = Integer.toString(hours);

        for (int i = 0; i < 2; i++) {
            if (sSec.length() < 2) sSec = "0" + sSec;
            if (sMin.length() < 2) sMin = "0" + sMin;
            if (sHours.length() < 2) sHours = "0" + sHours;
        }

        String res;
        if (hours > 0) {
            res = sHours + ":" + sMin + ":" + sSec;
        } else {
            res = sMin + ":" + sSec;
        }
        return res;
    }

    /**
     * Each unit is the total in that unit minus whole larger units: 90,061,000 ms is 1 day, 1 h, 1
     * min, 1 s, giving "1d01:01:01".
     */
    public static String formatElapsedClock(long durationMs) {
        long dMs = TimeUnit.MILLISECONDS.toDays(durationMs);
        long hMs = TimeUnit.MILLISECONDS.toHours(durationMs) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(durationMs));
        long mMs = TimeUnit.MILLISECONDS.toMinutes(durationMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMs));
        long sMs = TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs));
        String output;

        if (dMs > 0) {
            output = String.format(Locale.getDefault(), "%dd%02d:%02d:%02d", dMs, hMs, mMs, sMs);
        } else if (hMs > 0) {
            output = String.format(Locale.getDefault(), "%02d:%02d:%02d", hMs, mMs, sMs);
        } else {
            output = String.format(Locale.getDefault(), "%02d:%02d", mMs, sMs);
        }

        return output;
    }

    /**
     * Negative when the given time lies in the future.
     */
    public static long getElapsedTime(long elapseTimeMillis) {
        return System.currentTimeMillis() - elapseTimeMillis;
    }

    /**
     * A future timestamp gives a negative elapsed time and so also counts as within 48 hours.
     */
    public static boolean isWithin48Hours(long elapseTimeMillis) {
        return getElapsedTime(elapseTimeMillis) < TimeUnit.HOURS.toMillis(48);
    }
}
