/*
 * Builds a plain vertical layout in code, with a text view for the earned minutes and a rate
 * button. Both server calls run on the application's executor and post their result back through a
 * main-thread handler before touching views. The earned text is loaded when the view is created
 * and again after a successful rating, so the new total shows without reopening the screen.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

/**
 * Free minutes for rating the app: the minutes earned so far (GET_USER_MINING) and the rate button,
 * which opens the app's store page and tells the server (RATE_USER), which adds the reward once.
 */
public class MinutesInfoFragment extends BaseScreenFragment {
    /**
     * Bound to the main looper so result callbacks run on the UI thread, where views and toasts
     * may be used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until onCreateView has built the layout.
     */
    private TextView earnedText;

    public MinutesInfoFragment() {
        setCurrentScreen(ScreenId.FREE_MINUTES_INFO_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        earnedText = new TextView(getContext());
        view.addView(earnedText);
        Button rateButton = new Button(getContext());
        rateButton.setId(R.id.rate_get_button);
        rateButton.setText(R.string.free_minutes_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate();
            }
        });
        view.addView(rateButton);
        // Runs on every view creation, so returning to the screen refreshes the total.
        loadEarned();
        return view;
    }

    private void rate() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store on the device: the rating is still reported
        }
        // Sent whether or not the store page opened.
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ServiceResult<Boolean> result = ZangiHttpService.getInstance().rateUser(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is taken as no server connection. An answer that is not
                        // ok, or whose body is not true, is shown as already rated.
                        if (result == null) {
                            showToastRes(R.string.not_connected_server_error);
                        } else if (result.isOk() && Boolean.TRUE.equals(result.getBody())) {
                            showToastRes(R.string.free_minutes_rate_thanks);
                            // Reloads the total so the added reward appears.
                            loadEarned();
                        } else {
                            showToastRes(R.string.free_minutes_rate_done_before);
                        }
                    }
                });
            }
        });
    }

    private void loadEarned() {
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ServiceResult<String> result = ZangiHttpService.getInstance().getUserMining(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the answer arrives, the fragment may be detached or its view
                        // not yet built. getString needs an attached fragment, so the update is
                        // skipped in that case, as it is for a failed request.
                        if (result != null && result.isOk() && earnedText != null && isAdded()) {
                            earnedText.setText(getString(R.string.free_minutes_earned, result.getBody()));
                        }
                    }
                });
            }
        });
    }
}
