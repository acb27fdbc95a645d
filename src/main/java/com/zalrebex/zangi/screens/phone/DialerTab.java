/*
 * Runs the dialer tab. The keypad writes digits into a number field the user can't type into, and
 * each text change resizes the text and starts a background search for a contact name. The call
 * button dials short numbers at once. For other numbers, callNumber saves the number in
 * currentNumber, starts an asynchronous status lookup that fills numberCheckResult, and opens an
 * action sheet whose items read both fields. handleLookupResult turns a blocking status into a
 * toast instead of a call. The last number sent to a call is kept in preferences and put back on
 * an empty call press or after returning from the call screen.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactActionSheet;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.ViewClickHelper;
import com.pcglobalco.bingotelapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Every view field and listener is bound in onCreateView, so each handler below assumes that
 * method has already run.
 */
public class DialerTab extends BaseScreenFragment {
    /**
     * Used as the log tag and also passed to setEmail in the constructor.
     */
    private final String logTag = DialerTab.class.getCanonicalName();
    private EditText numberField;
    /**
     * A copy of the field text, read again from the field by the keypad listener and by
     * openChatForNumber before they use it.
     */
    private String enteredNumber;
    /**
     * Set from the search worker thread when a found contact reports isZangi. lookupNumber then
     * answers ZANGI without an asynchronous check. It is cleared on every text change.
     */
    private boolean isZangiContact = false;
    private FrameLayout addButton;
    private FrameLayout deleteLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private View callButton;
    private View checkNumberProgress;
    /**
     * Status from the latest lookup. null means no result yet, either before any lookup or while
     * one started by callNumber is still running. startCallbackCall uses null to decide to show
     * the spinner.
     */
    private PhoneUtils.ZangiStatus numberCheckResult;
    /**
     * True once the message action (sheet position 2) is chosen, so a lookup result that arrives
     * later opens the conversation.
     */
    private boolean callPending;
    private ContactActionSheet contactPicker;
    /**
     * Created only when there is no email identity. updateOutCallItem relabels it whenever the
     * call-name live data changes.
     */
    private BottomSheetAdapter.SheetItem outCallItem;
    /**
     * The field text captured when the sheet opens. The voice, video and message actions use it,
     * while dial and chat read the field again.
     */
    private String currentNumber;
    private View mainLayout;
    private FragmentActivity activity;
    /**
     * Set to Numbers in the constructor. The text watcher changes focusability only in this mode.
     */
    private InputMode inputMode;

    /**
     * Replaced with this fragment on each onCreateView. The weak reference keeps the static field
     * from holding the fragment alive.
     */
    public static WeakReference<DialerTab> instance;

    enum InputMode {
        Numbers, Text;
    }

    public DialerTab() {
        setEmail(logTag);
        setCurrentScreen(ScreenId.DIALER_T);
        inputMode = InputMode.Numbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Decodes the integer tag that ViewClickHelper attached: 0-9 are digits, 10 is star, 11 is
     * hash, 12 puts in the display name and 15 deletes.
     */
    private final View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the code registered in onCreateView. A tag that isn't a number would
            // throw NumberFormatException here.
            int control = Integer.parseInt(v.getTag().toString());
            enteredNumber = numberField.getText().toString();

            if (control == 12) {
                if (getRegistrationService().isConnected() && !NumberUtils.isNullOrEmpty(enteredNumber)) {
                    setNumber(PhoneUtils.getDisplayName());
                }
            } else if (control == 15) {
                // With selection 0 the delete acts on the end of the text. Example: "123" with
                // selection 0 becomes position 3, index 2 is removed, the result is "12" and the
                // caret lands at 2.
                int digitPosition = numberField.getSelectionStart();
                if (digitPosition == 0) {
                    digitPosition = numberField.length();
                }
                // The delete sound plays even on an empty field. The guard below then leaves the
                // text unchanged.
                getAppServices().getServicesQ().playDeleteSound();
                if (digitPosition > 0) {
                    StringBuffer sb = new StringBuffer(enteredNumber);
                    sb.delete(digitPosition - 1, digitPosition);
                    setNumber(sb.toString());
                    // Put back after setNumber, because setText resets the caret.
                    numberField.setSelection(digitPosition - 1);
                }
            } else {
                // The tone gets the raw control code, so star and hash play as 10 and 11.
                getAppServices().getServicesQ().playDtmfTone(control);
                String digit;
                if (control == 10) {
                    digit = "*";
                } else if (control == 11) {
                    digit = "#";
                } else {
                    digit = Integer.toString(control);
                }
                digit = MediaUtils.formatDigitsKeepZeros(digit);
                // The digit goes in at the caret, not always at the end.
                insertDigits(digit);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = new WeakReference<>(this);
        View view = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        numberField = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        contactName = (TextView) view.findViewById(R.id.find_contact_name);

        // The light sans-serif typeface is requested only above API 15.
        if (Build.VERSION.SDK_INT > 15) {
            Typeface typeFace = Typeface.create("sans-serif-light", Typeface.NORMAL);
            numberField.setTypeface(typeFace);
        }
        // Each key gets its label, letter hint and tag code. The "+" hint on zero matches the
        // long-press action set further down.
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button0, "0", "+", 0, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button1, "1", "", 1, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button2, "2", "ABC", 2, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button3, "3", "DEF", 3, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button4, "4", "GHI", 4, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button5, "5", "JKL", 5, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button6, "6", "MNO", 6, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button7, "7", "PQRS", 7, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button8, "8", "TUV", 8, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button9, "9", "WXYZ", 9, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button_shape, "#", "", 11, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerFromId(view, R.id.button_star, "*", "", 10, keypadClickListener);
        // Delete and call use the other overload with no label. The call button's code 13 goes to
        // callClickListener rather than the keypad listener.
        ViewClickHelper.setTaggedClickListenerForId(view, R.id.screen_tab_dialer_button_del_layout, 15, keypadClickListener);
        ViewClickHelper.setTaggedClickListenerForId(view, R.id.dialler_button, 13, callClickListener);

        addButton = (FrameLayout) view.findViewById(R.id.screen_tab_dialer_button_add);
        deleteLayout = (FrameLayout) view.findViewById(R.id.screen_tab_dialer_button_del_layout);

        mainLayout = view.findViewById(R.id.main_dialer_layout);
        callButton = view.findViewById(R.id.dialler_button);
        checkNumberProgress = view.findViewById(R.id.progress_bar_check_number);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        // The field starts non-focusable so a tap does not raise the soft keyboard. The watcher
        // makes it focusable once it holds text, so a caret can be placed for insert and delete.
        numberField.setFocusable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, tapping the field hides the keyboard again.
            numberField.setOnClickListener(this::onNumberFieldClick);
        }

        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean contains;
                // The field length decides, so the add and delete buttons stay visible while any
                // text remains.
                if (s.length() > 0) {
                    addButton.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                    deleteLayout.setVisibility(View.INVISIBLE);
                }
                if (inputMode == InputMode.Numbers) {
                    // Focus follows content: an empty field becomes non-focusable again.
                    contains = s.length() > 0 ? true : false;
                    numberField.setFocusableInTouchMode(contains);
                    numberField.setFocusable(contains);
                }
                // The watcher is removed around adjustTextSize and added back after it, so nothing
                // that method does to the field can re-enter this callback.
                numberField.removeTextChangedListener(this);
                // count minus before shows whether text grew. Typing one digit gives 1 - 0 = 1, so
                // the text may shrink. A delete gives 0 - 1 = -1, so it may grow back.
                contains = (count - before) > 0;
                adjustTextSize(s.toString(), contains);
                numberField.addTextChangedListener(this);
                // Every change, including a clear by setNumber(""), starts a fresh name search.
                searchContactName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

         // Returning true from a long-click handler consumes the press, so zero inserts "+"
         // without also inserting "0".
         view.findViewById(R.id.button0).setOnLongClickListener(this::onZeroLongClick);
        deleteLayout.setOnLongClickListener(this::onDeleteLongClick);
        addButton.setOnClickListener(this::onAddContactClick);

        // Coming back from the call screen, the stored number is shown at once. onResume later
        // clears the flag and fills the field again.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumber(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }

        // Taken as the ceiling that adjustTextSize grows back to. The setNumber call above runs
        // while this is still 0, so that resize returns at the currSize > defaultTextSize check.
        defaultTextSize = numberField.getTextSize();
        activity = getActivity();
        // Sheet positions map to performAction: 0 voice, 1 video, 2 message (startCallbackCall), 3
        // out call, 4 callback. The out call item is present only without an email identity, so
        // removing it shifts the callback item to position 3, which the listener maps back to 4.
        final boolean hasOutCall = !Identity.instance.hasEmail();
        List<BottomSheetAdapter.SheetItem> items = new ArrayList<>();
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call));
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message));
        if (hasOutCall) {
            // The current live-data value sets the first label. The observer below keeps it
            // current for as long as this fragment's lifecycle lasts.
            String callName =Identity.instance.getCallNameLiveData().getValue();
            if (!TextUtils.isEmpty(callName)) {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, callName);
            } else {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, R.string.call_out);
            }
            items.add(outCallItem);
            Identity.instance.getCallNameLiveData().observe(this, this::updateOutCallItem);
        }
        // The callback entry is added only when this flag is set. Without it the sheet ends at
        // position 2 or 3.
        if(AppConstants.isBlockedContactsShown) {
            items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), items);

        contactPicker = new ContactActionSheet();
        // currentNumber is read when an item is clicked, not when the sheet is built, so the
        // number saved by callNumber is the one used.
        contactPicker.setCallTypeListener(id -> onActionItemClick(!hasOutCall && id >= 3 ? id + 1 : id));

        contactPicker.setAdapter(adapter);

        return view;
    }

    private void onNumberFieldClick(View v) {
        hideKeyboard(numberField);
    }

    private boolean onZeroLongClick(View v) {
        insertDigits("+");
        return true;
    }

    private boolean onDeleteLongClick(View v) {
        setNumber("");
        return true;
    }

    /**
     * Passes the field text to the add-contact screen. An empty field does nothing, and the button
     * is also hidden while the field is empty.
     */
    private void onAddContactClick(View v) {
        if (numberField.length() > 0) {
            AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "", "", true);
        }
    }

    /**
     * Text and resource id are used one at a time: a non-empty name sets the text and clears the
     * id to 0, otherwise the call_out resource comes back and the text is emptied.
     */
    private void updateOutCallItem(String callName) {
        if (!TextUtils.isEmpty(callName)) {
            outCallItem.setText(callName);
            outCallItem.setTextResId(0);
        } else {
            outCallItem.setTextResId(R.string.call_out);
            outCallItem.setText("");
        }
    }

    private void onActionItemClick(int id) {
        performAction(id, currentNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard(numberField);
        // The flag is cleared first, so each return from the call screen restores the number only
        // once.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            getPreferences().putBoolean("FROM_CALL_ACTIVITY", false);
            // A field holding more than one character is cleared. The stored number is then
            // written 10 ms later through a Handler on the thread that runs onResume.
            if (numberField.getText().length() > 1) {
                numberField.getText().clear();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumber(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onPause() {
        AppLogger.logInfo(logTag, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The call button and the check spinner swap places: exactly one of them is visible after
     * either helper runs.
     */
    private void showCheckProgress() {
        callButton.setVisibility(View.GONE);
        checkNumberProgress.setVisibility(View.VISIBLE);
    }

    private void hideCheckProgress() {
        callButton.setVisibility(View.VISIBLE);
        checkNumberProgress.setVisibility(View.GONE);
    }

    /**
     * Changes the field text size in 2 px steps and calls itself, measuring again each time, until
     * the string fits or a bound is reached. Example: an 800 px wide field gives a limit of 800 -
     * 100 = 700. A string 720 px wide at 40 px drops to 38, is measured again, and keeps dropping
     * until it is under 700.
     */
    private void adjustTextSize(String str, boolean action) {
        Paint p = new Paint();
        Rect rect = new Rect();
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(numberField.getTextSize());
        p.getTextBounds(str, 0, str.length(), rect);
        int inputTextWidth = Math.abs(rect.left + rect.right);
        int minimumAviableTextWidth = numberField.getMeasuredWidth() - (numberField.getMeasuredWidth() / 8);
        // The limit is seven eighths of the measured width. A negative limit skips the resize.
        if (minimumAviableTextWidth < 0) {
            return;
        }

        float currSize = numberField.getTextSize();
        // Sizes outside 2 px to defaultTextSize stop the work. This also ends the recursion when a
        // grow step goes past the default.
        if (currSize < 2 || currSize > defaultTextSize) {
            return;
        }
        if (action) {
            if (inputTextWidth > minimumAviableTextWidth && currSize > 2) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, currSize - 2);
                adjustTextSize(str, true);
            }
        } else {
            // Grows only while under the default and while the string is narrower than the limit,
            // undoing earlier shrinks as digits are removed.
            if (numberField.getTextSize() < defaultTextSize && inputTextWidth < minimumAviableTextWidth) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, currSize + 2);
                adjustTextSize(str, false);
            }
        }
    }

    /**
     * The MediaUtils-formatted form goes only to the debug log. The field gets number unchanged,
     * and setText fires the watcher, which resizes and searches names.
     */
    private void setNumber(String number) {
       String temp_number=MediaUtils.formatDigitsKeepZeros(number);
        AppLogger.logDebug(logTag, "LOCALE_ number = "+number+" temp_number = "+temp_number);
        numberField.setText(number);
    }

    /**
     * Inserts at the caret while the field has fewer than 23 characters; input at 23 or more is
     * silently dropped. The caret moves one place, which fits the single-character strings passed
     * here. Example: "12|3" plus "4" gives "1243" with the caret at 3.
     */
    private void insertDigits(String str) {
        int digitPosition = numberField.getSelectionStart();
        StringBuilder sb = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 23) {
            sb.insert(digitPosition, str);
            setNumber(sb.toString());
            numberField.setSelection(digitPosition + 1);
        }
    }

    private float defaultTextSize = (float) 0.0;

    /**
     * Short numbers, as PhoneUtils.isShortNumber judges them, skip the sheet. They are normalized
     * and dialed, through callWithFragment when a known contact matches and placeCall otherwise.
     * Other numbers go through callNumber. An empty field is refilled from the stored number with
     * the caret at the end.
     */
    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String numberForCall = numberField.getText().toString();
            if (numberForCall.length() > 0) {
                if (PhoneUtils.isShortNumber(numberForCall)) {
                    String normalizedNumber = PhoneUtils.stripPlusSign(numberForCall, PhoneUtils.getZipCode(), true);
                    if (Engine.getInstance().getContactService().getContactByNumber(normalizedNumber) == null) {
                        CallHelper.placeCall(getActivity(), numberForCall, normalizedNumber, numberForCall, true);
                    } else {
                        CallHelper.callWithFragment((Activity) getActivity(), normalizedNumber);
                    }
                } else callNumber(numberForCall, getActivity());
            } else {
                setNumber(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                numberField.setSelection(numberField.length());
            }
        }
    };


    /**
     * Returns true when the status blocks the caller's action after a toast has shown or been
     * scheduled, and false when the action may go ahead. Both null and ZANGI let it proceed. For
     * NOT_ZANGI, a worker asks the server whether the number is registered, which separates an
     * offline user from someone who is not a user.
     */
    private boolean handleLookupResult() {
        if (numberCheckResult == null) return false;

        switch (numberCheckResult) {
            case INVALID:
                showToastRes(R.string.invalid_number);
                return true;
            case NOT_CONNECTED:
                showToastRes(R.string.not_connected_system_error);
                return true;
            case NOT_ZANGI:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Normalizes the number shown in the sheet on the worker thread.
                        final String number = PhoneUtils.normalizePhoneNumber(currentNumber, PhoneUtils.getZipCode(), false);
                        // The registration check is an HTTP request, so it runs on this worker and
                        // not on the UI thread.
                        final boolean result = isZangiUser(number);
                        // The fragment may already be detached when the request returns. In that
                        // case no toast is shown.
                        if (null != getActivity()) {
                            getActivity().runOnUiThread(() -> showOfflineStatus(result));
                        }
                    }

                    private void showOfflineStatus(boolean result) {
                        if (result) {
                            showToastRes(R.string.contact_offline);
                        } else {
                            showToastRes(R.string.not_zangi_user);
                        }
                    }
                }).start();
                return true;
            case ZANGI:
                return false;
        }
        return false;
    }

    /**
     * A null result, a null body and a false body all count as not registered.
     */
    private boolean isZangiUser(String enteredNumber) {
        ServiceResult<Boolean> res = ZangiHttpService.getInstance().isUserRegistered(enteredNumber, false);
        return (res != null && res.getBody() != null && res.getBody().booleanValue());
    }

    /**
     * Clears callPending and numberCheckResult so the sheet actions wait for this lookup.
     * currentNumber is read from the field and not from the arguments.
     */
    public void callNumber(String number, Context context) {
        callPending = false;
        numberCheckResult = null;

        currentNumber = numberField.getText().toString();
        // The lookup can finish synchronously through the isZangiContact shortcut, before the
        // sheet is even shown.
        lookupNumber(currentNumber, result -> onLookupResult(result));

        // If the sheet is already attached, the new lookup still runs but the sheet is not shown a
        // second time.
        if (contactPicker.isAdded()) {
            return;
        }
        try {
            contactPicker.setContactName(MediaUtils.formatDigitsKeepZeros(currentNumber));
            // Any exception from showing the sheet is printed and the tap is otherwise ignored.
            contactPicker.show(activity.getSupportFragmentManager(), "asd");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the status. If the message action is pending and handleLookupResult lets it proceed,
     * the conversation opens with currentNumber as both the number and the name. The spinner is
     * hidden in every case.
     */
    private void onLookupResult(PhoneUtils.ZangiStatus result) {
        this.numberCheckResult = result;
        if (callPending && !handleLookupResult()) {
            String number = currentNumber;
            startConversationWithFlags(number, currentNumber, null, false, false);
        }
        hideCheckProgress();
    }

    /**
     * A contact already flagged by the name search answers ZANGI at once. Otherwise PhoneUtils
     * checks the number asynchronously and calls lookupComplete.
     */
    void lookupNumber(final String number, PhoneUtils.ZangiStatusCallback lookupComplete) {
        if (isZangiContact) {
            lookupComplete.onComplete(PhoneUtils.ZangiStatus.ZANGI);
            return;
        }
        PhoneUtils.checkZangiStatusAsync(number, lookupComplete, getActivity());
    }


    /**
     * Sets the interrupt flag on the previous search thread if there is one and it isn't already
     * flagged.
     */
    private void cancelSearch() {
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    private Thread searchThread;
    private TextView contactName;

    /**
     * Each call interrupts the previous search thread; a stale search's name is dropped when it
     * arrives, so only the newest number's name is shown. isZangiContact is reset here and may be
     * set later from the worker thread.
     */
    public void searchContactName(final String number) {
        cancelSearch();
        isZangiContact = false;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String name = "";
                // An empty number clears the shown name.
                if (TextUtils.isEmpty(number)) {
                    name = "";
                } else if (PhoneUtils.isShortNumber(number)) {
                    name = findProfileName(number);
                    if (TextUtils.isEmpty(name)) {

                        ZangiContact contact = getImportService().getContactByNumber(number);
                        if (contact == null) {
                            contact = Engine.getInstance().getContactService().getPhoneContactInfo(number);
                        }
                        if (contact != null) {
                            name = contact.getName();
                        } else {
                            name = "";
                        }
                    }
                } else {
                    // Other numbers try contacts first, marking isZangiContact when the contact
                    // reports isZangi, and fall back to the profile name only when no contact is
                    // found.
                    ZangiContact contact = getImportService().getContactByNumber(number);
                    if (contact == null) {
                        contact = Engine.getInstance().getContactService().getPhoneContactInfo(number);
                    }
                    if (contact != null) {
                        name = contact.getName();
                        if (contact.isZangi()) {
                            isZangiContact = true;
                        }
                    } else {
                        name = findProfileName(number);
                    }
                }
                final String resolvedName = name;
                final Thread search = Thread.currentThread();
                // Posting through contactName runs the update on the UI thread, where searchThread
                // already points to the newest search.
                contactName.post(new Runnable() {
                    @Override
                    public void run() {
                        if (search != searchThread) {
                            return;
                        }
                        contactName.setText(resolvedName);
                    }
                });
            }
        });

        searchThread.setPriority(Thread.NORM_PRIORITY);
        // The name labels this worker in thread dumps and debugger lists.
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * Uses only the first profile found. A null or empty list gives "", and "" is also the
     * fallback passed to ProfileManager.getDisplayName.
     */
    private String findProfileName(String number) {
        List<Profile> profiles = getContactManager().getProfilesOf(number);
        if (profiles == null || profiles.isEmpty()) return "";
        Profile profile = profiles.get(0);
        return ProfileManager.getDisplayName(profile, "");
    }

    /**
     * Codes 0-4 match the sheet positions after the remapping in onCreateView. Any other value
     * does nothing.
     */
    public void performAction(int selectedAction, String caleName) {
        switch (selectedAction) {
            case 0:
                startVoiceCall();
                break;
            case 1:
                startVideoCall();
                break;
            case 2:
                startCallbackCall();
                break;
            case 3:
                startDialNumberCall();
                break;
            case 4:
                startMessage();
                break;
            default:
                break;
        }
    }

    /**
     * A true return from checkPermissions (request 1001) means the permissions are already
     * granted. Otherwise onVoiceCallPermission runs the same status check when the user answers.
     */
    private void startVoiceCall() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true, (reqQuestionPermissionsResult, permissionGranted) -> onVoiceCallPermission(reqQuestionPermissionsResult, permissionGranted))) {
            if (!handleLookupResult()) {
                placeVoiceCall(currentNumber);
            }
        }
    }

    private void onVoiceCallPermission(ArrayList reqQuestionPermissionsResult, boolean permissionGranted) {
        if (permissionGranted && !handleLookupResult()) {
            placeVoiceCall(currentNumber);
        }
    }

    /**
     * setPreferenceFlag gets false before a voice call. The number is then saved under the stored
     * call-number key so the dialer can restore it.
     */
    private void placeVoiceCall(String number) {
        CallHelper.setPreferenceFlag(false);
        CallHelper.startCall(getActivity(), number, "");
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * Uses request code 1009. The answer comes back through onLocationPermissionResult, which runs
     * the same check as the direct path.
     */
    private void startVideoCall() {
        if (PermissionHelper.checkPermissions(getActivity(), 1009, true, (reqQuestionPermissionsResult, permissionGranted) -> onLocationPermissionResult(reqQuestionPermissionsResult, permissionGranted))) {
            if (!handleLookupResult()) {
                placeVideoCall(currentNumber);
            }
        }
    }

    private void onLocationPermissionResult(ArrayList reqQuestionPermissionsResult, boolean permissionGranted) {
        if (permissionGranted && !handleLookupResult()) {
            placeVideoCall(currentNumber);
        }
    }


    /**
     * Unlike the voice path, a false return from setPreferenceFlag(true) stops the call, and no
     * number is saved.
     */
    private void placeVideoCall(String number) {
        if (!CallHelper.setPreferenceFlag(true)) return;
        CallHelper.startCall(getActivity(), number, "");
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * Sheet position 2. With no lookup result yet, only the spinner shows and onLookupResult
     * finishes the job through callPending. Otherwise the conversation opens now, named from
     * contactName when it shows text.
     */
    private void startCallbackCall() {
        callPending = true;
        if (numberCheckResult == null) {
            showCheckProgress();
        } else {
            PhoneUtils.ZangiStatus res = PhoneUtils.ZangiStatus.NOT_ZANGI;
            if (!handleLookupResult()) {
                if (contactName.getText() != null && !contactName.getText().equals("")) {
                    startConversationWithFlags(currentNumber, contactName.getText().toString(), null, false, false);
                } else {
                    startConversationWithFlags(currentNumber, null, null, false, false);
                }
            }
        }
    }

    /**
     * Dials the field text rather than currentNumber. The permission answer for request 1001 comes
     * back through onVideoPermissionResult.
     */
    private void startDialNumberCall() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true, (reqQuestionPermissionsResult, permissionGranted) -> onVideoPermissionResult(reqQuestionPermissionsResult, permissionGranted))) {
            dialEnteredNumber();
        }
    }

    private void onVideoPermissionResult(ArrayList reqQuestionPermissionsResult, boolean permissionGranted) {
        if (permissionGranted) {
            dialEnteredNumber();
        }
    }

    /**
     * A null from stripPlusSign means the number is invalid. The raw text is saved before dialing;
     * known contacts are called with callWithFragment and others with placeCall. An empty field
     * restores the stored number, or asks for one when none is stored.
     */
    private void dialEnteredNumber() {
        String numberForCall = numberField.getText().toString();
        if (numberForCall.length() > 0) {
            String normalizedNumber = PhoneUtils.stripPlusSign(numberForCall, PhoneUtils.getZipCode(), true);
            if (normalizedNumber == null) {
                showToastRes(R.string.invalid_number);
                return;
            }
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberForCall, true);
            normalizedNumber = PhoneUtils.stripPlusSign(numberForCall, PhoneUtils.getZipCode(), true);
            if (Engine.getInstance().getContactService().getContactByNumber(normalizedNumber) == null) {
                CallHelper.placeCall(getActivity(), numberForCall, normalizedNumber, numberForCall, true);
            } else {
                CallHelper.callWithFragment((Activity) getActivity(), normalizedNumber);
            }
        } else {
            if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumber(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else showToastRes(R.string.please_enter_calling_number);
        }
    }

    /**
     * Reached from sheet position 4, or 3 when the out-call item is missing. Permission request
     * 1001 is answered through onPhotoPermissionResult.
     */
    private void startMessage() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true, (reqQuestionPermissionsResult, permissionGranted) -> onPhotoPermissionResult(reqQuestionPermissionsResult, permissionGranted))) {
            openChatForNumber();
        }
    }

    private void onPhotoPermissionResult(ArrayList reqQuestionPermissionsResult, boolean permissionGranted) {
        if (permissionGranted) {
            openChatForNumber();
        }
    }

    /**
     * Numbers with no matching contact go through callBack, with the progress overlay shown first
     * and hidden here when callBack returns false. Known contacts use callWithFragment.
     */
    private void openChatForNumber() {
        enteredNumber = numberField.getText().toString();
        if (enteredNumber.length() > 0) {
            if (Engine.getInstance().getContactService().getContactByNumber(enteredNumber) == null) {
                showCallBackProgress(progressLayout, mainLayout, progressBar);
                if (!callBack(enteredNumber, progressLayout, mainLayout)) {
                    hideCallBackLayout(progressLayout, mainLayout);
                }
            } else {
                CallHelper.callWithFragment((Activity) getActivity(), enteredNumber);
            }
        } else if (numberField.length() <= 0) {
            if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumber(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else showToastRes(R.string.please_enter_calling_number);
        } else {
            String normalizedNumber = PhoneUtils.stripPlusSign(numberField.getText().toString(), PhoneUtils.getZipCode(), false);
            if (normalizedNumber == null) {
                showToastRes(R.string.invalid_number);
                return;
            }
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);
            if (!getRegistrationService().isConnected()) {
                showToastRes(R.string.not_connected_system_error);
            }
        }
    }
}
