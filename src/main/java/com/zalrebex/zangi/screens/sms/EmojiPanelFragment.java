/*
 * Builds a sticker and emoji panel in code: a horizontal row of tabs beside a delete button, above
 * a ViewPager whose pages match the tabs. Tab clicks and page swipes both move the pager and the
 * tab highlight, with selectedTab holding a tab index that is the page index plus tabOffset.
 * Sticker packs are read on a background AsyncTask that publishes BUCKET items; these replace
 * everything after the fixed pages in both adapters, and the task may return one pack to offer a
 * retry dialog. Three broadcast receivers registered in onCreateView start reloads and are
 * unregistered in onDestroyView. Picks and resets reach the host through EmojiPanelListener.
 */
package com.zalrebex.zangi.screens.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.EmojiPagerAdapter;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.emoji.item.EmojiItem;
import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabItem;
import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabType;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the pager's page-change listener and the tab adapter's selection listener. Every
 * forward to the host is skipped while listener is null, so the host must set it to receive
 * anything.
 */
public class EmojiPanelFragment extends BaseScreenFragment implements ViewPager.OnPageChangeListener, TabsAdapter.TabSelectionListener {

    private final static String TAG = "com.zalrebex.zangi.screens.sms.c";
    private ImageView deleteButton;
    private ViewPager viewPager;
    /**
     * Appended to each pack id to form the pack's folder and download key. For example, pack 12
     * with suffix S reads stickersDir + "12" + S + "/icon.png".
     */
    private String accountSuffix = MediaFileUtils.getDensityFolder(MainApplication.Companion.getMainContext());
    public EmojiPanelListener listener;
    private RecyclerView tabRecycler;
    /**
     * Holds the single load in flight. Each loadStickers call cancels the previous task before
     * replacing it, and onDestroyView cancels it as well.
     */
    private AsyncTask<Void, Object, StickerPack> loadTask;
    private BroadcastReceiver refreshReceiver = null;
    private BroadcastReceiver resetReceiver = null;
    private BroadcastReceiver downloadReceiver = null;
    private EmojiPagerAdapter pagerAdapter;

    /**
     * Static, so it is set once when the class loads. It is the number of fixed pages kept on
     * reload: 3 with secure mode on, else 2.
     */
    public static int visiblePageCount = (AppConstants.isSecureModeEnabled) ? 3 : 2;

    /**
     * Tab index minus page index. With group chat enabled it is 1, so tab 1 shows page 0 and tab 3
     * shows page 2.
     */
    public static int tabOffset = (AppConstants.isGroupChatEnabled) ? 1 : 0;
    /**
     * When goToSticker is set, onPostExecute moves to page 3 and selects tab 4; the two differ by
     * one, matching a tabOffset of 1.
     */
    private static int firstStickerPosition = 3;
    private static int secondStickerPosition = 4;

    private TabsAdapter tabsAdapter;
    /**
     * Shared by the delete button and every tab view, because TabsAdapter receives this same
     * listener.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            // The delete button sets the engine flag and asks the host to reset its items; tabs
            // and pages stay as they are.
            if (v.getId() == R.id.delete_keyboard_emoji) {
                Engine.getInstance().setFlag(true);
                if (listener != null) {
                    listener.onItemsReset();
                }
                return;
            }

            // The clicked view is a tab row, so its layout position is the tab index. It is
            // selected in the adapter before any type-specific handling.
            TabsAdapter.TabViewHolder holder = (TabsAdapter.TabViewHolder) tabRecycler.getChildViewHolder(v);
            int index = tabRecycler.getChildLayoutPosition(v);

            tabsAdapter.selectTab(index);

            switch (holder.getType()) {
                case EMOJI:
                    highlightTab(selectedTab, index);
                    // The page is the tab index minus tabOffset; with an offset of 1, tab 2 shows
                    // page 1.
                    viewPager.setCurrentItem(index - tabOffset);
                    selectedTab = index;
                    // Only the EMOJI page shows the delete button; GIF, BUCKET and RECENT hide it.
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                case GIF:
                    highlightTab(selectedTab, index);
                    viewPager.setCurrentItem(index - tabOffset);
                    selectedTab = index;
                    deleteButton.setVisibility(View.GONE);
                    break;
                // Opens DragNDropListActivity without changing the page or selectedTab.
                case SETTINGS:
                    Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                    getActivity().startActivity(intent);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                case MARKET:
                    // When offline, only a toast is shown. Otherwise the check's boolean decides
                    // at once, and the callback passed in runs the same branch when a permission
                    // answer arrives later.
                    if (!Engine.getInstance().getNetworkService().isOnline()) {
                        showToastRes(R.string.not_connected);
                    } else {
                        boolean isGranted = PermissionHelper.checkPermission(getActivity(), 1007, true, (permissions, allow) -> {
                            onMarketPermissionResult(permissions, allow);
                        });

                        if (isGranted) {
                            AppConstants.isFirstLaunch = true;
                           openStickersTab();
                        } else {
                            AppConstants.isFirstLaunch = false;
                        }
                    }

                    // Whatever the permission outcome, the highlight returns to tab tabOffset and
                    // the pager to page 0, while selectedTab keeps its previous value.
                    highlightTab(selectedTab, tabOffset);
                    viewPager.setCurrentItem(0);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;

                case BUCKET:
                    highlightTab(selectedTab, index);
                    viewPager.setCurrentItem(index - tabOffset);
                    selectedTab = index;
                    deleteButton.setVisibility(View.GONE);
                    break;

                case RECENT:
                    highlightTab(selectedTab, index);
                    viewPager.setCurrentItem(index - tabOffset);
                    selectedTab = index;
                    deleteButton.setVisibility(View.GONE);
                    break;
            }
        }

        // Runs the same branch as the immediate-grant path: it sets isFirstLaunch to true and
        // opens the stickers screen, or sets it to false.
        private void onMarketPermissionResult(ArrayList arrayList, boolean allow) {
            if (allow) {
                AppConstants.isFirstLaunch = true;
                openStickersTab();
            } else {
                AppConstants.isFirstLaunch = false;
            }

        }
    };
    /**
     * A tab index, not a page index, starting at the first page's tab. Although it is declared
     * after the listener, it is an instance field, so clicks read its current value.
     */
    private int selectedTab = tabOffset;

    /**
     * Dereferences getActivity(), so it must be called only while the fragment is attached.
     */
    private void openStickersTab() {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Called through TabSelectionListener. In secure mode, GIFs are paused at exactly one position
     * (2 with group chat, else 1) and resumed at every other position.
     */
    @Override
    public void onTabChanged(int position) {
        if (listener != null) {
            listener.onTabSelected(position);
        }

        if (AppConstants.isSecureModeEnabled) {
            if (position == (AppConstants.isGroupChatEnabled ? 2 : 1)) {
                openInviteContacts();
            } else {
                openVideoCapture();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because it creates deleteButton, tabRecycler and viewPager, which every
        // following line uses.
        View view = buildLayout();

        deleteButton.setOnClickListener(tabClickListener);
        tabsAdapter = new TabsAdapter(getContext(), tabClickListener);
        tabsAdapter.listener = this;
        tabRecycler.setAdapter(tabsAdapter);

        // Reloads only when the boolean extra is true, passing isGroupChatEnabled as goToSticker,
        // so with group chat on the panel jumps to the sticker page.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false)) {
                    loadStickers(false, AppConstants.isGroupChatEnabled);
                }
            }
        };

        // Reloads on every broadcast, with no auto-download and no jump.
        resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(false, false);
            }
        };

        // Registered on the activity, so these must be paired with the unregister calls in
        // onDestroyView; each new view registers a fresh set.
        getActivity().registerReceiver(resetReceiver, new IntentFilter(AppConstants.stickerFeaturedBucketCompleteAction));
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketReadyAction));

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This key must match exactly the extra the sender writes; without it the default
                // false skips the reload.
                boolean downloadCompleted = intent.getBooleanExtra("download_complite", false);

                if (downloadCompleted) {
                    loadStickers(false, false);
                }

            }
        };

        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        pagerAdapter = new EmojiPagerAdapter(getActivity(), getFragmentManager());
        // Maps adapter callbacks to the host: a GIF pick goes to onStickerSelected, text goes to
        // onTextInserted, and a sticker code goes to onTextSelected.
        pagerAdapter.listener = new EmojiPagerAdapter.EmojiListener() {
            @Override
            public void onGifSelected(GiphyResult giphyResult) {
                if (listener != null) {
                    listener.onStickerSelected(giphyResult);
                }
            }

            @Override
            public void onTextReady(SpannableStringBuilder text) {
                if (listener != null) {
                    listener.onTextInserted(text);
                }
            }

            @Override
            public void onStickerSelected(String stickerCode) {
                if (listener != null) {
                    listener.onTextSelected(stickerCode);
                }
            }
        };

        // Keeps one page on each side alive. The listener is added before the adapter is set.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // Fixed tabs go to both adapters in this order; these are the pages onSelectionCleared
        // keeps. For example, with secure mode on and contact sync off, EMOJI and GIF are added
        // and fixedPageCount is 3 − 1 = 2.
        addItem(new EmojiTabItem(EmojiTabType.EMOJI));
        if (AppConstants.isSecureModeEnabled) {
            addItem(new EmojiTabItem(EmojiTabType.GIF));
        }
        if(AppConstants.isContactSyncEnabled){
            addItem(new EmojiTabItem(EmojiTabType.RECENT));
        }

        // SETTINGS is added only to tabsAdapter, so it has no page, and tab indices past it no
        // longer map to pages by tabOffset.
        if (AppConstants.isCallRecordingEnabled == true)
            tabsAdapter.addTab(new EmojiTabItem(EmojiTabType.SETTINGS));

        // Scrolls to the tab of the first page.
        tabRecycler.smoothScrollToPosition(tabOffset);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Creates a 51x40 dp delete button at the right/end, a 40 dp tab row to its left/start, and a
     * pager that fills the space below. Each setId call comes before the rule that reads that id
     * through getId().
     */
    private View buildLayout() {
        RelativeLayout mainContainer = new RelativeLayout(getContext());
        mainContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        deleteButton = new ImageView(getContext());
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteButton.setImageResource(R.drawable.ic_stickerpanel_delete_emoji);
        deleteButton.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteButton.setPadding(MediaUtils.dpToPx(12), MediaUtils.dpToPx(10), MediaUtils.dpToPx(16), MediaUtils.dpToPx(10));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MediaUtils.dpToPx(51), MediaUtils.dpToPx(40));

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // END and START rules exist only from API 17; the RIGHT and LEFT rules above cover older
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        deleteButton.setLayoutParams(layoutParams);
        deleteButton.setId(R.id.delete_keyboard_emoji);
        mainContainer.addView(deleteButton);

        tabRecycler = new RecyclerView(getContext());
        tabRecycler.setBackgroundResource(R.drawable.conversation_tab_unselected_background);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabRecycler.setLayoutManager(layoutManager);

        RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(40));
        recyclerParams.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            recyclerParams.addRule(RelativeLayout.START_OF, deleteButton.getId());
        }
        tabRecycler.setLayoutParams(recyclerParams);
        tabRecycler.setId(R.id.recycler_tab_host_view);

        mainContainer.addView(tabRecycler);

        viewPager = new ViewPager(getContext());
        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPagerParams.addRule(RelativeLayout.BELOW, tabRecycler.getId());
        viewPager.setLayoutParams(viewPagerParams);
        viewPager.setId(R.id.view_pager_emoji);

        mainContainer.addView(viewPager);

        return mainContainer;
    }

    /**
     * Both indices are tab positions. findViewHolderForAdapterPosition returns only bound rows, so
     * a tab that is off screen gets no background change and is skipped.
     */
    public void highlightTab(int oldIndex, int newIndex) {
        TabsAdapter.TabViewHolder oldHolder = (TabsAdapter.TabViewHolder) tabRecycler.findViewHolderForAdapterPosition(oldIndex);
        if (oldHolder != null) {
            oldHolder.setBackgroundRes(R.drawable.conversation_tab_unselected_background);
        }

        TabsAdapter.TabViewHolder newHolder = (TabsAdapter.TabViewHolder) tabRecycler.findViewHolderForAdapterPosition(newIndex);
        if (newHolder != null) {
            TabsAdapter.TabViewHolder currentHolder = newHolder;
            currentHolder.setBackgroundRes(R.drawable.conversation_tab_selected_background);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load: auto-download runs only when group chat is enabled, and the panel does
        // not jump to the sticker page.
        loadStickers(AppConstants.isGroupChatEnabled, false);
    }

    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            // cancel(false) lets doInBackground finish. AsyncTask then drops its publishProgress
            // calls and calls onCancelled instead of onPostExecute.
            loadTask.cancel(false);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadStickers(boolean autoDownload, boolean goToSticker) {
        cancelLoad();
        loadTask = new AsyncTask<Void, Object, StickerPack>() {
            @Override
            protected StickerPack doInBackground(Void... params) {
                AppLogger.logDebug(TAG, "loadAsync doInBackground ");
                // Only packs that are not visible and are downloaded are turned into tabs; all
                // others are passed over.
                List<StickerPack> stickerPacks = getAccountService().getAllStickers();

                List<EmojiItem> items = new ArrayList<>();

                for (StickerPack stickerPack : stickerPacks) {
                    if (!stickerPack.isVisible()) {
                        if (!stickerPack.isDownloaded()) {
                        } else {
                            boolean visibility = false;
                            boolean canShow = true;

                            long id = stickerPack.getId();


                            // An unpinned, selected pack gets a hidden tab with no file checks, so
                            // canShow stays true. Every other pack gets a visible tab, and any
                            // missing icon, avatar or preview file is queued for download.
                            if (!stickerPack.isPinned() && stickerPack.isSelected()) {
                                visibility = false;
                            } else {
                                visibility = true;
                                File file = new File(ChatDataService.stickersDir + "" + id + accountSuffix + "/" + "icon.png");
                                File file2 = new File(getAccountService().getAvatarPath("" + id));
                                File file3 = new File(ChatDataService.stickersDir + "" + id + accountSuffix + "/" + "preview.jpg");
                                // a missing or undecodable icon is downloaded again and the pack is skipped for now
                                if (file.exists() && BitmapFactory.decodeFile(file.getAbsolutePath()) != null) {
                                    canShow = true;
                                } else {
                                    getAccountService().downloadSticker(id + accountSuffix, "icon.png","");
                                    canShow = false;
                                }

                                if(!file2.exists()){
                                    getAccountService().downloadSticker(id + accountSuffix, "avatar.png","");
                                }

                                if(!file3.exists()){
                                    getAccountService().downloadSticker(id + accountSuffix, "preview.jpg","");
                                }
                            }
                            if (canShow) {

                                // The icon is decoded again to decide: the tab is added when the
                                // id equals AppConstants.requestCode or the icon decodes.
                                // Otherwise the pack is marked not downloaded and saved, which
                                // needs the account service to be a StickerManager2.
                                Bitmap bitmap = BitmapFactory.decodeFile(ChatDataService.stickersDir + "" + stickerPack.getId() + accountSuffix + "/" + "icon.png");
                                if (stickerPack.getId() == AppConstants.requestCode || bitmap != null) {
                                    items.add(new EmojiTabItem(EmojiTabType.BUCKET, stickerPack, visibility));
                                } else {
                                    stickerPack.setDownloaded(false);
                                    ((StickerManager2) getAccountService()).updateSticker(stickerPack);
                                }
                                // The bitmap is decoded only as a test, so it is freed right away.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                }

                // Publishes even an empty list. In that case onSelectionCleared still trims the
                // pager and setItems returns early, leaving only the fixed pages.
                publishProgress(items, false);

                // Returns the first pack that is neither selected nor pinned, but only while the
                // download queue is empty, the redownload prompt is not marked shown, and the chat
                // screen is not visible. Each condition is checked again for every pack.
                if (autoDownload && AppConstants.isGroupChatEnabled && Engine.getInstance().getNetworkService().isOnline())
                    for (StickerPack stickerPack : stickerPacks) {
                        if (!stickerPack.isSelected() && !stickerPack.isPinned() && getAccountService().getDownloadQueue().size() == 0
                                && !BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.bucketRedownloadShownKey,
                                getPreferences().getBoolean(AppConstants.bucketRedownloadShownKey, false))
                                && !VideoCallFragment.chatScreenVisible) {
                            return stickerPack;
                        }
                    }

                return null;
            }

            @Override
            protected void onPostExecute(StickerPack stickerPack) {
                super.onPostExecute(stickerPack);

                // Only a pack returned by the auto-download branch gets the retry dialog and is
                // then enabled.
                if (stickerPack != null) {
                    showRetryDialog(R.string.retry_download_text, stickerPack);
                    stickerPack.setEnabled(true);
                }

                // With goToSticker the pager goes to page 3 and tab 4, otherwise to page 0 and tab
                // tabOffset. In both cases the highlight moves to tab tabOffset, and selectedTab
                // is not updated.
                viewPager.setCurrentItem(goToSticker ? firstStickerPosition : 0);
                tabsAdapter.selectTab(goToSticker ? secondStickerPosition : tabOffset);
                highlightTab(selectedTab, tabOffset);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // A null activity means the fragment was detached while loading, so the views are
                // left alone.
                if (getActivity() == null) {
                    return;
                }

                // Clearing must come first, because setItems appends sticker pages after the kept
                // fixed pages. SETTINGS is added again last, since clearTabs removed it.
                onSelectionCleared();

                if (values[0] != null) {
                    // values[0] is the item list and values[1] the flag passed to publishProgress.
                    setItems((List<EmojiItem>) values[0], (boolean) values[1]);
                    if(AppConstants.isCallRecordingEnabled){
                        tabsAdapter.addTab(new EmojiTabItem(EmojiTabType.SETTINGS));
                    }
                    tabsAdapter.notifyDataSetChanged();
                    pagerAdapter.notifyDataSetChanged();
                }
            }

        };

        loadTask.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running load before the receivers go, so no reload reaches a destroyed view.
        // getActivity() is still non-null here.
        cancelLoad();

        if (refreshReceiver != null)
            getActivity().unregisterReceiver(refreshReceiver);

        if (resetReceiver != null)
            getActivity().unregisterReceiver(resetReceiver);

        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts the page index to a tab index; with an offset of 1, page 2 highlights tab 3.
        highlightTab(selectedTab, position + tabOffset);
        selectedTab = position + tabOffset;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only once the pager is idle; the delete button shows on page 0 alone.
        if (state == viewPager.SCROLL_STATE_IDLE) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0) {
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }

            // If the highlighted tab is behind the current page's tab, the row scrolls one past it
            // to reveal the next tab. For example, with offset 1, selectedTab 1 and page 1, the
            // check 1 < 2 scrolls to tab 3.
            if (selectedTab < currentItem + tabOffset) {
                tabRecycler.smoothScrollToPosition(currentItem + tabOffset + 1);
            } else {
                tabRecycler.smoothScrollToPosition(currentItem);
            }

            Intent intent = new Intent();
            // stateGif is true only when page 1, the GIF page in secure mode, is settled.
            intent.putExtra("stateGif", (currentItem == 1 && AppConstants.isSecureModeEnabled) ? true : false);

            Notifications.INSTANCE.postNotification(Notifications.NotificationId.GIF_OPENED, intent);

            // Selects the tab that matches the settled page.
            tabsAdapter.selectTab(currentItem + tabOffset);
        }
    }

    /**
     * Adding to both adapters keeps each tab aligned with its page.
     */
    public void addItem(EmojiItem item) {
        tabsAdapter.addTab(item);
        pagerAdapter.addItem(item);
    }

    public void setItems(List<EmojiItem> items, boolean all) {
        // Null or empty input changes nothing; otherwise the tabs are replaced and the pages are
        // appended.
        if (items == null || items.isEmpty()) {
            return;
        }

        tabsAdapter.setItems(items);
        pagerAdapter.addItems(items);
    }

    public void onSelectionCleared() {
        // Reads the pager's list before clearing, because the fixed pages are cut from it below.
        List<EmojiItem> items = pagerAdapter.getItems();

        tabsAdapter.clearTabs();

        AppLogger.logDebug(TAG, "viewPagerAdapter setItems ");


        // Rebuilds the pager from its fixed pages (visiblePageCount, less the RECENT page when
        // contact sync is off) and drops the rest, so the fixed pages survive each reload and the
        // sticker pages get appended again by setItems. If the pager holds fewer pages than that,
        // subList throws.
        int fixedPageCount = AppConstants.isContactSyncEnabled ? visiblePageCount : visiblePageCount - 1;
        pagerAdapter.setItems(items.subList(0, fixedPageCount));
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Later stores "true" under the key that
     * the auto-download check reads, so the prompt stops; Retry downloads "<id>.zip" under the id
     * plus density-folder key.
     */
    private void showRetryDialog(int message, StickerPack stickerPacket) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder dialogBuilder = AlertDialogs.createBuilder(getActivity());

        dialogBuilder.setTitle(R.string.titel_zangi);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getActivity().getString(R.string.later_txt).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getContactManager().setPreference(AppConstants.bucketRedownloadShownKey, String.valueOf(true));
                    }
                }
        );
        dialogBuilder.setNegativeButton(getActivity().getString(R.string.retry_btn).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAccountService().startStickerDownload(stickerPacket.getId() + MediaFileUtils.getDensityFolder(getActivity())
                                , "" + stickerPacket.getId() + ".zip"
                                , ""
                                , stickerPacket.getId()
                                , getActivity()
                                , null);
                    }
                }

        );

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The width is set after show(), once the window exists, and the dialog is registered as
        // the current one.
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(dialog);
    }

    /**
     * Pauses GIF playback in the pager; onTabChanged calls this at one tab position.
     */
    void openInviteContacts() {
        pagerAdapter.pauseGifs();
    }

    /**
     * Resumes GIF playback in the pager for every other tab position.
     */
    void openVideoCapture() {
        pagerAdapter.resumeGifs();
    }

    /**
     * Selects tab 1 directly and shows page 1 − tabOffset: page 0 with group chat on, page 1 with
     * it off.
     */
    void openPhotoCapture() {
        tabsAdapter.selectTab(1);
        highlightTab(selectedTab, 1);
        viewPager.setCurrentItem(1 - tabOffset);
        selectedTab = 1;
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Host callbacks. A GIF pick arrives as onStickerSelected, a sticker code as onTextSelected,
     * text as onTextInserted, a tab position as onTabSelected, and a delete tap as onItemsReset.
     */
    public interface EmojiPanelListener {
        void onStickerSelected(GiphyResult stickerCode);
        void onTextSelected(String stickerCode);
        void onTextInserted(SpannableStringBuilder text);
        void onTabSelected(int fragmentType);
        void onItemsReset();
    }
}
