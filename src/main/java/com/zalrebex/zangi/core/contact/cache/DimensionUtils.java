package com.zalrebex.zangi.core.contact.cache;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;

/**
 * Screen measures from the system display, and the web links found in a text.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(int dp) {
        // Uses the system density, so no context is needed: 24 dp at density 2.75 rounds to 66 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Dialogs take nine tenths of the activity's screen width. */
    public static int getDialogWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer math rounds down: 1080 px and 1081 px both give 972.
        return metrics.widthPixels * 9 / 10;
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The web links in text, in order; empty for text without links, null for null text. */
    public static URLSpan[] getUrlSpans(String text) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        // Only web URLs become links; e-mail addresses and phone numbers do not.
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
