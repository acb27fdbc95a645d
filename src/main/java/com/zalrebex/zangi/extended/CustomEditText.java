package com.zalrebex.zangi.extended;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field whose input can be switched off and back on: while off it takes neither focus nor
 * typing.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public void enableInput(boolean enabled) {
        // All three flags change together; setEnabled alone would leave the field focusable.
        setEnabled(enabled);
        setFocusable(enabled);
        setFocusableInTouchMode(enabled);
    }
}
