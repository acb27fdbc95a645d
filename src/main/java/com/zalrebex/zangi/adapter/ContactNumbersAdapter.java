/*
 * Renders a contact's numbers on a contact info screen. Each row shows a label, the formatted
 * number, markers for isZangi and favorite entries, an online status line and a rates info panel.
 * Tapping a row calls the number through CallHelper unless the services report it blocked, in
 * which case the block path is taken; a long press offers to copy the number. The rates panel
 * appears only while the dark-theme flag is set, the number strips to a non-null value and
 * Identity's call name is empty. Each row view observes the call name, so the panel follows its
 * changes. setRecentNumber picks the row drawn in the last-call colour.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactNumbersAdapter extends BaseAdapter {

    /**
     * Keeps this empty list when the contact has no numbers; otherwise the adapter reads the list
     * the contact returns.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
    private Activity context;
    private ListView listView;
    private ZangiContact zangiContact;
    private TextView blockContactTextView;
    private BaseScreenFragment mBaseScreen;
    /**
     * The three colours are resolved once in the constructor so getView does not look them up for
     * each row.
     */
    private final int MAIN_COLOR;
    private final int LAST_CALL_NUMBER_COLOR;
    private final int DEF_TEXT_COLOR;
    private String recentNumber = "";
    /**
     * Holds the recent number stripped with the third argument true; getView strips each row's
     * number the same way before comparing, so both sides share one form.
     */
    private String recentNumberE164 = "";
    private final LayoutInflater inflater;
    /**
     * Read from AppConstants.isDarkTheme once at construction; a later change of that flag does
     * not reach this adapter.
     */
    private boolean isRatesInfoActivityEnabled;

    public ContactNumbersAdapter(Activity context, ListView listView, ZangiContact zangiContact, BaseScreenFragment fragment) {
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
        mBaseScreen = fragment;
        inflater = LayoutInflater.from(context);
        this.isRatesInfoActivityEnabled = AppConstants.isDarkTheme;
        MAIN_COLOR = ContextCompat.getColor(context, R.color.app_main_color);
        LAST_CALL_NUMBER_COLOR = ContextCompat.getColor(context, R.color.contact_info_call_button_color);
        DEF_TEXT_COLOR = ContextCompat.getColor(context, R.color.def_text_color);

        // The contact must be non-null here, because getNumbers is called on it directly.
        if (!this.zangiContact.getNumbers().isEmpty()) {
            zangiNumbers = zangiContact.getNumbers();
        }
    }

    /**
     * A null contact keeps the previous numbers, and no change is signalled here, so callers must
     * refresh the list themselves.
     */
    public void setZangiContact(ZangiContact zangiContact){
        this.zangiContact = zangiContact;
        if (this.zangiContact != null) {
            zangiNumbers = zangiContact.getNumbers();
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected ContactService getContactService() {
        return Engine.getInstance().getContactService();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the numbers, has ViewUtils recompute the list view's height, then notifies
     * observers so the rows redraw.
     */
    public void update(List<ZangiNumber> list) {
        zangiNumbers = list;
        ViewUtils.updateListViewHeight(listView);
        notifyDataSetChanged();
    }

    /**
     * Both forms are stored, but only the stripped one is read by getView.
     */
    public void setRecentNumber(String number) {
        this.recentNumber = number;
        this.recentNumberE164 = PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactNumberViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);
            holder = new ContactNumberViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.ratesInfoLayout = (LinearLayout)convertView.findViewById(R.id.rates_info_activity);
            holder.number = (TextView) convertView.findViewById(R.id.contact_number);
            holder.isZangiLabel = (TextView) convertView.findViewById(R.id.number_is_zangi);
            holder.onlineStatus = (TextView) convertView.findViewById(R.id.online_status);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.recent_is_favorite);
            convertView.setTag(holder);
        } else {
            holder = (ContactNumberViewHolder) convertView.getTag();
        }

        final ZangiNumber contactNumber = getItem(position);

        // A null entry returns the row unchanged, so a recycled view keeps whatever it showed
        // before.
        if (contactNumber == null) {
            return convertView;
        }

        // Each optional view is checked for null, so binding skips any view the inflated layout
        // does not provide.
        if (holder.label != null)
            holder.label.setText(MediaUtils.getPhoneTypeLabel(contactNumber.getLabel(), context));

        final String number = MediaUtils.formatDigitsKeepZeros(contactNumber.getNumber());

        int status = contactNumber.getStatus();

        final String email = contactNumber.getEmail();

        if (holder.number != null) {
            holder.number.setText(number);
        }

        // The entry counts as isZangi when it is flagged so, or when it is a short number that the
        // storage service knows as a contact number; a number that is not short and not flagged
        // gives false.
        boolean isZangi = contactNumber.isZangi() ? true :
                PhoneUtils.isShortNumber(number) ?

                        (Engine.getInstance().getStorageService().getContactNumber(number) != null ? true : false) : false;

        if (holder.isZangiLabel != null) {
            if (isZangi) {
                holder.isZangiLabel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so the row layout does not
                // shift between numbers.
                holder.isZangiLabel.setVisibility(View.INVISIBLE);
            }
        }

        boolean isFavorite = contactNumber.isFavorite();
        if (holder.favoriteIcon != null) {
            if(isFavorite){
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);

            }
        }

        // Stripped with the third argument false; the result is only checked for null and stored
        // on the holder for the observer below.
        final String formattedNumber = PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), false);
        holder.formattedNumber = formattedNumber;
        boolean isEnabled = formattedNumber != null && isRatesInfoActivityEnabled;
        // All three must hold for the panel to show: a non-null stripped number, the dark-theme
        // flag, and an empty call name. A call name such as "Work" hides it.
        if (isEnabled && TextUtils.isEmpty(Identity.instance.getCallNameLiveData().getValue())) {
            holder.ratesInfoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.ratesInfoLayout.setVisibility(View.GONE);
        }

        // The flag lives on the holder, which stays with its row view, so rebinding a recycled row
        // does not add a second observer.
        if (!holder.callNameObserved && holder.ratesInfoLayout.getContext() instanceof AppCompatActivity) {
            final ContactNumberViewHolder holder1 = holder;
            holder.callNameObserved = true;
            // This registers one observer per row view, tied to the activity's lifecycle, and
            // it uses the number of whatever row the holder now shows.
            Identity.instance.getCallNameLiveData().observe((AppCompatActivity) (holder.ratesInfoLayout.getContext()), value -> {
                // Uses the same three conditions with the newly emitted call name, and reads the
                // stripped number from the holder, so it applies to the number now bound to that
                // row.
                boolean enabled = holder1.formattedNumber != null && isRatesInfoActivityEnabled && TextUtils.isEmpty(value);
                if (enabled) {
                    holder1.ratesInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    holder1.ratesInfoLayout.setVisibility(View.GONE);
                }
            });
        }

        //clickable
        holder.ratesInfoLayout.setOnClickListener(v -> {
            // The rates dialog opens only while signalling reports a connection; otherwise a
            // not-connected toast is shown.
            boolean isConnected = Engine.getInstance().getSignallingService().isConnected();

            if (isConnected) {
                AlertDialogs.showSettingsDialog(context, mBaseScreen, number, email);
            } else {
                BaseScreenFragment.showCustomToastRes(context, R.string.not_connected);
            }
        });

        //contact online status
        if (holder.onlineStatus != null) {
            // With a single number, the status line is hidden and this block leaves the number's
            // text colour as it is.
            if (getCount() > 1) {
                String recentNumber2 = PhoneUtils.stripPlusSign(contactNumber.getNumber(), PhoneUtils.getZipCode(), true);
                if (holder.number != null) {
                    // A row matches when its number, stripped with true, equals the stored recent
                    // number stripped the same way, so a number written with or without the plus
                    // sign still matches.
                    if (recentNumber2 != null && recentNumber2.equals(recentNumberE164)) {
                        holder.number.setTextColor(LAST_CALL_NUMBER_COLOR);
                    } else {
                        holder.number.setTextColor(DEF_TEXT_COLOR);
                    }
                }
                String onlineLabel = "";
                int color = DEF_TEXT_COLOR;
                // Status 0 shows the last-online time when one is known, 1 shows the online string
                // in the main colour, and 2 or any other value leaves the label empty in the
                // default colour.
                switch (status) {
                    case 0:
                        if (contactNumber.getLastActivity() != -1) {
                            Calendar cal = new GregorianCalendar();
                            // getLastActivity is read as seconds before now: 3600 becomes
                            // 3,600,000 ms, giving a time one hour earlier, and -1 means no time
                            // is known.
                            long activity = System.currentTimeMillis() - (contactNumber.getLastActivity() * 1000L);
                            Date date = new Date(activity);
                            cal.setTime(date);
                            onlineLabel = TimeFormatter.formatLastOnline(context, cal, true);
                        }
                        color = DEF_TEXT_COLOR;
                        break;
                    case 1:
                        onlineLabel = context.getResources().getString(R.string.online);
                        color = MAIN_COLOR;
                        break;
                    case 2:
                        onlineLabel = "";
                        color = DEF_TEXT_COLOR;
                        break;
                }
                holder.onlineStatus.setText(onlineLabel);
                holder.onlineStatus.setTextColor(color);
                holder.onlineStatus.setVisibility(View.VISIBLE);
            } else {
                holder.onlineStatus.setVisibility(View.GONE);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener keeps the number, email and entry from this bind, so a tap acts on
                // the number the row shows.
                final boolean isShort = PhoneUtils.isShortNumber(number);
                final String number1;
                number1 = PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), true);
                // A number not found in the blocked list is called. A blocked one goes to
                // blockContact, whose callback resets the block text view when it reports true.
                if (Engine.getInstance().getServicesB().getBlockedNumber(number1) == null) {
                    // Short numbers go to placeCall with both the formatted and the stripped form.
                    // Other numbers clear the preference flag and start a call chosen by isZangi,
                    // then store a value under the configuration key.
                    if (isShort) {
                        CallHelper.placeCall(context, number, number1, email, true);
                    } else {
                        CallHelper.setPreferenceFlag(false);
                        boolean isZangi = contactNumber.isZangi();
                        if (isZangi) {

                            CallHelper.startCall(context, number, email);
                        } else {
                            CallHelper.makeCall(context, number, email);
                        }
                        // An entry with an email stores an empty string under this key, and one
                        // without stores the dialled number.
                        if (!TextUtils.isEmpty(email)) {
                            Engine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true);
                        } else {
                            Engine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                        }
                    }
                } else {
                    CallHelper.blockContact(context, number1, this::setBlockContactText);
                }
            }

            // blockContactTextView comes from setBlockContactTextView and must be set before the
            // callback reports true.
            private void setBlockContactText(boolean signal) {
                if (signal) {
                    blockContactTextView.setText(R.string.block_contact);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuDialogForTextMessage(number);
                // Returning true consumes the event so the row's click does not also fire.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Shows a one-item menu titled with the number; choosing index 0 puts the number on the
     * clipboard as plain text labelled "phone_number".
     */
    private void menuDialogForTextMessage(final String number) {
        AlertDialog.Builder dialogBuilder = AlertDialogs.createBuilder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(number);
        dialogBuilder.setItems(new CharSequence[]{context.getString(R.string.copy_title_message)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface setting, int selected) {
                if (selected == 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("phone_number", number);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // The width is applied after show() and sets the shown window to AlertDialogs' dialog
        // width with content height.
        alert.getWindow().setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Registers the dialog with AlertDialogs as the current one.
        AlertDialogs.setCurrentDialog(alert);
    }

    public void setBlockContactTextView(TextView blockContactTextView) {
        this.blockContactTextView = blockContactTextView;
    }

    /**
     * Returning false for every position makes ListView ignore item clicks and selection; taps
     * reach the click listeners that getView sets on each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Besides cached views, it carries the bound row's stripped number and whether its row view
     * already observes the call name; the observer reads both.
     */
    private class ContactNumberViewHolder {
        public TextView label;
        public LinearLayout ratesInfoLayout;
        public TextView number;
        public TextView isZangiLabel;
        public ImageView favoriteIcon;
        public TextView onlineStatus;
        public String formattedNumber;
        public boolean callNameObserved;
    }
}
