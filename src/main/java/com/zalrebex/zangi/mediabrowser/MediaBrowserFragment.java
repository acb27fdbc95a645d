/*
 * Shows a chat's image and video messages as a full-screen swipeable pager. A toolbar shows the
 * sender and date, and a bottom bar offers delete, save or unsave for GIFs, and forward. The
 * message list comes from the hosting activity's intent extras or from storage for one chat, and
 * the first page shown is the message whose id was given. While resumed, it listens for a
 * message-replace broadcast and for app notifications about deletions, transfers, uploads and
 * compression, and passes each on to the pager adapter, which owns the page views. The enter
 * transition and swipe-to-dismiss call back into the fragment to fade the background, toolbar and
 * bottom bar, and to get the thumbnail and bitmap to animate from.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import a.a.a.a.f;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.mediabrowser.fullscreen.MediaPagerAdapter;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.ForwardTransferFragment;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as bottom-bar delegate, icon-visibility listener for the pager adapter, share-button click
 * handler and animation callback, so most of its public methods are invoked by those collaborators
 * rather than by the caller that creates it.
 */
public class MediaBrowserFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, BottomBar.BottomBarDelegate, MediaPagerAdapter.IconsVisibilityListener, ViewAnimationCallback {

    /**
     * The same list object is handed to the pager adapter, and the replace receiver writes into it
     * by index, so entries replaced here are what the adapter sees after notifyDataSetChanged.
     */
    private List<ZangiMessage> messages;
    /**
     * May be null; when present it is refreshed on every resume and asked for the thumbnail view
     * of the current message for the open and close animations.
     */
    private ThumbnailLookup lookup;
    /**
     * Holds the message whose deletion was handed to the chat screen; it is only dropped from the
     * pager once the delete notification confirms it in onItemDeleted.
     */
    private ZangiMessage pendingMessage = null;
    /**
     * Set in onCreateView and cleared in onPause, so it is non-null only between those two calls.
     */
    public static MediaBrowserFragment instance;
    public ViewPager pager;
    public static boolean isVisible;
    private ImageView shareButton;
    private MediaPagerAdapter pagerAdapter;
    private String chatId;
    /**
     * Id of the message to open on; only used when the list is loaded from storage, and if no
     * message matches, the pager starts at index 0.
     */
    private String msgId = "";
    private boolean fromExtras;
    private BottomBar bottomBar;
    private ActionBar actionBar;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private RelativeLayout mainLayout;
    public static final String TAG = MediaBrowserFragment.class.getCanonicalName();
    /**
     * Collects the ids of messages the user asked to delete from this screen, GIF unsaves
     * included.
     */
    private List<String> deletedIds = new ArrayList<>();
    private View rootView;


    /**
     * Overlay image that the transition animates between the thumbnail and the full-screen page.
     */
    private RoundImageView animateImage;

    /**
     * Called by the pager adapter; resource 0 clears the forward icon on the bottom bar, and the
     * share button is shown or removed in step with it.
     */
    @Override
    public void setIconsVisibility(boolean isVisible) {
        if (bottomBar != null) {
            if (!isVisible) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }
        }

        if (shareButton != null) {
            if (!isVisible) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Supplied by whoever opens the browser so the transitions can find the on-screen thumbnail of
     * a message in the list behind this screen.
     */
    public interface ThumbnailLookup {
        ImageView getThumbnailView(Long messageId);

        void refresh();
    }

    /**
     * A missing "trId" reads as 0, and any id of 0 or below is ignored, so only real transfer ids
     * reach the adapter.
     */
    private void handleTransferIntent(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        int transferId = intent.getIntExtra("trId", 0);
        if (transferId <= 0) {
            return;
        }
        pagerAdapter.attachTransfer(msgId, transferId);
    }

    /**
     * The lookup is set straight on the field rather than through arguments; the other values go
     * through their setters before the view is created.
     */
    public static MediaBrowserFragment newInstance(ThumbnailLookup lookup, String msgId, String chatId, boolean fromExtras) {
        MediaBrowserFragment frag = new MediaBrowserFragment();
        frag.lookup = lookup;
        frag.setMessageId(msgId);
        frag.setChatId(chatId);
        frag.setFromExtras(fromExtras);
        return frag;
    }

    @SuppressLint("RestrictedApi")
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.screen_application_gallery_browser,
                container, false);
        setHasOptionsMenu(true);
        instance = this;

        // From Lollipop on, the separate shadow view is hidden if the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View tolBarShadow = rootView.findViewById(R.id.toolbar_shadow);
            if (tolBarShadow != null) {
                tolBarShadow.setVisibility(View.GONE);
            }
        }

        appBar = (AppBarLayout) rootView.findViewById(R.id.layout_top);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // The host must be an AppCompatActivity; the toolbar becomes its action bar with an up
        // arrow and an empty title, since the sender name goes into the toolbar's own text view.
        final AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if(activity != null){
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.gallery_main_layout);
        int position = 0;
        if (fromExtras) {
            // Extras mode reads the whole serialized message list and the start position from the
            // activity intent, with position 0 if the key is absent.
            messages = ((List<ZangiMessage>) getActivity().getIntent().getExtras().getSerializable(AppConstants.zangiFileMessagesArrayKey));
            position = getActivity().getIntent().getIntExtra(AppConstants.pagerAdapterPositionKey, 0);
        } else {

            // Storage mode searches linearly for msgId; for example, if it sits at index 3 the
            // pager opens on page 3, and a null list leaves the position at 0.
            messages = Engine.getInstance().getStorageService().getMessagesFlag(chatId, false);
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgId().equals(msgId)) {
                        position = i;
                        break;
                    }
                }
            }
        }
        AppLogger.logInfo("====p ", "position: " + position);
        animateImage = (RoundImageView) rootView.findViewById(R.id.animate_image);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Must run after mainLayout is found, because the bottom bar is added to it, and before
        // the adapter is built, because the adapter receives the bar.
        initBottomBar(rootView);
        pagerAdapter = new MediaPagerAdapter((AppCompatActivity) getActivity(),
                messages, pager, ((AppCompatActivity) getActivity())
                .getSupportActionBar(), bottomBar);
        pagerAdapter.iconsListener = this;
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Read before setCurrentItem below, so on a fresh pager this is the message at index 0;
        // the page-scroll callback redraws toolbar and bottom bar for the real page.
        ZangiMessage message = pagerAdapter.getMessage(pager
                .getCurrentItem());

        updateToolbar(rootView, message);
        pager.setOffscreenPageLimit(0);
        pager.setDrawingCacheEnabled(false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                ZangiMessage message = pagerAdapter.getMessage(pager.getCurrentItem());

                updateToolbar(rootView, message);
                updateBottomBar(message);
                pagerAdapter.onPageChanged(arg0);
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });
        pager.setCurrentItem(position);

        // Decodes the bitmap for a page. Images and videos still being sent use the thumbnail;
        // otherwise the full file is used, falling back to the thumbnail if the file is gone.
        // Thumb types always use the thumbnail. Other types keep an empty path. Any exception is
        // logged and yields a null bitmap.
        BaseImageLoader loader = new BaseImageLoader(getActivity(), false, true) {
            @Override
            protected Bitmap loadBitmap(Object item) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage message = (ZangiMessage) item;
                    String path = "";
                    switch (message.getMsgType()) {
                        case IMAGE:
                        case VIDEO:
                            AppLogger.logInfo(TAG, "is file");
                            if (message.isInSendingProcess()) {
                                path = message.getThumbPath();
                                break;
                            }
                            path = message.getFilePath();
                            File file = new File(path);
                            if (!file.exists()) {
                                path = message.getThumbPath();
                            }
                            break;

                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            AppLogger.logInfo(TAG, "is thumb");
                            path = message.getThumbPath();
                            break;

                        default:
                            break;
                    }
                    AppLogger.logInfo("====p ", "path: " + path);
                    bitmap = MediaFileUtils.decodeSampledBitmap(path, 0);
                } catch (Exception e) {
                    AppLogger.logErrorException(TAG, e.getMessage(), e);
                }
                return bitmap;

            }
        };
        // shareButton is only found inside updateToolbar, so it stays null if the first message
        // was null.
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }
        pagerAdapter.setListener(loader);
        updateBottomBar(message);

        return rootView;
    }

    /**
     * Chrome and pager start hidden so only the transition image is seen; the load is posted so it
     * runs after this view is attached rather than during creation.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        actionBar.hide();
        bottomBar.setVisibility(View.GONE);
        pager.setVisibility(View.INVISIBLE);
        rootView.post(() -> startLoading());
        // Swipe-to-dismiss on each page reports drag progress back through this fragment's
        // animation callback methods.
        pagerAdapter.setTouchListener(new SwipeDismissTouchListener(this));
        super.onViewCreated(rootView, savedInstanceState);
    }

    private void startLoading() {
        new ImageViewTransition(this, false, false, false).start();
    }

    /**
     * Registration here is paired with unregistration in onPause; the forward item is made
     * clickable again because forwardMessage disables it before leaving the screen.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pcglobalco.bingotelapp.XMPP_MESSAGES_REPLACE");
            getActivity().registerReceiver(updateReceiver, filter);
            registerEventListeners();
        }
        if (lookup != null) {
            lookup.refresh();
        }
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    /**
     * Removes the observers again in case the view is destroyed without the same pause path having
     * cleared them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Notifications.INSTANCE.removeObserverFromAll(this);
    }

    /**
     * Name order: saved contact name; else the profile display name, trimmed, or "+" plus the
     * number when it is empty; else "+" plus the number, e.g. "+37400" for number 37400 with no
     * contact or profile. The date uses yyyy/MM/dd in the default locale.
     */
    private void updateToolbar(View rootView, ZangiMessage message) {
        if (message == null)
            return;
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.tv_name_toolbar);
        TextView toolbarSubTitle = (TextView) rootView.findViewById(R.id.tv_date_toolbar);

        shareButton = (ImageView) rootView.findViewById(R.id.img_share);
        String number = message.getFrom();

        String name = null;
        ZangiContact contact = ContactManager.INSTANCE.getContactByNumber(number);
        if (contact == null) {
            Profile profile = ProfileManager.getInstance().getProfile(number);
            if (profile == null) {
                profile = ProfileManager.getInstance().getProfile(number);
            }
            if (profile != null) {
                name = profile.getDisplayName();
                if (name.isEmpty()) {
                    name = "+" + number;
                }
                name = name.trim();
            } else {
                name = "+" + number;
            }
        } else {
            name = contact.getName();
        }
        Long time = message.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        toolbarSubTitle.setText(format.format(new Date(time)));
        toolbarTitle.setText(name);
    }

    /**
     * Builds a 48dp bar pinned to the bottom of mainLayout, with the forward icon on the right and
     * this fragment as its delegate.
     */
    private void initBottomBar(View v) {
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(48));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        mainLayout.addView(bottomBar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The menu is cleared and re-inflated on every prepare, then its share and forward items are
     * hidden, leaving the share button and the bottom bar as the visible controls for those
     * actions.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        MenuItem share = menu.findItem(R.id.share_dutton);
        share.setVisible(false);
        MenuItem forward = menu.findItem(R.id.forward_button);
        forward.setVisible(false);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context paramContext, Intent intent) {
            String string = "msgId";
            if (intent.getStringExtra(string) == null) {
                string = "msgId2";
            }
            String msgId = intent.getStringExtra(string);
            AppLogger.logInfo(TAG, "update received");
            if (msgId != null) {
                ZangiMessage message = Engine.getInstance().getStorageService().getMessageByMsgId(msgId);
                String m = message.getRel();

                for (ZangiMessage currMessage : messages) {
                    if (currMessage.getMsgId().equals(m) || currMessage.getMsgId().equals(message.getMsgId())) {
                        int indexOf = messages.indexOf(currMessage);
                        messages.set(indexOf, message);
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Disables the forward item so repeated taps cannot start the forward screen twice; onResume
     * makes it clickable again.
     */
    public void forwardMessage(ZangiMessage message) {
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectKey, message);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        Engine.getInstance().getNavigator().startActivityFromWithFlag(ForwardTransferFragment.class, intent, null, false);
    }

    /**
     * Does nothing when the local file is missing. Video gets a video type, an image gets a GIF or
     * plain image type, and a GIF also carries its extra as "id"; other types get no type. From
     * Android N a FileProvider content URI with a read grant is used, falling back to a file URI
     * if that throws; below N a file URI is used directly.
     */
    public void shareMessage(ZangiMessage message) {
        File file = new File(message.getFilePath());
        if (file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
                share.setType("video/*");
            } else if (message.getMsgType().equals(ZangiMessage.MessageType.IMAGE)) {
                if (message.isGif()) {
                    share.setType("image/gif/*");
                    share.putExtra("id", message.getExtra());
                } else {
                    share.setType("image/*");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.pcglobalco.bingotelapp.provider", file));
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            startActivity(Intent.createChooser(share, "Share images to.."));
        }
    }

    /**
     * Three states: a valid GIF already saved shows the delete icon and a faded "saved" title; a
     * valid GIF not yet saved shows a white "save" title and no left item; any other media shows
     * the delete icon and no title. The application context is used when the fragment has none.
     */
    private void updateBottomBar(ZangiMessage message) {
        if (message == null || !isAdded()) return;
        if (message.isValidGif()) {
            Context context;
            if (getContext() != null) {
                context = getContext();
            } else {
                context = MainApplication.Companion.getMainContext();
            }
            String remotePath = message.getFileRemotePath();
            Object gifModel = Engine.getInstance().getStorageService().getGiphy(remotePath);
            if (gifModel != null) {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.setTitle(context.getResources().getString(R.string.saved));
                bottomBar.showLeftItem();
                bottomBar.showTitle();
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
            } else {
                bottomBar.setTitle(context.getResources().getString(R.string.save));
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
                bottomBar.showTitle();
                bottomBar.hideLeftItem();
            }
        } else {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        }
    }

    /**
     * Nothing happens when the adapter returns no GIF record. A GIF has its saved record deleted
     * and the bar redrawn; other media is deleted through the active chat screen, and the page is
     * only removed later when onItemDeleted gets the confirmation.
     */
    @Override
    public void onLeftItemClick() {
        GiphyResult gifModel = pagerAdapter.prepareMediaAnimation();
        if (gifModel == null) return;
        ZangiMessage message = pagerAdapter.getMessage(pager.getCurrentItem());
        deletedIds.add(message.getMsgId());
        if (message.isGif() && gifModel != null) {
            AppLogger.logWarning("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            Engine.getInstance().getStorageService().deleteGiphy(gifModel.getId());
            updateBottomBar(message);
        } else {
            if (ConversationHolder.ActiveConversation.getCurrentChatScreen() != null) {
                pendingMessage = message;
                ((ChatFragment) ConversationHolder.ActiveConversation.getChatScreenReference().get()).deleteMessage(message, true);
                ConversationHolder.ActiveConversation.setMessageDeleting(true);
            }
        }
    }

    /**
     * The right item always forwards the current page's message, GIF or not.
     */
    @Override
    public void onRightItemClick() {
        AppLogger.logWarning("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        forwardMessage(pagerAdapter.getMessage(pager.getCurrentItem()));
    }

    /**
     * Saves the current GIF record, then redraws the bar so it switches to the saved state; no
     * record means no action.
     */
    @Override
    public void onTitleClick() {
        GiphyResult gifModel = pagerAdapter.prepareMediaAnimation();
        if (gifModel == null) return;
        Engine.getInstance().getMessagingService().saveGiphy(gifModel);
        updateBottomBar(pagerAdapter.getMessage(pager.getCurrentItem()));
    }

    /**
     * Unregisters the receiver and observers added in onResume, so no updates arrive while the
     * screen is in the background.
     */
    @Override
    public void onPause() {
        instance = null;
        getActivity().unregisterReceiver(updateReceiver);
        Notifications.INSTANCE.removeObserverFromAll(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        shareMessage(pagerAdapter.getMessage(pager.getCurrentItem()));
    }

    /**
     * Returning false lets every key event continue to other handlers.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public ImageView getThumbImage() {
        ZangiMessage message = pagerAdapter.getMessage(pager.getCurrentItem());
        // opened without a thumbnail lookup (from the shared media), there is no thumbnail to animate from
        return lookup == null ? null : lookup.getThumbnailView(message.getId());
    }

    public void setMessageId(String messageId) {
        this.msgId = messageId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * All seven observers are registered with this fragment as owner, so a single
     * removeObserverFromAll(this) drops them together.
     */
    private void registerEventListeners() {
        Notifications ns = Notifications.INSTANCE;
        ns.addObserver(this, Notifications.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, o -> onItemDeleted(o));
        ns.addObserver(this, Notifications.NotificationId.CREATE_TRANSFER_ID, o -> onTransferCreated(o));
        ns.addObserver(this, Notifications.NotificationId.FILE_DELETED, o -> onFileDeleted(o));
        ns.addObserver(this, Notifications.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, o -> onUploadProgress(o));
        ns.addObserver(this, Notifications.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, o -> onUploadCompleted(o));
        ns.addObserver(this, Notifications.NotificationId.MEDIA_FILE_UPLOADING_FAILD, o -> onUploadFailed(o));
        ns.addObserver(this, Notifications.NotificationId.MEDIA_FILE_COMPRESS, o -> onCompressProgress(o));
    }

    /**
     * Acts only when the flag is true and a delete is pending; the holder is removed by message id
     * and the message by equality, and when no holders remain the screen closes through a back
     * press.
     */
    private Unit onItemDeleted(Object object) {
        boolean isDeleted = ((Intent) object).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
        if (isDeleted && pendingMessage != null) {
            pagerAdapter.getHolders().remove(pendingMessage.getMsgId());
            pagerAdapter.getMessages().remove(pendingMessage);
            if (pagerAdapter.getHolders().size() == 0) {
                getActivity().onBackPressed();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
        }
        return Unit.INSTANCE;
    }

    private Unit onTransferCreated(Object object) {
        Intent intent = (Intent) object;
        handleTransferIntent(intent);
        return Unit.INSTANCE;
    }

    /**
     * Same removal as onItemDeleted but for whichever message the notification carries, with no
     * pending check; a null payload is ignored.
     */
    private Unit onFileDeleted(Object object) {
        if (object != null) {
            ZangiMessage message = (ZangiMessage) object;
            pagerAdapter.getHolders().remove(message.getMsgId());
            pagerAdapter.getMessages().remove(message);
            if (pagerAdapter.getHolders().size() == 0) {
                getActivity().onBackPressed();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * A missing progress extra reads as 0.
     */
    private Unit onUploadProgress(Object object) {
        Intent i = (Intent) object;
        String messageId = i.getStringExtra("msgId");
        long value = i.getLongExtra("progress", 0);
        pagerAdapter.updateMediaProgress(messageId, value);
        return Unit.INSTANCE;
    }

    private Unit onUploadCompleted(Object object) {
        String messageId = ((Intent) object).getStringExtra("msgId");
        pagerAdapter.finishMediaProgress(messageId);
        return Unit.INSTANCE;
    }

    private Unit onUploadFailed(Object object) {
        String messageId = ((Intent) object).getStringExtra("msgId");
        pagerAdapter.failMedia(messageId);
        return Unit.INSTANCE;
    }

    /**
     * Compression progress goes through the same adapter method as upload progress, so both drive
     * the same page indicator.
     */
    private Unit onCompressProgress(Object object) {
        Intent i = (Intent) object;
        String messageId = i.getStringExtra("msgId");
        long value = i.getLongExtra("progress", 0);
        pagerAdapter.updateMediaProgress(messageId, value);
        return Unit.INSTANCE;
    }

    public void setFromExtras(boolean fromExtras) {
        this.fromExtras = fromExtras;
    }

    /**
     * The argument is applied to the bottom bar as a view visibility constant; GONE also hides the
     * action bar, and any other value shows it.
     */
    @Override
    public void setBackgroundAlpha(int alpha) {
        bottomBar.setVisibility(alpha);
        if (actionBar != null) {
            if (alpha == View.GONE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Maps scale 0..1 to an alpha of 0..255 for a black background, e.g. 0.5 gives 127 after the
     * int cast truncates 127.5; toolbar and bottom bar get the scale as their alpha.
     */
    @Override
    public void setScale(float scale) {
        int alpha = (int) (255 * scale);
        mainLayout.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        appBar.setAlpha(scale);
        bottomBar.setAlpha(scale);
    }

    /**
     * Start values are applied at once before animating, e.g. initScale 1 and endScale 0 run the
     * background from alpha 255 to 0 and the bars from fully opaque to invisible.
     */
    @Override
    public void animateBackground(float initScale, float endScale, long duration) {
        int initAlpha = (int) (255 * initScale);
        int endAlpha = (int) (255 * endScale);
        int color = Color.argb(initAlpha, 0, 0, 0);
        int endColor = Color.argb(endAlpha, 0, 0, 0);
        mainLayout.setBackgroundColor(color);
        f.a(mainLayout).c(endColor).b(duration).g();
        appBar.setAlpha(initScale);
        bottomBar.setAlpha(initScale);
        f.a(new View[]{appBar, bottomBar}).c(endScale).g();
    }

    /**
     * Skipped when the pager is not yet found, so calls before onCreateView do nothing.
     */
    @Override
    public void setThumbVisibility(int visibility) {
        if (pager != null) {
            pager.setVisibility(visibility);
        }
    }

    /**
     * Returns the pager's visibility constant, or GONE when there is no pager.
     */
    @Override
    public int getStatusBarColor() {
        if (pager != null) {
            return pager.getVisibility();
        }
        return View.GONE;
    }

    /**
     * Bottom-bar alpha is kept equal to the toolbar alpha by setScale and animateBackground, so it
     * serves as the current scale.
     */
    @Override
    public float getStartScale() {
        return bottomBar.getAlpha();
    }

    @Override
    public RoundImageView getImageView() {
        return animateImage;
    }

    /**
     * Thumbnail of the current page's message, or null when the adapter has no message at that
     * position.
     */
    @Override
    public Bitmap getBitmap() {
        ZangiMessage message = pagerAdapter.getMessage(pager.getCurrentItem());
        if (message != null) {
            return message.getThumbnail(getContext());
        }
        return null;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Closing goes through the activity's back handling; with no activity attached, nothing
     * happens.
     */
    @Override
    public void dismiss() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
