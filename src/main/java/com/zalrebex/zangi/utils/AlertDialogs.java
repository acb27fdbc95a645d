/*
 * Builds and shows app-styled alert dialogs, and keeps one static reference to the dialog last
 * shown so that each new dialog dismisses the one before it. Every show method starts from
 * createBuilder, sets the title, message and buttons, and registers the dialog through
 * setCurrentDialog before calling show(). After show() it resizes the window to getDialogWidth()
 * with a wrap-content height. showOptionsDialog takes its content from an AlertDialogView and
 * sends button clicks to private handlers, which dismiss the tracked dialog and report to the
 * delegate.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.settings.SettingsDialog;
import com.pcglobalco.bingotelapp.R;

public class AlertDialogs {
    /**
     * Log tag used when dismissing the tracked dialog throws.
     */
    private final static String TAG = AlertDialogs.class.getCanonicalName();

    /**
     * Shared by all callers: setCurrentDialog replaces it, and dismissCurrentDialog or a cancel on
     * a builder from createBuilder clears it. Until then it holds the dialog, and with it the
     * dialog's context.
     */
    private static AlertDialog currentDialog;

    /**
     * Falls back to the application context when con is null. Every builder starts cancelable, and
     * the show methods then override that with their own isCancelable.
     */
    public static AlertDialog.Builder createBuilder(Context con) {
        Context context = con == null ? MainApplication.Companion.getContext() : con;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        builder.setCancelable(true);
        // A cancel by back press or outside touch calls setCurrentDialog(null). That dismisses
        // whatever dialog is tracked at that moment and leaves the field null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setCurrentDialog(null);
            }
        });
        return builder;
    }

    /**
     * Shows the message resource under the app title with one OK button whose listener is empty,
     * so the button's built-in close is all a click does. A null context returns before anything
     * is built.
     */
    public static void showMessageDialog(Context context, int message, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        // Registering before show() matters, because setCurrentDialog first dismisses the
        // previously tracked dialog.
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so only the width is fixed and the height
        // follows the content.
        dialog.getWindow().setLayout(getDialogWidth(), -2);
    }

    /**
     * Same as showMessageDialog, but with a String message and the OK label read from resources as
     * a string.
     */
    public static void showTextDialog(Context context, String message, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        String ok = context.getString(R.string.ok);
        ok.toUpperCase();
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getDialogWidth(), -2);
    }

    /**
     * Has one positive button: its label is the btnText resource in upper case and its click goes
     * to listener. A title of 0 leaves the dialog untitled.
     */
    public static void showOkCancelDialog(Context context, int title, int message, int btnText, DialogInterface.OnClickListener listener, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        if (title != 0)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(btnText).toUpperCase(), listener);
        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        // The context must be an Activity here, or the cast throws ClassCastException. If the
        // activity is finishing, nothing is shown, yet the dialog is still registered above, so
        // the previous dialog is dismissed either way.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setLayout(getDialogWidth(), -2);
        }
    }

    /**
     * btn1 and listener1 make the positive button and btn2 and listener2 the negative one. Both
     * labels are upper-cased. The message is a String, not a resource id.
     */
    public static void showTitledTwoButtonDialog(Context context, int title, String message, final int btn1, final int btn2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(btn1).toUpperCase(), listener1);
        builder.setNegativeButton(context.getString(btn2).toUpperCase(), listener2);
        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getDialogWidth(), -2);
        }
    }

    /**
     * Same layout as showTitledTwoButtonDialog, but the message is a resource id and the window is
     * resized without a null check.
     */
    public static void showTwoButtonDialog(Context context, int title, int message, final int btn1, final int btn2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(btn1).toUpperCase(), listener1);
        builder.setNegativeButton(context.getString(btn2).toUpperCase(), listener2);
        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getDialogWidth(), -2);
    }

    /**
     * The parameter order differs from the button order: btn3 and listener3 become the neutral
     * button, and btn2 and listener2 the negative one. A null context does nothing.
     */
    public static void showThreeButtonDialog(Context context, int title, int message, final int btn1, final int btn2, final int btn3, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2, DialogInterface.OnClickListener listener3, boolean isCancelable) {
        if (context != null) {
            AlertDialog.Builder builder = createBuilder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(isCancelable);
            builder.setPositiveButton(context.getString(btn1).toUpperCase(), listener1);
            builder.setNeutralButton(context.getString(btn3).toUpperCase(), listener3);
            builder.setNegativeButton(context.getString(btn2).toUpperCase(), listener2);
            AlertDialog dialog = builder.create();
            AlertDialogs.setCurrentDialog(dialog);
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(getDialogWidth(), -2);
            }
        }
    }

    /**
     * Places the caller's view under the message and adds no buttons. The dialog closes only by
     * cancel, when isCancelable allows it, or through code that acts on the dialog.
     */
    public static void showViewDialog(Context context, int title, CharSequence message, View view, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getDialogWidth(), -2);
        }
    }

    // Dismisses the dialog shown before and remembers the new one.
    public static void setCurrentDialog(AlertDialog dialog) {
        dismissCurrentDialog();
        currentDialog = dialog;
    }

    /**
     * May return null, or a dialog that its own button already closed, because a button click does
     * not clear the field.
     */
    public static AlertDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Works on a local copy of the field. If dismiss() throws, for example when the window is
     * already gone, the error is logged and the field is still cleared.
     */
    public static void dismissCurrentDialog() {
        AlertDialog dialog = currentDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLogger.logError(TAG, "Can't dismiss dialog");
            }
            currentDialog = null;
        }
    }

    /**
     * Unlike the other show methods, this has no null check, so context must be non-null. The type
     * picks the title and which buttons are added; types not listed get only the view's content.
     */
    public static void showOptionsDialog(Context context, Object data, AlertDialogView.AlertType type, AlertDialogView.AlertDelegate delegate) {
        AlertDialogView alertDialogView = new AlertDialogView(context, data, delegate, type);
        LinearLayout contentLayout = alertDialogView.getContentLayout();
        AlertDialog.Builder builder = createBuilder(context);
        builder.setView(contentLayout);
        builder.setCancelable(true);
        switch (type) {
            case NOTIFICATION_PREVIEW:
                builder.setTitle(context.getResources().getString(R.string.notification_preview_text));
                break;
            case DATA_STORAGE_TIME:
                builder.setTitle(context.getResources().getString(R.string.keep_media));
                break;
            case CACHE_USAGE_MEDIA_TYPE:
                builder.setTitle(context.getResources().getString(R.string.cache_usage));
                // Cancel only dismisses the tracked dialog. Nothing is reported to the delegate.
                builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), (dialog, which) -> dismissOnClick(dialog, which));
                // The label is the upper-cased clear-cache text followed by a bracketed size
                // formatted from 0L, for example "CLEAR CACHE (" + formatted + ")".
                builder.setPositiveButton(context.getString(R.string.clear_cache).toUpperCase().concat(" (".concat(PhoneUtils.formatFileSize(0L)).concat(")")), (dialog, which) -> clearCacheClicked(alertDialogView, delegate, dialog, which));
                break;
            case DELETE_USER_HISTORE:
                builder.setTitle(context.getResources().getString(R.string.sign_out));
                builder.setMessage(context.getResources().getString(R.string.delete_history_after_signing_out));
                break;
            case SAME_CONTACT:
                builder.setTitle(context.getResources().getString(R.string.alert_save_contact_title));
                builder.setMessage(context.getResources().getString(R.string.alert_save_contact_message));
                // The create choice reports index 0 to the delegate and the add-to-existing choice
                // reports index 1.
                builder.setPositiveButton(context.getString(R.string.create_contact), (dialog, which) -> createContactClicked(delegate, dialog, which));
                builder.setNegativeButton(context.getString(R.string.add_to_existing_contact), (dialog, which) -> addToContactClicked(delegate, dialog, which));
                break;
            default:
                break;
        }
        AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        // The positive and negative buttons of the shown dialog are handed to the view.
        alertDialogView.setPositiveButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        alertDialogView.setNegativeButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getDialogWidth(), -2);
        }
    }

    private static void dismissOnClick(DialogInterface dialog, int which) {
        dismissCurrentDialog();
    }

    /**
     * The delegate receives the view's selected items only when they are non-null. The dialog is
     * dismissed in both cases.
     */
    private static void clearCacheClicked(AlertDialogView alertDialogView, AlertDialogView.AlertDelegate delegate, DialogInterface dialog, int which) {
        if (alertDialogView.getSelectedItems() != null) {
            delegate.onListSelected(alertDialogView.getSelectedItems());
        }
        dismissCurrentDialog();
    }

    /**
     * Dismisses first, so whatever the delegate opens next is not closed by this dismissal.
     */
    private static void createContactClicked(AlertDialogView.AlertDelegate delegate, DialogInterface dialog, int which) {
        dismissCurrentDialog();
        delegate.onIndexSelected(0);
    }

    private static void addToContactClicked(AlertDialogView.AlertDelegate delegate, DialogInterface dialog, int which) {
        dismissCurrentDialog();
        delegate.onIndexSelected(1);
    }

    /**
     * Requires an activity and a non-empty type. This dialog is shown before it is registered, so
     * the previous dialog is dismissed only after this one is on screen.
     */
    public static void showSettingsDialog(Activity activity, BaseScreenFragment fragment, String type, String path) {
        if (activity != null && !TextUtils.isEmpty(type)) {
            SettingsDialog settins = new SettingsDialog(activity, fragment, type, path, R.style.CustomAlertDialog);
            settins.show();
            AlertDialogs.setCurrentDialog(settins);
        }
    }

    /**
     * Same as showMessageDialog, but with a caller-chosen title resource.
     */
    public static void showTitledMessageDialog(Context context, int title, int message, boolean isCancelable) {
        if (context == null) return;
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        AlertDialogs.setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getDialogWidth(), -2);
        }
    }

    // 90% of the smaller of the two sizes.
    public static int getDialogWidth() {
        int[] sizes = MediaUtils.getCachedContentSize(MainApplication.Companion.getContext());
        // Example: sizes {1080, 2220} give min 1080, then 1080 * 90 = 97200, and integer division
        // by 100 gives 972. The result is truncated, not rounded.
        int dialogWidth = Math.min(sizes[0], sizes[1]) * 90 / 100;
        return dialogWidth;
    }
}
