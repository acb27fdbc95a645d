/*
 * Builds the last home tab from a ScreenTabMoreItem header and a RecyclerView whose rows come from
 * the static ROWS table. Each row's click and the header's My account click both go through open.
 * open starts Activity classes with an Intent and hands any other class to the navigator with an
 * empty Bundle. The adapter's count and binding read ROWS directly, so a new screen needs only a
 * new entry there.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.items.ScreenTabMoreItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.P2PConnection.DataTransferActivity;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.free.minutes.GetFreeMinutesFragment;
import com.zalrebex.zangi.screens.settings.transfer.BalanceTransferActivity;

/**
 * The home screen's last tab: the account header (name and number, opening My account) above a
 * list of ScreenTabItem rows, each opening one screen of the account, credit and settings.
 */
public class SettingsFragment extends BaseScreenFragment {
    private static final String className = SettingsFragment.class.getCanonicalName();

    /** Each row: its title, and the screen it opens (a BaseScreenFragment or an Activity). */
    private static final Object[][] ROWS = {
            {R.string.balance_tranfer_fragment_title, BalanceTransferActivity.class},
            {R.string.buy_credit_title, BuyCreditActivity.class},
            {R.string.rates_title, RatesFragmentActivity.class},
            {R.string.roaming_numbers_title, RoamingNumbersActivity.class},
            {R.string.about_credit_title, AboutCreditFragment.class},
            {R.string.free_minutes_title, GetFreeMinutesFragment.class},
            {R.string.promo_code_fragment_title, PromoCodeFragment.class},
            {R.string.settings_title, SettingsFragment2.class},
            {R.string.notification_settings, NotificationSettingsFragment.class},
            {R.string.data_storage, DataStorageActivity.class},
            {R.string.web_desk_title, WebDeskFragment.class},
            {R.string.move_chats_title, DataTransferActivity.class},
            {R.string.servers_title, ServersFragment.class},
    };

    public SettingsFragment() {
        setEmail(className);
        // Uses the same MORE_T screen id as ChooseLanguageFragment.
        setCurrentScreen(ScreenId.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTabMoreItem root = new ScreenTabMoreItem(inflater.getContext());
        // This one value is both the shown account text and the key for the profile lookup.
        String number = PhoneUtils.getDisplayName();
        ((TextView) root.findViewById(R.id.account)).setText(number);
        Profile profile = getProfileService().getProfile(number);
        // The profile name fills the second line only when a profile exists and its name is not
        // empty. Otherwise that view keeps its text from the layout.
        if (profile != null && !profile.getDisplayName().isEmpty()) {
            ((TextView) root.findViewById(R.id.account_id)).setText(profile.getDisplayName());
        }
        root.findViewById(R.id.my_accaunt).setOnClickListener(v -> open(MyAccountFragment.class));
        root.getScreenRecycler().setAdapter(new RowsAdapter());
        return root;
    }

    private void open(Class<?> screen) {
        // isAssignableFrom also matches subclasses, so each Activity subclass in ROWS is started
        // by Intent. For example, RoamingNumbersActivity goes by Intent, while PromoCodeFragment
        // goes to the navigator.
        if (Activity.class.isAssignableFrom(screen)) {
            startActivity(new Intent(getActivity(), screen));
        } else {
            getNavigator().startActivityWithBundle(screen, new Bundle());
        }
    }

    private class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ScreenTabItem item = new ScreenTabItem(parent.getContext(), false);
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // wrap the row view.
            return new RecyclerView.ViewHolder(item) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ScreenTabItem item = (ScreenTabItem) holder.itemView;
            item.getItemText().setText(getString((Integer) ROWS[position][0]));
            // Title and target both come from ROWS at the bound position, so each row opens the
            // screen of its own entry. Each bind sets a new listener, replacing the one from the
            // row's previous position.
            item.setOnClickListener(v -> open((Class<?>) ROWS[position][1]));
        }

        @Override
        public int getItemCount() {
            // Taken straight from ROWS, so positions passed to onBindViewHolder stay within the
            // table.
            return ROWS.length;
        }
    }
}
