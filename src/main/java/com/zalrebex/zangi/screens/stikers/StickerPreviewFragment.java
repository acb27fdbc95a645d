/*
 * Shows one sticker pack in one of two modes, chosen once in onCreateView: a list of the pack's
 * stickers grouped per variant, or a preview screen with a title, preview image and download
 * button that becomes a percentage bar while the pack downloads. Download progress and failure
 * arrive through Notifications observers that filter by this pack's key, and the preview image
 * arrives through a broadcast receiver. The download button checks connectivity and permission,
 * then downloadStickerPack asks the server whether the pack is free or purchased before it either
 * starts the download or opens the sticker market. The receiver and observers are registered in
 * onCreateView and removed in onDestroyView, so those calls must stay paired. Sticker taps in the
 * list are forwarded to the public listener field.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.adapter.StickersAdapter;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerVariant;
import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.Notifications.NotificationId;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Acts as the StickersAdapter's delegate, set in onCreateView, so list selections reach
 * onStickerSelected.
 */
public class StickerPreviewFragment extends BaseScreenFragment implements StickersAdapter.OnStickerSelectedListener {
    private static final String TAG24 = "e";
    /**
     * Id given to newInstance; it is also handed to the adapter through onSelectionCleared.
     */
    private int stickerId;
    private StickerPack pack;
    private ImageView previewImage;
    private TextView progressText;
    private TextView titleText;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private AppCompatButton downloadButton;
    private BroadcastReceiver downloadReceiver;
    /**
     * Screen width and height in pixels, filled in onCreateView. Index 0 sets the decode width
     * inside imageLoader.
     */
    private int[] screenSize;
    /**
     * Density subfolder computed once at construction. It is appended after the pack id in the
     * local preview path and in the preview download request.
     */
    private String appFolder = MediaFileUtils.getDensityFolder(MainApplication.Companion.getMainContext());
    public StickerSelectionListener listener;
    private ListView stickersList;

    private com.zalrebex.zangi.screens.utils.BaseImageLoader imageLoader = new com.zalrebex.zangi.screens.utils.BaseImageLoader(MainApplication.Companion.getMainContext(), false) {

        @Override
        protected Bitmap loadBitmap(Object data) {
            // Decodes the path passed to loadImage, scaled to the screen width. An IOException is
            // swallowed and the loader gets null instead of a bitmap.
            try {
                Bitmap bitmapToReturn = MediaFileUtils.decodeScaledBitmap((String) data, screenSize[0]);
                return bitmapToReturn;
            } catch (IOException e) {
            }
            return null;
        }
    };

    /**
     * The id is stored both in the arguments bundle under "id" and directly in the field. The pack
     * is held only in the field, so it must be supplied through this factory or setPack.
     */
    public static StickerPreviewFragment newInstance(int stickerId, StickerPack stickerItem) {
        StickerPreviewFragment fragment = new StickerPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", stickerId);
        fragment.setArguments(bundle);
        fragment.setStickerId(stickerId);
        fragment.setPack(stickerItem);
        return fragment;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    /**
     * Returns stickerId, which onCreateView passes to the StickersAdapter constructor.
     */
    public int onSelectionCleared() {
        return stickerId;
    }

    public void setPack(StickerPack pack) {
        this.pack = pack;
    }

    /**
     * Returns the pack set by newInstance or setPack, or null if none was set. onCreateView and
     * setUserVisibleHint test it for null before using it.
     */
    public StickerPack openInviteContacts() {
        return pack;
    }

    /**
     * Posts to the main handler so callers need not be on the UI thread. True shows the download
     * button; false shows the progress bar and percentage text.
     */
    private void refreshDownloadState(final boolean isDownloaded) {
        MainApplication.Companion.getMainHandler().post(() -> {
            showDownloadState(isDownloaded);
        });
    }

    /**
     * The button and the progress pair share one centered row, so exactly one of them is visible
     * after each call.
     */
    private void showDownloadState(boolean isDownloaded) {
        if (isDownloaded) {
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createContentView assigns every view field, so it must run before any of them is touched
        // below.
        View contentView = createContentView();
        // screenSize must be set before any imageLoader.loadImage call below, because
        // loadBitmap reads it.
        this.screenSize = new int[]{MediaUtils.getScreenSize().x, MediaUtils.getScreenSize().y};


        ViewUtils.setButtonColors(downloadButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        // Holds one inner list per sticker variant. It stays empty in preview mode or when no pack
        // is set, which gives the adapter an empty list.
        ArrayList<ArrayList<StickerItem>> array = new ArrayList<ArrayList<StickerItem>>();

        if (openInviteContacts() != null) {
            // A pack that is selected and not pinned is shown as its sticker list. Any other pack
            // gets the preview and download screen.
            if (openInviteContacts().isSelected() && !openInviteContacts().isPinned()) {

                contentLayout.setVisibility(View.GONE);
                stickersList.setVisibility(View.VISIBLE);

                // Each variant's cells become one group, e.g. a variant with 3 cells yields one
                // inner list of 3 StickerItems.
                List<StickerVariant> stickersvArray = Engine.getInstance().getServicesW().getStickerFiles(openInviteContacts().getId());
                for (StickerVariant stickerItem : stickersvArray) {
                    List<StickerCell> stickerCells = stickerItem.getCells();
                    ArrayList<StickerItem> stikcersArrar = new ArrayList<StickerItem>();

                    for (StickerCell cell : stickerCells) {
                        // The cell's start X and Y are stored as id and position, its Y count as
                        // count and its X count as size.
                        StickerItem item = new StickerItem();
                        item.setId(cell.getStartX());
                        item.setPosition(cell.getStartY());
                        item.setCount(cell.getYCount());
                        item.setSize(cell.getXCount());
                        item.setName(cell.getName());

                        stikcersArrar.add(item);

                        // This is true only after the last cell is appended, so each inner list is
                        // added to array exactly once. A variant with no cells adds nothing.
                        if (stikcersArrar.size() == stickerCells.size()) {
                            array.add(stikcersArrar);
                        }
                    }
                }


            } else {
                // The local preview is used only if the file exists and decodes. Otherwise
                // preview.jpg is requested for the id plus density folder, and the receiver
                // registered below shows it when the broadcast arrives.
                File file = new File(ChatDataService.stickersDir + openInviteContacts().getId() + appFolder + "/preview.jpg");
                if (file.exists() && BitmapFactory.decodeFile(file.getAbsolutePath()) != null) {
                    this.imageLoader.loadImage(file.getAbsolutePath(), this.previewImage, 0);
                } else {
                    Engine.getInstance().getServicesW().downloadSticker(openInviteContacts().getId() + appFolder, "preview.jpg", "");
                }

                titleText.setText(openInviteContacts().getName());

                // cdn_directory is the pack id followed by the density folder. It is the key
                // compared against download events and the remote folder for the zip; e.g. id 12
                // gives 12.zip under "android/" plus cdn_directory.
                String cdn_directory = openInviteContacts().getId() + MediaFileUtils.getDensityFolder(getActivity());
                String downloadFileName = openInviteContacts().getId() + ".zip";
                String url = "android" + "/" + cdn_directory + "/" + downloadFileName;
                // A lookup result of -1 shows the download button. Any other value shows the
                // progress bar and text instead.
                refreshDownloadState(getAccountService().getStickerIdByKey(url) == -1);

                Notifications.instance.addObserver(this, NotificationId.STICKER_DOWNLOAD_COMPLETE, event -> {
                    // Only a failed download for this pack restores the button. Success events are
                    // not acted on here.
                    if (((StickerManager2.StickerDownloadEvent) event).success == false &&
                            ((StickerManager2.StickerDownloadEvent) event).packageKey.equals(cdn_directory)) {
                        refreshDownloadState(true);
                    }
                    return Unit.INSTANCE;
                });

                Notifications.instance.addObserver(this, Notifications.NotificationId.STICKER_DOWNLOAD_PROGRESS, event -> {
                    if (cdn_directory.equals(((StickerManager2.StickerDownloadEvent) event).packageKey)) {
                        // %2d pads to two characters, so 5 becomes " 5%" and 42 becomes "42%".
                        String text = String.format(Locale.getDefault(), "%2d%%", ((StickerManager2.StickerDownloadEvent) event).progress);
                        // Progress only moves forward. An event of 30 after the bar shows 40
                        // leaves the bar and text unchanged, though the view still switches to
                        // progress mode.
                        if (progressBar.getProgress() < ((StickerManager2.StickerDownloadEvent) event).progress) {
                            progressText.setText(text);
                            progressBar.setProgress((int) ((StickerManager2.StickerDownloadEvent) event).progress);
                        }
                        refreshDownloadState(false);
                    }

                    return Unit.INSTANCE;
                });
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (Engine.getInstance().getNetworkService().isOnline()) {
                            // Uses request code 1007. The returned flag starts the download at
                            // once below, while the callback's granted1 decides whether
                            // downloadStickerPack runs from there. AppConstants.isFirstLaunch is
                            // set to match either way.
                            boolean granted = PermissionHelper.checkPermission(getActivity(), 1007, true, (permissions1, granted1) -> {
                                if (granted1) {
                                    AppConstants.isFirstLaunch = true;
                                    downloadStickerPack(cdn_directory, downloadFileName, "", openInviteContacts().getId(), getActivity(), null);
                                } else {
                                    AppConstants.isFirstLaunch = false;
                                }
                            });

                            // Resets the bar and text to 0% before starting, so the forward-only
                            // check in the progress observer accepts the new download's first
                            // values.
                            if (granted) {
                                AppConstants.isFirstLaunch = true;
                                String text = String.format(Locale.getDefault(), "%2d%%", 0);
                                progressText.setText(text);
                                progressBar.setProgress(0);
                                refreshDownloadState(false);
                                downloadStickerPack(cdn_directory, downloadFileName, "", openInviteContacts().getId(), getActivity(), null);

                            }
                        } else {
                            // An offline tap leaves the button showing; it only clears
                            // isFirstLaunch and shows the not-connected toast.
                            AppConstants.isFirstLaunch = false;
                            showToastRes(R.string.not_connected);
                        }

                    }
                });
                // Preview mode shows the content column and hides the list, the reverse of the
                // list branch above.
                contentLayout.setVisibility(View.VISIBLE);
                stickersList.setVisibility(View.GONE);
            }
        }

        // Built even in preview mode, where array is empty and the list stays hidden. Setting
        // delegate routes sticker selections back to onStickerSelected.
        StickersAdapter adapter = new StickersAdapter(MainApplication.Companion.getMainContext(), array, getActivity(), onSelectionCleared());
        adapter.delegate = this;
        stickersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Acts only on a completed download named preview.jpg, then loads that file for the
        // current pack. Other file names and incomplete broadcasts are ignored.
        this.downloadReceiver = (new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                boolean isDone = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");


                if (isDone && fileName.equals("preview.jpg")) {
                    File file = new File(ChatDataService.stickersDir + openInviteContacts().getId() + appFolder + "/preview.jpg");
                    if (file.exists()) {
                        // Decoded at full size here, unlike the scaled load through imageLoader
                        // used when the file already existed.
                        Bitmap previewBitmap =  BitmapFactory.decodeFile(file.getAbsolutePath());
                        previewImage.setImageBitmap(previewBitmap);
                    }

                }
            }
        });
        // Registered on every onCreateView and unregistered in onDestroyView. The two must stay
        // paired, or the activity keeps a stale receiver or fails on unregister.
        getActivity().registerReceiver(this.downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        return contentView;
    }

    /**
     * Builds the view tree in code: a white root whose layout direction is forced to LTR on API
     * 17+, a full-size hidden ListView, and over it a vertical column. The column holds the
     * progress bar, the title, a row where the progress text and download button overlap at its
     * center, and a scrolling preview image. Color and drawable lookups use the theme-aware
     * overloads from API 23 and 21 upward.
     */
    private View createContentView() {
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mainLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mainLayout.setLayoutParams(mainLayoutParams);

        stickersList = new ListView(getContext());
        stickersList.setId(R.id.stickers_list_view);
        stickersList.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans, getContext().getTheme()));
        } else {
            stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans));
        }
        stickersList.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        stickersList.setLayoutParams(params);
        mainLayout.addView(stickersList);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        contentLayout.setLayoutParams(contentLayoutParams);
        mainLayout.addView(contentLayout);

        // Horizontal style with max 100, so event progress values map directly to percent. It
        // stays hidden until showDownloadState(false).
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal, getContext().getTheme()));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal));
        }
        progressBar.setMinimumHeight(MediaUtils.dpToPx(2));
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(2));
        progressBar.setLayoutParams(progressBarParams);
        contentLayout.addView(progressBar);

        titleText = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark, getContext().getTheme()));
        } else {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark));
        }
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        LinearLayout.LayoutParams titleParams = new  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, MediaUtils.dpToPx(12), 0, MediaUtils.dpToPx(2));
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleText.setLayoutParams(titleParams);
        contentLayout.addView(titleText);

        // progressText and downloadButton are both centered in this row, so they overlap and
        // showDownloadState keeps only one visible.
        RelativeLayout downlodButtonLayout = new RelativeLayout(getContext());
        downlodButtonLayout.setMinimumHeight(MediaUtils.dpToPx(50));
        RelativeLayout.LayoutParams downlodButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downlodButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        downlodButtonLayout.setLayoutParams(downlodButtonLayoutParams);
        contentLayout.addView(downlodButtonLayout);

        progressText = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color, getContext().getTheme()));
        } else {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color));
        }
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressText.setLayoutParams(progressTextParams);
        downlodButtonLayout.addView(progressText);

        downloadButton = new AppCompatButton(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white));
        }
        downloadButton.setText(getResources().getString(R.string.download_button_txt).toUpperCase());
        RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downloadButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloadButton.setLayoutParams(downloadButtonParams);
        downlodButtonLayout.addView(downloadButton);

        ScrollView scrollView = new ScrollView(getContext());
        // fillViewport stretches the content to the remaining height. A preview taller than that
        // scrolls within the column.
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.addView(scrollView);

        previewImage = new ImageView(getContext());
        previewImage.setAdjustViewBounds(true);
        previewImage.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(previewImage);

        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        // Removes the receiver and every Notifications observer registered with this fragment, so
        // neither reaches the destroyed views.
        super.onDestroyView();
        getActivity().unregisterReceiver(this.downloadReceiver);
        Notifications.instance.removeObserverFromAll(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible, a pack that is not enabled gets its sticker flag set
        // to true. Already enabled packs and a null pack are skipped.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && openInviteContacts() != null) {
            if (!openInviteContacts().isEnabled()) {
                getAccountService().setStickerFlag(openInviteContacts().getId(), true);
            }
        }
    }

    /**
     * version and listener are forwarded unchanged to startStickerDownload. Both calls in this
     * fragment pass an empty version and a null listener.
     */
    private void downloadStickerPack(final String cdn, final String downloadFileName, final String version, final int groupID, final Activity activity, final TransferListener listener) {

        AsyncTask<Void, Void, ServiceResult<StickerListItem>> task = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>(){

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                // A stored language of "default", or no stored language, is replaced by the system
                // language mapped through PhoneUtils.getSupportedLanguage before the package
                // request.
                String language = getPreferences().getString(AppConstants.languageCodeKey, "default");
                String dLang = "default";

                if(dLang.equals(language)) {
                    Locale systemLocale = Locale.getDefault();
                    String systemLanguage = systemLocale.getLanguage();
                    language = PhoneUtils.getSupportedLanguage(systemLanguage);
                }

                // Runs on the executor thread. The returned package info decides in onPostExecute
                // whether to download or to send the user to the market.
                ServiceResult<StickerListItem> result = ZangiHttpService.getInstance().getStickerPackage(String.valueOf(groupID), language, false, "android");
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);

                // A null result or body ends the attempt: show the error toast and bring the
                // download button back.
                if (result == null || result.getBody() == null) {
                    showToastResId(R.string.not_connected_system_error);
                    refreshDownloadState(true);
                    return;
                }
                StickerListItem pack = result.getBody();
                // A pack that is neither free nor purchased is not downloaded. If the activity is
                // non-null and this fragment is visible, the group id is saved under
                // stickersGroupIdKey and StickerMarketActivity opens as a new task.
                if (!pack.getFree() && !pack.getPurchased()) {
                    if (activity == null || !isVisible()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onCancelled(-1);
                    }
                    Engine.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, groupID);
                    Intent intent = new Intent(activity, StickerMarketActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // Free or purchased packs start the zip download. Its progress and failure
                    // come back through the observers registered in onCreateView.
                    getAccountService().startStickerDownload(cdn, downloadFileName, version, groupID, activity, listener);
                }
            }

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onStarted(-1);
                }
            }
        };

        // Runs on the application's executor rather than AsyncTask's default serial executor.
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public void onStickerSelected(String stickers) {
        if (listener != null) {
            listener.onStickerSelected(stickers);
        }
    }

    public interface StickerSelectionListener {
        void onStickerSelected(String stickers);
    }

}
