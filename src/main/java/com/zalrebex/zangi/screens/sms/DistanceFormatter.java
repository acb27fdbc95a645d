/*
 * Turns two latitude/longitude pairs into a short, locale-formatted distance label, measuring with
 * Android's Location distance.
 */
package com.zalrebex.zangi.screens.sms;

import android.location.Location;

import com.zalrebex.zangi.core.util.AppLogger;

import java.util.Locale;

class DistanceFormatter {
    private static final String LOG_TAG = DistanceFormatter.class.getCanonicalName();

    static String formatDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("A");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("B");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        double distance = loc1.distanceTo(loc2);
        return formatDistance(distance);
    }

    private static String formatDistance(double distance) {
        String format = " m ";

        double value = Math.abs(distance);

        try {
            // Rounded metres below 1000 print as whole metres. 999.6 m rounds to 1000, so it moves
            // to the kilometre branch and prints 1.0 km.
            if (Math.round(value) < 1000.0) {
                return String.format(Locale.getDefault(), "%1$d%2$s", Math.round(value), format);
            } else {
                double km = (value / 1000.0);
                long rounded = Math.round(km * 10);
                format = " km " ;
                // The value rounded to tenths picks the branch. 1234 m gives 1.2 km. 9960 m rounds
                // to 10.0, so it prints 10 km as a whole number, just as 15600 m prints 16 km.
                if ((rounded/10.0) < 10) {
                    return String.format(Locale.getDefault(), "%1$,.1f%2$s", km, format);
                } else {
                    return String.format(Locale.getDefault(), "%1$,d%2$s", Math.round(km), format);
                }
            }
        } catch (ArithmeticException ex) {
            AppLogger.logError(LOG_TAG, ex.getMessage());
        }

        return "0 " + format;
    }
}
