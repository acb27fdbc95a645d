/*
 * Limits typed text to an unsigned decimal with at most decimalPlaces digits after the point. The
 * parent DigitsKeyListener first drops characters it does not allow. The override then counts the
 * fraction digits the edit would leave and rejects the whole edit, by returning an empty string,
 * when there are too many.
 */
package com.zalrebex.zangi.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalInputFilter extends DigitsKeyListener {
    private int decimalPlaces = 2;

    public DecimalInputFilter() {
        // No sign, decimal point allowed.
        super(false,true);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence ret = super.filter(source, start, end, dest, dstart, dend);

        // When the parent altered the input, its filtered text becomes the whole range checked
        // below.
        if (ret != null) {
            source = ret;
            start = 0;
            end = ret.length();
        }

        int destCount = dest.length();
        int sourceCount = end - start;

        if (sourceCount == 0) { // if user delete symbol, we dont check second part of the number
            return source;
        }

        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == '.') {
                // Dest already holds a point before the cursor, so everything after it counts as
                // fraction: typing at the end of "1.2" gives 3-2+1=2 and is kept, while at the end
                // of "1.23" it gives 3 and is rejected.
                return (destCount - (i + 1) + sourceCount) > decimalPlaces ? "" : new SpannableStringBuilder(source, start, end);
            }
        }

        for (int i = start; i < end; ++i) {
            if (source.charAt(i) == '.') {
                // Digits after the inserted point plus the dest text after dend; pasting ".456" at
                // the end of "7" gives 1-1+3=3, so it is rejected.
                int countAfterDot = destCount - dend + (end - (i + 1));
                if (countAfterDot > decimalPlaces) return "";
                break;
            }
        }

        return new SpannableStringBuilder(source, start, end);
    }
}
