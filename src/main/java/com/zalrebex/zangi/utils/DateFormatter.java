package com.zalrebex.zangi.utils;

import java.util.Locale;

/**
 * The locale dates and times are written in. The app's formats take the default locale, so
 * setting it here switches them all.
 */
public class DateFormatter {
    public static final DateFormatter instance = new DateFormatter();

    public void setLocale(Locale locale) {
        // Process-wide: formats built after this use the locale, while ones already built keep
        // theirs.
        Locale.setDefault(locale);
    }
}
