/*
 * Shows a list of chat media messages as full-screen pages in a ViewPager, building an image page
 * or a video page per message and keeping a holder for each page's views in a map keyed by message
 * id. The owner should call setListener and setTouchListener before pages are built, and should
 * call onPageChanged on each page switch so the title is updated, other videos are paused and the
 * icon state is reported. Transfer progress reaches the holders either through listeners
 * registered with the engine or through the public updateMediaProgress, finishMediaProgress and
 * failMedia calls. Finishing a transfer calls notifyDataSetChanged, which rebuilds every page from
 * the message's current file and status.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.animation.AnimationHelper;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.mediabrowser.SwipeDismissTouchListener;
import com.zalrebex.zangi.screens.sms.TouchImageView;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPagerAdapter extends PagerAdapter {
    private AppCompatActivity activity;
    private List<ZangiMessage> messages;
    private BaseImageLoader listener;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    private ActionBar actionBar;
    private BottomBar bottomBar;
    private SwipeDismissTouchListener touchListener;
    /**
     * Page holders keyed by message id; instantiateItem adds an entry or replaces the entry for
     * that id, and destroyItem leaves the map unchanged.
     */
    private Map<String, MediaHolder> holders = new HashMap<>();
    /**
     * A new controller is made each time a video page is built, so this is the one from the latest
     * video page; updateIcons only reads it once a video holder exists, which means at least one
     * video page has been built.
     */
    private MediaController mediaController;
    /**
     * Told by updateIcons whether the current page should show its icons; false is sent when the
     * page shows its not-found or invalid-file panel.
     */
    public IconsVisibilityListener iconsListener = null;
    /**
     * Starts true and is cleared by the first auto-started video or by building any image page, so
     * at most one video starts by itself per adapter, and only if no image page was built before
     * it.
     */
    private boolean autoPlayPending = true;
    /**
     * Points at the most recently built video page, or at the current page after updateIcons().
     * onMediaError() draws into the holder registered for the failed message instead.
     */
    private VideoHolder videoHolder;
    // message ids whose video could not be played
    private HashMap<String, Boolean> invalidFiles;
    /**
     * Set by updateIcons to the current page's holder when that page is an image.
     */
    private ImageHolder imageHolder;
    /**
     * Overwritten with the root of whichever page was built last.
     */
    private RelativeLayout pagerRoot;

    /**
     * The inflater comes from the activity so the inflated pages use its context and theme.
     */
    public MediaPagerAdapter(AppCompatActivity activity, List<ZangiMessage> messages, ViewPager viewPager, ActionBar actionBar, BottomBar bottomBar) {
        this.activity = activity;
        this.messages = messages;
        this.viewPager = viewPager;
        this.actionBar = actionBar;
        this.bottomBar = bottomBar;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Views that both page layouts share: the info panel with its icon and text, the cancel button
     * and the circular progress bar; msgId links the holder to its map key and to transfer
     * callbacks.
     */
    public class MediaHolder {
        String msgId = "";
        LinearLayout infoLayout;
        ImageView infoIcon;
        TextView infoText;
        ImageView cancelButton;
        CircularProgressBar progressBar;
        public TransferListener transferListener;

        public MediaHolder(View view, String msgId) {
            infoLayout = (LinearLayout) view.findViewById(R.id.media_info_layout);
            infoIcon = (ImageView) view.findViewById(R.id.media_info_icon);
            infoText = (TextView) view.findViewById(R.id.media_info_text);
            cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
            progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        /**
         * Changes visibility only when it differs from the current state, so repeated calls during
         * progress updates do nothing.
         */
        public void setInfoVisible(boolean visible) {
            if (visible) {
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoLayout.getVisibility() != View.GONE) {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Fills the info panel with the download icon and the retry text, then shows it; the
         * panel's click is set by bindOpenClick.
         */
        public void showRetryDownload() {
            infoIcon.setImageResource(R.drawable.download_full_media_button);
            infoText.setText(R.string.down_lowdata_retry);
            setInfoVisible(true);
        }

        /**
         * Incoming messages get the download icon and the download-failed text; outgoing ones get
         * the upload icon and the upload-failed text.
         */
        public void showTransferFailed(boolean incoming) {
            if (incoming) {
                infoIcon.setImageResource(R.drawable.download_full_media_button);
                infoText.setText(R.string.down_failed_retry);
            } else {
                infoIcon.setImageResource(R.drawable.upload_full_media_button);
                infoText.setText(R.string.upl_failed_retry);
            }
            setInfoVisible(true);

        }


        /**
         * Clicking the info panel restarts the transfer: incoming messages request a download and
         * outgoing ones are uploaded again.
         */
        public void bindOpenClick(final ZangiMessage message) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isIncoming()) {
                        Engine.getInstance().getMessagingService().requestDownload(message);
                    } else {
                        Engine.getInstance().getMessagingService().uploadMessage(message);
                    }
                }
            });
        }

        /**
         * Only a cancel the messaging service accepts changes anything; a false result leaves the
         * progress UI as it is.
         */
        public void bindCancelClick(final ZangiMessage message) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Engine.getInstance().getMessagingService().cancelTransfer(message)) {
                        // Status -5 is stored and saved, so a rebuilt page for this message takes
                        // the transfer-failed branch in instantiateItem.
                        message.setStatus(-5);
                        Engine.getInstance().getStorageService().updateMessage(message);
                        showFailed(message, MediaHolder.this);

                    }
                }
            });
        }
    }

    /**
     * Adds the image page's views: a zoomable image view, a Fresco view for animated GIFs, and the
     * two panels for a present or a missing file.
     */
    public class ImageHolder extends MediaHolder {
        TouchImageView imageView;
        SimpleDraweeView animatedView;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public ImageHolder(View view, String msgId) {
            super(view, msgId);
            animatedView = (SimpleDraweeView) view.findViewById(R.id.gallery_animated_image_view);
            imageView = (TouchImageView) view.findViewById(R.id.imgDisplay);
            fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
        }

        @Override
        public void showTransferFailed(boolean incoming) {
            super.showTransferFailed(incoming);
        }

        @Override
        public void showRetryDownload() {
            super.showRetryDownload();
        }
    }

    /**
     * Adds the video view, its play button and the not-found panel whose title and description are
     * swapped between the missing-file and invalid-file texts.
     */
    public class VideoHolder extends MediaHolder {
        VideoView videoView;
        Button playButton;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        private TextView notFoundText;
        private TextView notFoundDescription;

        public VideoHolder(View view, String msgId) {
            super(view, msgId);
            videoView = (VideoView) view.findViewById(R.id.video_view_id);
            playButton = (Button) view.findViewById(R.id.play_button_video_view);
            fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
            notFoundText = (TextView) view.findViewById(R.id.tv_file_not_found);
            notFoundDescription = (TextView) view.findViewById(R.id.tv_file_not_found_description);
        }

        /**
         * The play button is hidden first so it does not sit over the failed panel.
         */
        @Override
        public void showTransferFailed(boolean incoming) {
            playButton.setVisibility(View.GONE);
            super.showTransferFailed(incoming);
        }

        @Override
        public void showRetryDownload() {
            playButton.setVisibility(View.GONE);
            super.showRetryDownload();
        }

        /**
         * Shows the thumbnail as the VideoView's background while the video is not playing; a null
         * path clears the background so the playing frames are not covered.
         */
        public void setPreviewImage(String path) {
            playButton.setVisibility(View.GONE);

            if (path != null) {
                // setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable, which takes the same drawable.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(new BitmapDrawable(MainApplication.Companion.getMainContext().getResources(), path));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(path));
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }

            // Visibility is set in a posted runnable, so it applies after the view's current
            // pending work on the UI thread.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });

        }

        /**
         * When playback ends the page goes back to its idle state: the thumbnail returns, the
         * controller is detached and the play button shows again.
         */
        public void setOnCompletion(final ZangiMessage message) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setPreviewImage(message.getThumbPath());
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Starting playback clears the thumbnail background, attaches the shared controller and
         * hides the play button before calling start.
         */
        public void bindPlayButton(final ZangiMessage message) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPreviewImage(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);

                    // The path given in instantiateItem is kept when the message's file exists;
                    // otherwise the video is looked up in the auto-save directory under the
                    // message id.
                    if (!new File(message.getFilePath()).exists()) {
                        String ext = message.getExt();
                        if (TextUtils.isEmpty(ext)) {
                            if (message.isVideoMessage()) {
                                ext = ".mp4";
                            } else {
                                ext = ".jpg";
                            }
                        }
                        // For a video message with msgId "abc" and an empty extension this becomes
                        // the auto-save directory followed by "abc.mp4".
                        String path = MediaFileUtils.getAutoSaveDirectory() + message.getMsgId() + ext;
                        videoView.setVideoPath(path);
                    }
                    videoView.start();
                }
            });
        }
    }

    /**
     * Used by the screen to show or hide its icons for the current page.
     */
    public interface IconsVisibilityListener{
        void setIconsVisibility(boolean visibility);
    }

    /**
     * Runs on page change. It pauses any playing video on other pages and on the new current page, restores its play
     * button and detaches the controller, then reports to iconsListener whether the page shows its
     * not-found panel.
     */
    private void updateIcons(){
        // The current item decides which holder counts as the current page; every other holder is
        // handled as off-screen.
        ZangiMessage message = getMessage(viewPager.getCurrentItem());

        MediaHolder holder = holders.get(message.getMsgId());
        // Every built video other than the current one that is still playing is paused, its play
        // button shown and its controller removed, so leaving a page does not keep its sound
        // going.
        for (MediaHolder other : holders.values()) {
            if (other != holder && other instanceof VideoHolder && ((VideoHolder) other).videoView.isPlaying()) {
                ((VideoHolder) other).videoView.pause();
                ((VideoHolder) other).playButton.setVisibility(View.VISIBLE);
                ((VideoHolder) other).videoView.setMediaController(null);
            }
        }
        if (holder != null) {
            if (holder instanceof  VideoHolder){
                videoHolder = ((VideoHolder)holder);
                // With the controller showing, the video is paused if canPause allows it; without
                // the controller, it is paused only if it is playing.
                if (mediaController.isShowing()) {
                    mediaController.hide();
                    if (videoHolder != null && videoHolder.videoView.canPause()) {
                        videoHolder.videoView.pause();
                        videoHolder.playButton.setVisibility(View.VISIBLE);
                        videoHolder.videoView.setMediaController(null);
                    }
                } else {
                    if (videoHolder.videoView.isPlaying()){
                        videoHolder.videoView.pause();
                        videoHolder.playButton.setVisibility(View.VISIBLE);
                        videoHolder.videoView.setMediaController(null);
                    }
                }

                // Nothing is reported if the layout has no not-found panel or no listener is set.
                if (videoHolder.fileNotFoundContainer != null && iconsListener != null){
                    // After any playback error has been recorded, only a page whose id maps to
                    // false reports anything; a page with no entry reports nothing.
                    if (invalidFiles != null && !invalidFiles.isEmpty()) {
                        // False is the value onMediaError stores, so this redraws the invalid-file
                        // panel, because the page may have been rebuilt since the error.
                        if (invalidFiles.get(message.getMsgId()) != null && !invalidFiles.get(message.getMsgId())) {
                            videoHolder.fileExistContainer.setVisibility(View.GONE);
                            videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                            videoHolder.notFoundText.setText(R.string.croped_file);
                            videoHolder.notFoundDescription.setText(R.string.croped_file_is_not_valid);
                            iconsListener.setIconsVisibility(false);

                        }
                    } else {
                        // With no recorded errors, the icons follow the not-found panel: a visible
                        // panel hides them and any other state shows them.
                        if (videoHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                            iconsListener.setIconsVisibility(false);
                        } else {
                            iconsListener.setIconsVisibility(true);
                        }
                    }

                }

            }else if (holder instanceof ImageHolder) {
                // Image pages report icons the same way, from the visibility of the not-found
                // panel.
                imageHolder = ((ImageHolder)holder);
                if (imageHolder.fileNotFoundContainer != null && iconsListener != null){
                    if (imageHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE){
                        iconsListener.setIconsVisibility(false);
                    } else {
                        iconsListener.setIconsVisibility(true);
                    }
                }
            }
        }
    }

    /**
     * An index outside the list, such as 0 on an empty list, throws inside get; the exception is
     * printed and null is returned.
     */
    public ZangiMessage getMessage(int position) {
        ZangiMessage message = null;
        try {
            message = messages.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Builds the animation data for the current message from its remote path: the same path, the
     * GIF file path and GIF thumbnail path derived from it, zero for both sizes, and the default
     * animation; null when there is no current message.
     */
    public GiphyResult prepareMediaAnimation() {
        ZangiMessage message = getMessage(viewPager.getCurrentItem());
        if (message == null) {
            return null;
        }

        final GiphyResult result = new GiphyResult(message.getFileRemotePath(), Giphy.Companion.gifPath(message.getFileRemotePath()),
                Giphy.Companion.gifThumbPath(message.getFileRemotePath()), 0f, 0f, AnimationHelper.Companion.getDefaultAnimation());

        AppLogger.logInfo("NEW_ANIM", "prepareMediaAnimation TR");

        return result;
    }

    /**
     * The title is updated before updateIcons, which then pauses the videos on other pages and
     * reports the icon state for the new page.
     */
    public void onPageChanged(int position) {
        ZangiMessage message = getMessage(position);
        updateTitle(message, position);
        updateIcons();
    }

    /**
     * A null message list counts as empty.
     */
    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    /**
     * instantiateItem returns the inflated root itself as the page key, so a page matches when it
     * is that same view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (RelativeLayout) object;
    }

    public Map<String, MediaHolder> getHolders() {
        return holders;
    }

    /**
     * Returning POSITION_NONE for every page makes ViewPager destroy and rebuild all pages on
     * notifyDataSetChanged, so each page is drawn again from its message's current file and
     * status.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Builds one page from the message's type: image and thumbnail-image messages get the image
     * layout, video and thumbnail-video messages get the video layout, and any other type gets no
     * view. The page's state comes from whether the file exists, the status (-6 retry, -5 failed)
     * and whether a transfer is under way.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewLayout = null;

        ZangiMessage message = messages.get(position);
        MediaHolder holder = null;

        switch (message.getMsgType()) {
            case THUMB_IMAGE:
            case IMAGE:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                pagerRoot = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                holder = new ImageHolder(viewLayout, message.getMsgId());
                // Building any image page turns off auto-play for every video page built after it.
                autoPlayPending = false;

                // The full image is shown only if its file exists and the status is not -5;
                // otherwise the thumbnail is used.
                if (new File(message.getFilePath()).exists() && message.getMsgStatus() != -5) {
                    ((ImageHolder) holder).fileExistContainer.setVisibility(View.VISIBLE);
                    ((ImageHolder) holder).fileNotFoundContainer.setVisibility(View.GONE);

                    // A valid GIF is played by Fresco from the local GIF file, which is found from
                    // the remote path and not from getFilePath.
                    if (message.isValidGif()) {
                        ((ImageHolder) holder).animatedView.setVisibility(View.VISIBLE);
                        ((ImageHolder) holder).imageView.setVisibility(View.GONE);
                        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromFile(new File(MediaFileUtils.getGifFile(message.getFileRemotePath()).getAbsolutePath()))).setAutoPlayAnimations(true).build();
                        ((ImageHolder) holder).animatedView.setController(controller);
                    } else {
                        ((ImageHolder) holder).animatedView.setVisibility(View.GONE);
                        ((ImageHolder) holder).imageView.setVisibility(View.VISIBLE);
                        AppLogger.logInfo("====p ", "adapter load path: " + message);
                        // Needs setListener to have been called before image pages are built; the
                        // deletet_file drawable is passed as the fallback image.
                        listener.loadImage(message, ((ImageHolder) holder).imageView, R.drawable.deletet_file);
                    }
                } else {
                    // With no file, the page still shows the thumbnail if one can be made; the
                    // not-found panel appears only when there is none.
                    Bitmap thumbImg = message.getThumbnail(activity);
                    if (thumbImg != null) {
                        ((ImageHolder) holder).imageView.setImageBitmap(thumbImg);
                        ((ImageHolder) holder).fileNotFoundContainer.setVisibility(View.GONE);
                        ((ImageHolder) holder).fileExistContainer.setVisibility(View.VISIBLE);
                    } else {
                        ((ImageHolder) holder).fileNotFoundContainer.setVisibility(View.VISIBLE);
                        ((ImageHolder) holder).fileExistContainer.setVisibility(View.GONE);
                    }
                }

                // Status -6 shows the retry-download panel and -5 the transfer-failed panel; any
                // other status hides the panel and, when a transfer is under way, registers a
                // listener to draw its progress.
                if (message.getMsgStatus() == -6) { // retry
                    ((ImageHolder) holder).showRetryDownload();
                } else if (message.getMsgStatus() == -5) { // retry
                    ((ImageHolder) holder).showTransferFailed(message.isIncoming());
                } else { // handle transfer
                    // A listener is registered only when the message has a transfer id above zero
                    // and is still being sent.
                    if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                        TransferListener transferListener = createTransferListener(message, holder, this, activity);
                        Engine.getInstance().getServicesK().setTransferListener(message, transferListener);
                    }
                    ((ImageHolder) holder).setInfoVisible(false);
                }

                ((ImageHolder) holder).bindOpenClick(message);
                ((ImageHolder) holder).bindCancelClick(message);


                ((ImageHolder) holder).imageView.setOnTouchListener(touchListener);
                ((ImageHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the media toggles the action bar and bottom bar together, so the
                        // two are always both shown or both hidden.
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                ((ImageHolder) holder).animatedView.setOnTouchListener(touchListener);
                ((ImageHolder) holder).animatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Registered under the message id, which replaces the holder of an earlier build
                // of the same message.
                holders.put(message.getMsgId(), holder);
                // The tag lets attachTransfer find this page with findViewWithTag.
                viewLayout.setTag(message.getMsgId());

                break;

            case THUMB_VIDEO:
            case VIDEO:
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                pagerRoot = (RelativeLayout) viewLayout.findViewById(R.id.view_pager_root);
                holder = new VideoHolder(viewLayout, message.getMsgId());
                // The videoHolder field now points at this page, even when it is not the current
                // one.
                videoHolder = (VideoHolder) holder;
                mediaController = new MediaController(activity);
                videoHolder.fileExistContainer.setVisibility(View.VISIBLE);

                // The thumbnail is shown as the background first; the branches below either keep
                // it or clear it.
                videoHolder.setPreviewImage(message.getThumbPath());

                // The same -6 and -5 checks as for images come before anything else, so a failed
                // or retry page never plays.
                if (message.getMsgStatus() == -6) {
                    videoHolder.showRetryDownload();
                } else if (message.getMsgStatus() == -5) { // retry
                    videoHolder.showTransferFailed(message.isIncoming());
                } else if (message.isThumbnailMessage() || message.getMsgStatus() < 0) { // handle transfer
                    if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                        TransferListener transferListener = createTransferListener(message, holder, this, activity);
                        Engine.getInstance().getServicesK().setTransferListener(message, transferListener);
                    }
                    videoHolder.setInfoVisible(false);
                } else {
                    // The player is set up only when the message's file exists; otherwise the
                    // missing-file texts go into the not-found panel.
                    if (new File(message.getFilePath()).exists()) {
                        videoHolder.videoView.setVisibility(View.VISIBLE);
                        videoHolder.fileExistContainer.setVisibility(View.VISIBLE);
                        videoHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        // Auto-start happens only for the current page, while no video is playing
                        // on it, and only while autoPlayPending is still true.
                        if (!videoHolder.videoView.isPlaying() && autoPlayPending && position == viewPager.getCurrentItem()) {
                            videoHolder.setPreviewImage(null);
                            videoHolder.videoView.setMediaController(mediaController);
                            videoHolder.videoView.start();
                            autoPlayPending = false;
                        } else {
                            videoHolder.videoView.setMediaController(null);
                            videoHolder.playButton.setVisibility(View.VISIBLE);
                        }
                        videoHolder.setInfoVisible(false);
                        videoHolder.videoView.setVideoPath(message.getFilePath());

                        // A playback error marks the message as invalid and switches its page to
                        // the invalid-file panel.
                        videoHolder.videoView.setOnErrorListener((mp, what, extra) -> onMediaError(message, mp, what, extra));
                        videoHolder.bindPlayButton(message);
                        videoHolder.setOnCompletion(message);
                    } else {
                        videoHolder.fileExistContainer.setVisibility(View.GONE);
                        videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        videoHolder.notFoundText.setText(R.string.file_not_found);
                        videoHolder.notFoundDescription.setText(R.string.file_not_found_desc);
                    }
                }

                videoHolder.bindOpenClick(message);
                videoHolder.bindCancelClick(message);

                videoHolder.videoView.setOnTouchListener(touchListener);
                videoHolder.videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holders.put(message.getMsgId(), holder);
                viewLayout.setTag(message.getMsgId());

                break;
            default:
                break;
        }
        // Has no effect unless this position is the current item, so building neighbouring pages
        // leaves the title as it is.
        updateTitle(message, position);

        // The default case leaves viewLayout null, so no view is added and null is returned as the
        // page key.
        if (viewLayout != null) {
            ((ViewPager) container).addView(viewLayout);
            // The whole page also gets the swipe-dismiss touch listener and the same bar toggle as
            // the media views.
            viewLayout.setOnTouchListener(touchListener);
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        actionBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        return viewLayout;
    }

    /**
     * Records the failure for updateIcons and draws the invalid-file panel on the holder
     * registered for this message id.
     */
    private boolean onMediaError(ZangiMessage message, MediaPlayer mp, int what, int extra) {
        if (invalidFiles == null) {
            invalidFiles = new HashMap<>();
        }

        // False is the marker updateIcons looks for; the map is created lazily on the first error.
        invalidFiles.put(message.getMsgId(), false);
        VideoHolder videoHolder = (VideoHolder) holders.get(message.getMsgId());

        videoHolder.fileExistContainer.setVisibility(View.GONE);
        videoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
        videoHolder.notFoundText.setText(R.string.croped_file);
        videoHolder.notFoundDescription.setText(R.string.croped_file_is_not_valid);

        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true;
    }

    /**
     * Removes the page's root view; its holder stays in the holders map.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    /**
     * The image loader used by instantiateItem for non-GIF images that exist on disk.
     */
    public void setListener(BaseImageLoader listener) {
        this.listener = listener;
    }

    /**
     * Static so that each callback uses only the message, holder, adapter and activity passed in.
     * Progress, finish and cancel are each checked against the holder's message id, ignoring case,
     * before any view changes.
     */
    private static TransferListener createTransferListener(final ZangiMessage message, final MediaHolder holder, final MediaPagerAdapter adapter,
                                                            final Activity activity) {
        return new TransferListener() {
            @Override
            public void onAllDone() {

            }

            @Override
            public void onStarted(int transferId) {
                AppLogger.logInfo("NEW_ANIM", "prepareMediaAnimation TR");
            }

            @Override
            public void onProgress(final int transferId, final long bytes) {
                // Views are only touched inside a runnable posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
                            AppLogger.logInfo("NEW_ANIM", "setMediaProgress TR");
                            setProgress(holder, bytes);
                        }
                    }
                });
            }

            @Override
            public void onFinished(final int transferId, final String filePath) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
                            AppLogger.logInfo("NEW_ANIM", "finishMediaProgress TR");
                            hideProgressOnFinish(holder, adapter);
                            // The finish animation starts first; notifyDataSetChanged then
                            // rebuilds every page, so the page now finds the transferred file.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(final int transferId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
                            AppLogger.logInfo("NEW_ANIM", "failedMedia TR");
                            showFailed(message, holder);
                        }
                    }
                });
            }
        };
    }

    /**
     * A message id with no built page is ignored.
     */
    public void updateMediaProgress(String msgId, long progress) {
        MediaHolder holder = holders.get(msgId);
        if (holder != null) {
            AppLogger.logInfo("NEW_ANIM", "setMediaProgress TR");
            setProgress(holder, progress);
        }
    }

    /**
     * Same steps as the listener's finish callback: animate to 100 and hide the progress UI, then
     * rebuild all pages.
     */
    public void finishMediaProgress(String msgId) {
        MediaHolder holder = holders.get(msgId);
        if (holder != null) {
            AppLogger.logInfo("NEW_ANIM", "finishMediaProgress TR");
            hideProgressOnFinish(holder, this);
            this.notifyDataSetChanged();
        }
    }

    /**
     * The message is read again from storage so the incoming or outgoing choice follows its stored
     * state.
     */
    public void failMedia(String msgId) {
        MediaHolder holder = holders.get(msgId);
        if (holder != null) {
            AppLogger.logInfo("NEW_ANIM", "failedMedia TR");
            showFailed(Engine.getInstance().getStorageService().getMessageById(msgId), holder);
        }
    }

    /**
     * Enters the in-progress state: progress bar and cancel button shown, info panel hidden, play
     * button hidden for video messages, and the bar set to a starting value of 5.
     */
    private static void showProgress(Context context, ZangiMessage message, MediaHolder holder) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }

        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        if (message.isVideoMessage()) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }

        holder.progressBar.setProgress(5.0F);
    }

    /**
     * Same state changes as showProgress, except that the video case is chosen by holder type
     * instead of message type.
     */
    private static void setProgress(MediaHolder holder, long bytes) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }

        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }

        // The value goes to the bar unchanged except that values up to 5 are raised to 5; 0 or 3
        // becomes 5, while 40 stays 40.
        if (bytes > 5) {
            holder.progressBar.setProgress(bytes);
        } else {
            holder.progressBar.setProgress(5.0F);
        }
    }

    /**
     * Animates the bar to 100 and only hides the bar and cancel button, and shows the play button
     * on video pages, when that animation ends.
     */
    private static void hideProgressOnFinish(final MediaHolder holder, final MediaPagerAdapter adapter) {
        // Runs only while the bar has no listeners, so repeated finish calls during the animation
        // do not add another listener; the listener removes itself when it fires.
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100.0F);
            holder.progressBar.addListener(new CircularProgressListener() {
                @Override
                public void onProgressAnimationEnd(float progress) {
                    super.onProgressAnimationEnd(progress);
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    if (holder instanceof VideoHolder) {
                        VideoHolder videoHolder = (VideoHolder) holder;
                        videoHolder.playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Stops and hides the progress UI, then shows the failed panel whose text depends on the
     * message direction.
     */
    private static void showFailed(ZangiMessage message, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            videoHolder.playButton.setVisibility(View.GONE);
        }
        holder.showTransferFailed(message.isIncoming());
    }

    /**
     * Links a newly started transfer to the page on screen, registers its listener with the engine
     * and switches the page into the in-progress state.
     */
    public void attachTransfer(String msgId, int transferId) {
        ZangiMessage message = getMessage(viewPager.getCurrentItem());
        // Runs only when msgId is the current page's message and that page's view is attached
        // under its tag; otherwise the call does nothing.
        if (message != null && message.getMsgId().equals(msgId) && viewPager.findViewWithTag(msgId) != null) {
            MediaHolder holder = holders.get(msgId);

            TransferListener transferListener = createTransferListener(message, holder, this, activity);
            holder.transferListener = transferListener;

            message.setFileTransferId(transferId);
            Engine.getInstance().getServicesK().setTransferListener(message, holder.transferListener);

            showProgress(activity, message, holder);
        }
    }

    /**
     * Incoming thumbnail messages always get the preview title; incoming full image or video
     * messages get it only when their status is negative; everything else gets an empty title.
     */
    private void updateTitle(ZangiMessage message, int position) {
        // Titles follow only the current page, so building off-screen pages does not change the
        // title.
        if (viewPager.getCurrentItem() != position) {
            return;
        }
        switch (message.getMsgType()) {
            case THUMB_IMAGE:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case IMAGE:
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case THUMB_VIDEO:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case VIDEO:
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            default:
                activity.getSupportActionBar().setTitle("");
                break;
        }

    }

    /**
     * Read when pages are built, so it should be set before the adapter is attached for every page
     * to get it.
     */
    public void setTouchListener(SwipeDismissTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
