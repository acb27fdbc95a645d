/*
 * Builds the gift screen in code: a vertical layout with a phone-type number field above one send
 * button. A click trims the typed text, then either shows a toast when nothing is left or hands
 * the number to the inherited sendInviteSms. No other state is kept.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Free minutes for sending a gift: an invitation to a friend's number, sent as an SMS.
 */
public class SendGiftFragment extends BaseScreenFragment {

    public SendGiftFragment() {
        // Sets the screen id at construction, before any view exists.
        setCurrentScreen(ScreenId.R_SH_IN_INVITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        final EditText numberText = new EditText(getContext());
        numberText.setInputType(InputType.TYPE_CLASS_PHONE);
        view.addView(numberText);
        Button sendButton = new Button(getContext());
        sendButton.setId(R.id.send_gift_btn);
        sendButton.setText(R.string.invite_by_SMS);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes a field of only spaces count as empty. For example, "  "
                // becomes "" and takes the toast path.
                String number = numberText.getText().toString().trim();
                if (number.isEmpty()) {
                    showToastRes(R.string.free_minutes_gift_no_number);
                    return;
                }
                sendInviteSms(number);
            }
        });
        view.addView(sendButton);
        return view;
    }
}
