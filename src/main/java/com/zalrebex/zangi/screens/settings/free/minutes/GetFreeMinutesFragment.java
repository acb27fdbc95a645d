/*
 * Builds a promotions screen with three expandable sections (rate, share and send gift), each with
 * a header row that opens its drop-down menu and a button that leads to another screen.
 * onCreateView inflates the layout, keeps references to the views it changes later and attaches
 * the listeners. The share section is shown and wired only when AppConstants.isNotificationsMuted
 * is true; otherwise its header and button are set to GONE and get no listeners. Each header
 * listener flips its arrow, calls onSelectionCleared to close the menu that is open, and then
 * shows its own menu. onDetach cancels the background task if one is set.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.services.impl.InactiveService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen fragment whose view fields are filled in onCreateView, so the listeners and
 * onSelectionCleared rely on onCreateView having run first.
 */
public class GetFreeMinutesFragment extends BaseScreenFragment {
    /**
     * Tag built from the class's canonical name and handed to setEmail in the constructor.
     */
    private static final String TAG11 = GetFreeMinutesFragment.class.getCanonicalName();
    private Button rateGetButton;
    private ImageView shareGetItemImage;
    private ImageView rateGetItemImage;
    private ImageView sendGiftItemImage;
    private Button sendGiftButton;
    private TextView timerValueMils;
    private TextView timerValueSec;
    private TextView timerValueMin;
    private TextView timerValueHour;
    private RelativeLayout progressLayout;
    private RelativeLayout rateGetDropDownMenu;
    private RelativeLayout shareGetDropDownMenu;
    private RelativeLayout rateGetLayout;
    private RelativeLayout sendGiftLayout;
    private RelativeLayout sendGiftDropDownMenu;
    private TextView rateGateTextView;
    private TextView shareGetTextView;
    private TextView sendGiftTextView;
    private TextView sendGiftText;
    private ImageView sendGiftDividerLine;
    private long baseTime = 0;

    private Handler handler = new Handler();
    InactiveService service;
    long elapsedHours = 0;
    long elapsedMinutes = 0;
    long elapsedSeconds = 0;
    private boolean paused;

    private AsyncTask task;

    /**
     * Sets up the screen identity when the object is built, before any view exists: the tag goes
     * to setEmail and the current screen is set to USER_PROMOTIONS.
     */
    public GetFreeMinutesFragment() {
        setEmail(TAG11);
        setCurrentScreen(ScreenId.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
        // A new InactiveService is created each time the view is inflated, so a recreated view
        // gets a fresh instance.
        service = new InactiveService();
        progressLayout = inflatedView.findViewById(R.id.free_minutes_progress_layout);
        Calendar c = Calendar.getInstance();
        // The pattern gives a two-digit day, the full month name and a four-digit year, joined by
        // colons.
        SimpleDateFormat df = new SimpleDateFormat("dd:MMMM:yyyy");
        String formattedDate = df.format(c.getTime());
        rateGateTextView = inflatedView.findViewById(R.id.rate_gate_text_view);
        shareGetTextView = inflatedView.findViewById(R.id.share_get_text_view_id);
        sendGiftTextView = inflatedView.findViewById(R.id.send_gift_text_view_id);
        sendGiftText = inflatedView.findViewById(R.id.send_gift_text);
        sendGiftDividerLine = inflatedView.findViewById(R.id.send_gift_divider_line);

        timerValueMils = inflatedView.findViewById(R.id.timer_value_mils);
        timerValueSec = inflatedView.findViewById(R.id.timer_value_sec);
        timerValueMin = inflatedView.findViewById(R.id.timer_value_min);
        timerValueHour = inflatedView.findViewById(R.id.timer_value_hour);
        rateGetItemImage = inflatedView.findViewById(R.id.rate_get_item_image);
        shareGetItemImage = inflatedView.findViewById(R.id.share_get_item_image);
        sendGiftItemImage = inflatedView.findViewById(R.id.send_gift_item_image);
        rateGetButton = inflatedView.findViewById(R.id.rate_get_button);
        Button shareGetButton = inflatedView.findViewById(R.id.share_get_btn);
        sendGiftButton = inflatedView.findViewById(R.id.send_gift_btn);
        // The rate and gift buttons are always wired; the share button is wired only in the branch
        // below.
        rateGetButton.setOnClickListener(rateGetButtonListener);
        sendGiftButton.setOnClickListener(sendGiftButtonListener);
        rateGetLayout = inflatedView.findViewById(R.id.rate_get);
        rateGetDropDownMenu = inflatedView.findViewById(R.id.rate_get_drop_down_menu);
        rateGetLayout.setOnClickListener(rateGetLayoutListener);
        RelativeLayout shareGetLayout = inflatedView.findViewById(R.id.share_get);
        shareGetDropDownMenu = inflatedView.findViewById(R.id.share_get_drop_down_menu);
        sendGiftLayout = inflatedView.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = inflatedView.findViewById(R.id.send_gift_drop_down_menu);
        sendGiftLayout.setOnClickListener(sendGiftLayoutListener);

        // The same flag controls whether the share section appears and whether it gets listeners,
        // so a hidden share section has no listeners.
        if (AppConstants.isNotificationsMuted) {
            shareGetButton.setVisibility(View.VISIBLE);
            shareGetLayout.setVisibility(View.VISIBLE);
            shareGetButton.setOnClickListener(shareFacebookListener);
            shareGetLayout.setOnClickListener(shareGetLayoutListener);
        } else {
            shareGetButton.setVisibility(View.GONE);
            shareGetLayout.setVisibility(View.GONE);
        }
        return inflatedView;
    }

    /**
     * Opens MinutesInfoFragment through the shared navigator with an empty bundle, so no arguments
     * are passed.
     */
    private View.OnClickListener rateGetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseScreenFragment.getNavigator().startActivityWithBundle(MinutesInfoFragment.class, new Bundle());
        }
    };

    /**
     * Unlike the other buttons, this one starts ShareFacebookActivity directly with an Intent
     * instead of using the navigator.
     */
    private View.OnClickListener shareFacebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener sendGiftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseScreenFragment.getNavigator().startActivityWithBundle(SendGiftFragment.class, new Bundle());
        }
    };

    /**
     * The arrow is flipped before onSelectionCleared runs, and the menu is shown after it, so the
     * close step cannot hide the menu that was just opened.
     */
    private View.OnClickListener rateGetLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            onSelectionCleared();
            showView(rateGetDropDownMenu);
        }
    };

    private View.OnClickListener shareGetLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            onSelectionCleared();
            showView(shareGetDropDownMenu);
        }
    };

    private View.OnClickListener sendGiftLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            onSelectionCleared();
            showView(sendGiftDropDownMenu);
        }
    };

    // Collapses whichever drop-down menu is currently open and resets its arrow.
    private void onSelectionCleared() {
        // Checks the menus in a fixed order (rate, share, gift) and closes only the first visible
        // one it finds. This is enough as long as no more than one menu is open beforehand.
        if (rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(rateGetDropDownMenu);
        } else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(shareGetDropDownMenu);
        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideView(sendGiftDropDownMenu);
        }
    }

    /**
     * The task is cancelled with interruption allowed, before super.onDetach, and only when one
     * has been set.
     */
    @Override
    public void onDetach() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDetach();
    }

    /**
     * Resets the paused flag after the base class has handled the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = false;
    }
}
