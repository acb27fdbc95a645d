/*
 * Shows the preview screen for one sticker package, whose id is read from preferences. It fetches
 * the package details from the HTTP service and shows one of three states: a buy button, a
 * download button or a downloaded label. It takes the preview and avatar images from local files,
 * or requests their download when they are missing. Buying first looks up the location and then
 * opens a confirmation dialog that charges the balance or, in one country-code case, offers an
 * SMS; a successful purchase stores a StickerPack record and starts the zip download. Receivers
 * registered in onResume and removed in onPause update the screen from broadcasts, and onPause
 * also cancels the three AsyncTasks; stickerItem is null until the first load succeeds.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StickerPreviewFragment2 extends BaseScreenFragment {
    /**
     * Passed to setEmail in the constructor and used as the log tag in openPhotoCapture.
     */
    private static String TAG25 = StickerPreviewFragment2.class.getCanonicalName();
    /**
     * Each task field is overwritten when its method is called again, so onPause can cancel only
     * the latest task of each kind.
     */
    private AsyncTask countryTask;
    private AsyncTask buyTask;
    private AsyncTask loadTask;

    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView buyButton;
    private TextView downloadButton;
    private TextView nameText;
    private TextView descriptionText;
    private TextView priceText;
    private TextView purchasedStateText;
    private ImageView previewImage;
    private ImageView avatarImage;
    /**
     * Holds the result of getDensityFolder and is appended to packageId to build storage names:
     * packageId 12 with userId "abc" gives folder "12abc" and, in saveAndDownloadPackage, pack
     * name "12abc12".
     */
    private String userId;
    /**
     * Read from preferences in onCreateView and 0 when the key is absent; every load, download,
     * receiver match and purchase uses this value.
     */
    private int packageId;
    private String languageCode;
    /**
     * Set only by a successful load. The click handlers that reach the purchase and SMS paths are
     * attached in bindStickerItem, after this field has a value.
     */
    private StickerListItem stickerItem;

    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver packageStateReceiver;
    private BroadcastReceiver smsReceiver;

    /**
     * The fragment has no activity while it is being constructed, so userId is computed from the
     * application context.
     */
    public StickerPreviewFragment2() {
        setCurrentScreen(ScreenId.STICKERS_PREVIEW);
        setEmail(TAG25);
        userId = MediaFileUtils.getDensityFolder(MainApplication.Companion.getMainContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
        buyButton = (TextView) view.findViewById(R.id.buy_stickers_button);
        downloadButton = (TextView) view.findViewById(R.id.download_stickers_button);
        previewImage = (ImageView) view.findViewById(R.id.buc_prew_image);
        nameText = (TextView) view.findViewById(R.id.bucet_name);
        avatarImage = (ImageView) view.findViewById(R.id.bucket_avatar_id);
        descriptionText = (TextView) view.findViewById(R.id.buc_description);
        priceText = (TextView) view.findViewById(R.id.bucet_price);
        purchasedStateText = (TextView) view.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_id);

        packageId = getPreferences().getInt(AppConstants.stickersGroupIdKey, 0);
        // The stored value "default" means no language was chosen, so the device locale is mapped
        // through getSupportedLanguage instead.
        String languageCodeTmp = getPreferences().getString(AppConstants.languageCodeKey, "default");
        if (!languageCodeTmp.equals("default")) {
            languageCode = languageCodeTmp;
        } else {
            languageCode = PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage());
        }

        // Starts the details request before the images are handled; its onPreExecute shows the
        // progress layout at once.
        loadStickerItem(String.valueOf(packageId), languageCode);

        // The same path is rebuilt in downloadReceiver, so both places must stay in step.
        File file = new File(ChatDataService.stickersDir + packageId + userId + "/preview.jpg");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // decodeFile returns null for a file it cannot decode, such as a partial download, so
            // the file is requested again instead of showing an empty image.
            if(bitmap == null){
                getStickerStorage().downloadSticker(packageId + userId, "preview.jpg", "");
            } else {
                previewImage.setImageBitmap(bitmap);
            }
        } else {
            getStickerStorage().downloadSticker(packageId + userId, "preview.jpg", "");
        }
        // Both branches show the avatar when its file exists. Only the branch for a missing or
        // unselected pack requests a download when the file is absent.
        StickerPack pack = Engine.getInstance().getServicesW().getSticker(packageId);
        if (pack != null && pack.isSelected()) {
            File avatarFile = new File(getStickerStorage().getAvatarPath(packageId + ""));
            if (avatarFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                avatarImage.setImageBitmap(bitmap);
            }
        } else {
            File avatarFile = new File(getStickerStorage().getAvatarPath(packageId + ""));
            if (avatarFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                avatarImage.setImageBitmap(bitmap);
            } else {
                // The folder here is built from getDensityFolder with the activity as context
                // rather than from the userId field.
                getStickerStorage().downloadSticker(packageId + MediaFileUtils.getDensityFolder(getActivity()), "avatar.png", "");
            }
        }
        return view;
    }

    /**
     * Disables the download button and shows progress when any queued item belongs to this
     * package. It never re-enables anything; that is left to bindStickerItem and
     * packageStateReceiver. It runs after binding so that a pending download overrides the enabled
     * state bindStickerItem has just set.
     */
    private void refreshDownloadState() {
        ArrayList<StickerItem> stickerItems = getAccountService().getDownloadQueue();
        if (stickerItems.size() > 0) {
            for (int i = 0; i < stickerItems.size(); i++) {
                if (stickerItems.get(i) != null) {
                    if (stickerItems.get(i).getGroupId() == packageId) {
                        downloadButton.setEnabled(false);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Called from each onResume and creates new receiver instances every time; onPause unregisters
     * exactly these four.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a completed "preview.jpg" download updates the screen; completions for the
                // avatar or the zip are ignored here.
                boolean ready = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");
                if (ready && fileName.equals("preview.jpg")) {
                    File file = new File(ChatDataService.stickersDir + packageId + userId + "/preview.jpg");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        progressBar.setVisibility(View.GONE);
                        previewImage.setImageBitmap(bitmap);
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the package details when a ready broadcast carries a true flag, so the
                // buttons switch to the downloaded state.
                boolean ready = intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false);
                if (ready) {
                    loadStickerItem(String.valueOf(packageId), languageCode);
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketReadyAction));
        packageStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles a failed package download: when the broadcast id matches this package,
                // it restores the download button and hides progress. The check waits for
                // stickerItem because the id to compare comes from the server response.
                if (stickerItem != null) {
                    int groupId = intent.getIntExtra(AppConstants.downloadedBucketIdKey, 0);
                    if (groupId == stickerItem.getStickerPackageId()) {
                        progressLayout.setVisibility(View.GONE);
                        downloadButton.setEnabled(true);
                        showDownloadButton();
                    }
                }
            }
        };
        getActivity().registerReceiver(packageStateReceiver, new IntentFilter(AppConstants.stickerBucketFailedAction));
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any incoming text containing "payment", in any letter case, triggers a reload so
                // the purchased state reflects an SMS purchase.
                String value = intent.getStringExtra("com.pcglobalco.bingotelapp.generic_sms_text");
                if (value != null) {
                    if (value.toLowerCase().contains("payment")) {
                        loadStickerItem(String.valueOf(packageId), languageCode);
                    }
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.pcglobalco.bingotelapp.generic_sms_receiver"));
    }

    /**
     * The network call runs on the shared application executor, and the result is applied on the
     * UI thread through onPostExecute.
     */
    private void loadStickerItem(final String id, final String languageCode) {
        loadTask = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                refreshDownloadState();
            }

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                return fetchStickerItem(params);
            }

            protected ServiceResult<StickerListItem> fetchStickerItem(Void... params) {
                return ZangiHttpService.getInstance().getStickerPackage(id, languageCode, false, "android");
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> serviceResult) {
                handleResult(serviceResult);
            }

            // On success it stores the body, binds it to the views and reapplies the queue state.
            // A null result or a null body shows a connection error and leaves the screen, but
            // only while the fragment is still attached to an activity.
            protected void handleResult(ServiceResult<StickerListItem> serviceResult) {
                super.onPostExecute(serviceResult);
                if (serviceResult != null && serviceResult.getBody() != null) {
                    stickerItem = serviceResult.getBody();
                    bindStickerItem(stickerItem);
                    refreshDownloadState();
                } else {
                    if (getActivity() != null) {
                        showToastResId(R.string.not_connected_system_error);
                        getActivity().onBackPressed();
                    }
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Asks the server to charge the balance for this package; a SUCCESS status with a true body
     * means the package is now paid for.
     */
    private void purchaseWithBalance(final String id) {
        buyTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return buyWithBalance(params);
            }

            protected ServiceResult<Boolean> buyWithBalance(Void... params) {
                return ZangiHttpService.getInstance().checkPaymentBucket(id, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                handleResult(booleanServiceResult);
            }

            protected void handleResult(ServiceResult<Boolean> services) {
                super.onPostExecute(services);
                // Success with true broadcasts the purchase, stores the pack and starts the
                // download, then returns early so progress stays visible. Success with false shows
                // the insufficient-credit dialog, which re-enables buy through either button. A
                // failed request re-enables buy at once.
                if (services != null && services.getStatus() == ServiceResultEnum.SUCCESS) {
                    if (services.getBody()) {
                        sendPackagePurchasedBroadcast();
                        saveAndDownloadPackage();
                        return;
                    } else {
                        showErrorDialog(R.string.not_enought_credit_for_buy_sticker);
                    }
                } else {
                    showToastResId(R.string.not_connected_system_error);
                    buyButton.setEnabled(true);
                }
                progressLayout.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Sent through the application context, so it does not depend on the fragment still being
     * attached.
     */
    private void sendPackagePurchasedBroadcast() {
        Intent intent = new Intent(AppConstants.stickerBucketPurchasedAction);
        intent.putExtra(AppConstants.purchasedBucketIdKey, stickerItem.getStickerPackageId());
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Updates the stored pack or inserts a new one with the same flags: not selected, pinned,
     * hidden and marked downloaded before the zip arrives. It then locks the download button,
     * shows progress and downloads packageId + ".zip" into the packageId + userId folder, for
     * example "12.zip" into "12abc".
     */
    private void saveAndDownloadPackage() {
        StickerPack bucket = getStickerStorage().getSticker(packageId);
        if (bucket != null) {
            bucket.setSelected(false);
            bucket.setPinned(true);
            bucket.setVisible(false);
            bucket.setId(packageId);
            bucket.setDownloaded(true);
            bucket.setTitle(stickerItem.getName());
            bucket.setName(packageId + userId + packageId);
            getStickerStorage().updateSticker(bucket);
        } else {
            bucket = new StickerPack();
            bucket.setSelected(false);
            bucket.setPinned(true);
            bucket.setVisible(false);
            bucket.setId(packageId);
            bucket.setDownloaded(true);
            bucket.setTitle(stickerItem.getName());
            bucket.setName(packageId + userId + packageId);
            getStickerStorage().addSticker(bucket);
        }
        bucket.setEnabled(false);
        downloadButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        getStickerStorage().startStickerDownload(packageId + userId, packageId + ".zip", "", packageId, getActivity(), null);
    }

    /**
     * The three show methods each leave exactly one of the buy button, the download button and the
     * state label visible.
     */
    private void showDownloadButton() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        purchasedStateText.setVisibility(View.GONE);
    }

    private void showBuyButton() {
        buyButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateText.setVisibility(View.GONE);
    }

    private void showDownloadedState() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateText.setVisibility(View.VISIBLE);
    }

    /**
     * Free packs show the free price, then the downloaded label if the stored pack is selected,
     * else the download button. Paid packs show the price; a purchased one shows the downloaded
     * label when selected, else the download button, and one not yet purchased shows the buy
     * button. It also hides progress and enables download.
     */
    private void bindStickerItem(StickerListItem bucketItem) {
        nameText.setText(bucketItem.getName());
        descriptionText.setText(bucketItem.getDesc());
        progressLayout.setVisibility(View.GONE);
        downloadButton.setEnabled(true);
        boolean free = bucketItem.getFree();
        if (free) {
            priceText.setText(R.string.free_title);
            StickerPack pack = getStickerStorage().getSticker(bucketItem.getStickerPackageId());
            if (pack != null && pack.isSelected()) {
                showDownloadedState();
                purchasedStateText.setText(R.string.downloaded_title);
            } else {
                showDownloadButton();
            }
        } else {
            priceText.setText(bucketItem.getPrice());
            boolean purchased = bucketItem.getPurchased();
            if (purchased) {
                StickerPack pack = getStickerStorage().getSticker(bucketItem.getStickerPackageId());
                if (pack != null && pack.isSelected()) {
                    purchasedStateText.setText(R.string.downloaded_title);
                    showDownloadedState();
                } else {
                    purchasedStateText.setText(R.string.purchased_title);
                    showDownloadButton();
                }
            } else {
                showBuyButton();
            }
        }
        // The listeners are attached again on every bind, replacing the previous ones.
        // isPushEnabled skips the location check and goes straight to the balance dialog.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppConstants.isPushEnabled) {
                    onSelectionCleared();
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkCountryAndBuy();
                }
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndDownloadPackage();
            }
        });
    }

    /**
     * Balance-only confirmation with the price appended to the text. The button labelled cancel
     * does nothing, and the one labelled OK locks buy and starts purchaseWithBalance.
     */
    protected void onSelectionCleared() {
        if (getActivity() == null) return;
        String text = getActivity().getString(R.string.sticker_buy_text) + " " + stickerItem.getPrice();
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_only_balance);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                purchaseWithBalance(String.valueOf(packageId));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The window width is set after show() so that it applies to the dialog's created window.
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Registers the dialog with AlertDialogs; the other dialogs in this class do the same.
        AlertDialogs.setCurrentDialog(dialog);
    }

    /**
     * Offers three choices: cancel does nothing, the balance button starts purchaseWithBalance,
     * and the SMS button locks buy and opens the SMS warning dialog.
     */
    protected void openInviteContacts() {
        if (getActivity() == null) return;
        // The price is formatted into the string resource instead of being appended, as the
        // balance-only dialog does.
        String text = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), stickerItem.getPrice());
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_sms_balance);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNeutralButton(getActivity().getString(R.string.sticker_buy_btn_balance).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                purchaseWithBalance(String.valueOf(packageId));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.sticker_buy_btn_sms).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(false);
                openVideoCapture();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(dialog);
    }


    /**
     * Warning before the SMS purchase. Cancel re-enables buy. OK starts the SMS activity and then
     * finishes the host activity, so the purchase continues in the SMS app.
     */
    protected void openVideoCapture() {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.sticker_buy_text_sms_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openPhotoCapture();
                getActivity().finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(dialog);
    }


    /**
     * Reads the stored username from preferences; when it is absent no SMS is composed and nothing
     * happens.
     */
    protected void openPhotoCapture() {
        String userN = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String bucketID = String.valueOf(stickerItem.getStickerPackageId());
        if (userN != null && bucketID != null) {
            // SMS purchase text: "Zangi +<user number> <package id>"
            StringBuilder msg = new StringBuilder();
            msg.append("Zangi ");
            msg.append("+" + userN + " ");
            msg.append(bucketID);

            Intent smsIntent;
            // On API 19 and above it uses SENDTO with an smsto URI and targets the default SMS app
            // when one is known. Older versions use ACTION_VIEW with the mms-sms type and an
            // address extra.
            if (Build.VERSION.SDK_INT >= 19) {//Build.VERSION_CODES.KITKAT
                String defaulSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("1003")));
                smsIntent.putExtra("sms_body", msg.toString());
                if (defaulSmsPackageName != null) smsIntent.setPackage(defaulSmsPackageName);
            } else {
                smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", "1003");
                smsIntent.putExtra("sms_body", msg.toString());
            }

            // startActivity throws when no app can handle the intent; the error is only logged,
            // and the buy button is not re-enabled here.
            try {
                startActivity(smsIntent);
            } catch (Exception e) {
                AppLogger.logInfoException(TAG25, e.getMessage(), e);
            }
        }
    }

    /**
     * The given string resource becomes the message under a fixed title. Both buttons re-enable
     * buy, and the second one also calls openBuyCredit.
     */
    protected void showErrorDialog(int title) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(title);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openBuyCredit();
                buyButton.setEnabled(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(dialog);
    }

    /**
     * Looks up the caller's location to choose which purchase dialog to open. An IOException is
     * printed and turns into a null result, which is then reported as a connection error.
     */
    private void checkCountryAndBuy() {
        countryTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                return fetchCountry(params);
            }

            protected ServiceResult<Map<String, String>> fetchCountry(Void... params) {
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> mapServiceResult) {
                handleResult(mapServiceResult);
            }

            protected void handleResult(ServiceResult<Map<String, String>> serviceResult) {
                super.onPostExecute(serviceResult);
                if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                    // When the body has no "countryCode" entry, no dialog opens and only the
                    // progress and download state below are reset.
                    String countryCode = serviceResult.getBody().get("countryCode");
                    if (countryCode != null) {
                        // getCountryByCode may return null for an unknown code, which then gets
                        // the balance-only dialog.
                        Country country = MainApplication.Companion.getCommonStorageService().getCountryByCode(countryCode);
                        String code = PhoneUtils.getZipCodeOrDefault(null);
                        // SMS purchase is offered only when both the location and the user's number have code 374
                        if (country != null && country.getPhoneCode() == 374 && code.equals("374")) {
                            openInviteContacts();
                        } else {
                            onSelectionCleared();
                        }
                    }
                } else {
                    showToastResId(R.string.not_connected_system_error);
                }
                // Runs for every outcome: progress is hidden and download is re-enabled even when
                // a dialog has just opened.
                progressLayout.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receivers active only while the
        // screen is in the foreground.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling with true means a task that is still running gets onCancelled instead of
        // onPostExecute. Results that arrive while the screen is paused, such as a finished
        // purchase, are therefore not applied to the views.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(packageStateReceiver);
        getActivity().unregisterReceiver(smsReceiver);
        if (countryTask != null) {
            countryTask.cancel(true);
        }
        if (buyTask != null) {
            buyTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the same object that onCreateView reads directly through
     * Engine.getInstance().getServicesW() when it looks up the pack.
     */
    protected static StickerService getStickerStorage() {
        return Engine.getInstance().getServicesW();
    }
}
