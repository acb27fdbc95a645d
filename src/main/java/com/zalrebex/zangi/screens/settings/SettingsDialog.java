package com.zalrebex.zangi.screens.settings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

import java.io.IOException;
import java.util.Locale;

/**
 * The call rate of one number, opened from the number's rates row: titled with the contact (or
 * the number), it asks the server for the price of calling the number and shows the destination
 * and its price per minute, or the not-connected text when no price comes back.
 */
public class SettingsDialog extends AlertDialog {
    private static final String TAG = SettingsDialog.class.getCanonicalName();

    private final String number;

    public SettingsDialog(Activity activity, BaseScreenFragment fragment, String number, String name, int themeResId) {
        super(activity, themeResId);
        this.number = number;
        // Falls back to the number when the name is null or empty.
        setTitle(TextUtils.isEmpty(name) ? number : name);
        // set now so the dialog is built with a message view that the answer fills in
        setMessage("");
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (dialog, which) -> dismiss());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so every showing asks again; the request is off the main thread and
        // the answer is posted to the main looper, since setMessage touches views.
        MainApplication.Companion.getExecutor().execute(() -> {
            ServiceResult<CallBackCallOutPriceName> result = null;
            try {
                result = ZangiHttpService.getInstance().getCallPrice(number, false);
            } catch (IOException e) {
                AppLogger.logError(TAG, "call price request failed " + e.getMessage());
            }
            final ServiceResult<CallBackCallOutPriceName> answer = result;
            new Handler(Looper.getMainLooper()).post(() -> showPrice(answer));
        });
    }

    private void showPrice(ServiceResult<CallBackCallOutPriceName> result) {
        // No answer, an error, an empty body or no price all give the not-connected text.
        if (result == null || !result.isOk() || result.getBody() == null || result.getBody().getCallOutPrice() == null) {
            setMessage(getContext().getString(R.string.not_connected_system_error));
            return;
        }
        CallBackCallOutPriceName price = result.getBody();
        // Three decimals with Locale.US so the separator is always a dot: a price of 0.02 shows as
        // "0.020" before the per-minute text.
        setMessage((price.getName() != null ? price.getName() + "\n" : "")
                + String.format(Locale.US, "%.3f", price.getCallOutPrice()) + getContext().getString(R.string.value_minute));
    }
}
