/*
 * Lets the user type a promo code and redeem it from a Done action in the toolbar. The Done item
 * starts hidden and appears after the first text change. Pressing it checks connectivity and code
 * length locally, then sends the code with ZangiHttpService.chargeCard on the application
 * executor. A progress layout shows while work is pending, every path hides it again and ends with
 * a toast, and a successful redemption also leaves the screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

import java.io.IOException;

public class PromoCodeFragment extends BaseScreenFragment {

    private final String TAG = PromoCodeFragment.class.getCanonicalName();

    private MenuItem doneMenuItem;
    private EditText promoCodeEditText;
    private View progressLayout;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.promo_code_fragment_menu, menu);
        // Hidden until the user edits the code field; the reference is kept so the text watcher
        // can reveal it.
        doneMenuItem = menu.findItem(R.id.done_button).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_button) {
            item.setVisible(true);
            onSelectionCleared();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_code_fragment, container, false);

        // Without setHasOptionsMenu(true), onCreateOptionsMenu is not called for this fragment and
        // the Done item never exists.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AbstractZangiActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.promo_code_fragment_title);
        }

        progressLayout = view.findViewById(R.id.progress_layout);

        promoCodeEditText = (EditText) view.findViewById(R.id.code_place_holder);
        promoCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // doneMenuItem is still null if the text changes before the menu has been created.
                // Once shown, the item stays visible even if the field is cleared.
                if (null != doneMenuItem && !doneMenuItem.isVisible()) {
                    doneMenuItem.setVisible(true);
                }
            }
        });

        return view;
    }

    private void onSelectionCleared() {

        // Progress is shown first, and each branch below hides it: at once in the offline and
        // too-short cases, or in showResult once the request returns.
        progressLayout.setVisibility(View.VISIBLE);
        final String promoCode = promoCodeEditText.getText().toString();
        if (!getRegistrationService().isConnected()) {
            progressLayout.setVisibility(View.GONE);
            showToastRes(R.string.settings_referral_nointernet_alert_text);
        } else {
            // A code needs at least six characters. For example, "ABC12" (five) gets the
            // incorrect-code toast without any request, while "ABC123" is sent.
            if (promoCode.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
                    @Override
                    protected ServiceResult<Boolean> doInBackground(Void... params) {
                        return runInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<Boolean> result) {
                        showResult(result);

                    }

                    protected ServiceResult<Boolean> runInBackground(Void... params) {
                        // Stays null when chargeCard throws IOException, and showResult treats
                        // that the same as having no connection.
                        ServiceResult<Boolean> result = null;
                        try {
                            result = ZangiHttpService.getInstance().chargeCard(promoCode, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    protected void showResult(ServiceResult<Boolean> result) {
                        super.onPostExecute(result);
                        progressLayout.setVisibility(View.GONE);

                        // A null result means the request did not reach the server
                        if (null != result) {
                            // Only a non-null result with isOk closes the screen; a server
                            // rejection keeps the user here with the typed code so they can retry.
                            if (result.isOk()) {
                                goBack();
                                showToastRes(R.string.settings_promo_code_success_alert_title);
                            } else {
                                showToastRes(R.string.settings_promo_code_incorrect_server_alert_text);
                            }
                        } else {
                            showToastRes(R.string.settings_referral_nointernet_alert_text);
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getExecutor());
            } else {
                progressLayout.setVisibility(View.GONE);
                showToastRes(R.string.settings_promo_code_incorrect_server_alert_text);
            }
        }

    }
}
