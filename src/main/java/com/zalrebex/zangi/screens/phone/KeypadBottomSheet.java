/*
 * Shows the dialer layout in a bottom sheet with its add and delete buttons hidden. Each of the
 * twelve keys appends its character to the number field and, while InCallFragment has a session,
 * passes that character to the session's isNumberBlocked. The dial button closes the sheet and
 * then runs the hang-up listener set by the host.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrebex.zangi.utils.ViewClickHelper;
import com.pcglobalco.bingotelapp.R;

/**
 * The keypad shown over the in-call screen: each key pressed goes to the call as a DTMF tone and is
 * shown in the number field; the call button hangs up.
 */
public class KeypadBottomSheet extends BottomSheetDialogFragment {

    private View.OnClickListener hangupListener;
    private EditText numberField;

    public void setHangupListener(View.OnClickListener hangupListener) {
        this.hangupListener = hangupListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        numberField = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button_star, R.id.button_shape};
        // Each key's index in the array becomes its tag, so the array order fixes what a key
        // types. For example, button7 at index 7 types "7", and button_shape at index 11 types
        // "#".
        for (int i = 0; i < keys.length; i++) {
            ViewClickHelper.setTaggedClickListenerFromId(view, keys[i], null, null, i, this::onKey);
        }
        view.findViewById(R.id.screen_tab_dialer_button_add).setVisibility(View.GONE);
        view.findViewById(R.id.screen_tab_dialer_button_del_layout).setVisibility(View.GONE);
        view.findViewById(R.id.dialler_button).setOnClickListener(v -> {
            // The sheet is dismissed before the listener runs. The listener receives the dial
            // button itself, and when no listener is set the tap only closes the sheet.
            dismiss();
            if (hangupListener != null) {
                hangupListener.onClick(v);
            }
        });
        return view;
    }

    // Tag 10 is "*", 11 is "#".
    private void onKey(View v) {
        // The tag was set from the loop index when the view was made, so it is always an Integer
        // from 0 to 11.
        int key = (Integer) v.getTag();
        String digit = key == 10 ? "*" : key == 11 ? "#" : Integer.toString(key);
        numberField.append(digit);
        // Without a current session the key only shows in the number field.
        if (InCallFragment.avSession != null) {
            InCallFragment.avSession.isNumberBlocked(digit);
        }
    }
}
