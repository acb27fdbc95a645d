/*
 * Shows the about-credit screen. It inflates the layout, passes both text views through
 * ViewUtils.formatText, and hides the p_s_text view when AppConstants.isBlockedContactsShown is
 * false.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

public class AboutCreditFragment extends BaseScreenFragment {

    TextView aboutCreditText;
    TextView aboutZangiOutText;

    /**
     * Registers ABOUT_CREDIT as the current screen when the fragment is built.
     */
    public AboutCreditFragment(){
        setCurrentScreen(ScreenId.ABOUT_CREDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_credit_layout, container, false);
        aboutCreditText = view.findViewById(R.id.about_credit_text);
        aboutZangiOutText = view.findViewById(R.id.about_zangi_out_text);
        ViewUtils.formatText(aboutCreditText);
        ViewUtils.formatText(aboutZangiOutText);

        // The view stays as the layout defines it when the flag is true; it is only ever hidden
        // here, never shown.
        if (!AppConstants.isBlockedContactsShown) {
            view.findViewById(R.id.p_s_text).setVisibility(View.GONE);
        }
        return view;

    }


}
