/*
 * Builds the pages of a swipeable editor for a list of photos or a list of videos, picking one
 * kind for the adapter's life from the mode set by the constructor. Photo pages decode the image
 * in the background, then replay stored drawing strokes or restart cropping when that page is
 * current. Video pages show a thumbnail and a play button, and start and stop a VideoView on
 * request. The activity pushes in the state the pages read: current position, drawing actions, and
 * the drawing and cropping flags. It should set these before the pages are rebuilt.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import androidx.viewpager.widget.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns one of two entry lists: photoEntries in photo mode, videoEntries otherwise.
 */
public class ImageEditPagerAdapter extends PagerAdapter {
    // Mode value for photo pages; any other value shows video pages
    private static final int PHOTO_MODE = -1;

    /**
     * Null in video mode, which pauseVideoAt uses to tell the modes apart.
     */
    private List<PhotoEntry> photoEntries;
    /**
     * Holds the views of the page instantiated most recently, not of the current page, because
     * each photo page overwrites it.
     */
    private LinearLayout fileNotFoundContainer;
    /**
     * Like fileNotFoundContainer, this is reassigned by each photo page built, so it points at the
     * newest page's caption field.
     */
    public EditText descriptionEditText;

    private int currentPosition;
    private List<DrawingAction> drawingActions;
    private boolean isDrawing;
    private ZangiImageEditActivity activity;
    private boolean isCropping;
    private View.OnTouchListener touchListener;
    private LayoutInflater inflater;
    private View videoLayout;
    private List<VideoEntry> videoEntries;
    /**
     * One controller for the adapter, replaced each time a video page is built, so every page's
     * play button attaches the newest one.
     */
    private MediaController mediaController;
    /**
     * Holds the last holder built, or the holder pauseVideoAt looked up by position.
     */
    private VideoPageHolder currentVideoHolder;
    /**
     * Keyed by page position, so pauseVideoAt can reach the views of a page built earlier. A
     * rebuilt page replaces its entry.
     */
    private Map<Integer, VideoPageHolder> videoHolders = new HashMap<>();
    private int mode;

    public ImageEditPagerAdapter(List<PhotoEntry> photoEntries, ZangiImageEditActivity activity, View.OnTouchListener touchListener) {
        this.photoEntries = photoEntries;
        this.activity = activity;
        this.touchListener = touchListener;
        mode = PHOTO_MODE;
    }

    /**
     * Only this constructor creates the inflater, which only video pages use. Any mode other than
     * PHOTO_MODE selects video pages.
     */
    public ImageEditPagerAdapter(List<VideoEntry> videoEntries, ZangiImageEditActivity activity, View.OnTouchListener touchListener,int mode) {
        this.videoEntries = videoEntries;
        this.activity = activity;
        this.touchListener = touchListener;
        this.mode = mode;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setPhotoEntries(List<PhotoEntry> photoEntries) {
        this.photoEntries = photoEntries;
    }

    public void setVideoEntries(List<VideoEntry> videoEntries) {
        this.videoEntries = videoEntries;
    }

    /**
     * In photo mode a null photoEntries list throws here. In video mode a null list gives zero
     * pages.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mode == PHOTO_MODE) {
            count = photoEntries.size();
        } else {
            if (videoEntries != null) {
                count = videoEntries.size();
            }
        }
        return count;
    }

    public Object getItem(int position) {
        return mode == PHOTO_MODE ? photoEntries.get(position) : videoEntries.get(position);
    }

    /**
     * Each page's root view is the object returned by instantiateItem, so identity is the match.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so new
     * flag or list values show up on the rebuilt pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Keeps the views of one video page and wires its caption, play button and completion
     * behaviour to that page's entry.
     */
    public class VideoPageHolder {
        String path;
        VideoView videoView;
        Button playButton;
        EditText descriptionEditText;
        RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public VideoPageHolder(View videoLayoutView, String path) {
            this.path = path;
            this.videoView = (VideoView) videoLayoutView.findViewById(R.id.video_view);
            this.playButton = (Button) videoLayoutView.findViewById(R.id.play_button_video_view);
            this.descriptionEditText = (EditText) videoLayoutView.findViewById(R.id.description_edit_text_video);
            this.fileExistContainer = (RelativeLayout) videoLayoutView.findViewById(R.id.file_exist_container);
            this.fileNotFoundContainer = (LinearLayout) videoLayoutView.findViewById(R.id.file_not_found_container);
        }
        /**
         * Writes each caption edit straight back to the entry, so the caption text survives when
         * the page is rebuilt.
         */
        public void bindEntry(final VideoEntry videoEntry) {
            descriptionEditText.setText(videoEntry.getCaption());
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    videoEntry.setCaption(s.toString());
                }
            });
        }

        /**
         * A null bitmap clears the background so the playing video is not hidden behind the still
         * frame. Older API levels use setBackgroundDrawable, since setBackground starts at Jelly
         * Bean.
         */
        public void setThumbnail(Bitmap bitmap) {
            if (bitmap != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(bitmap));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * When playback ends, the page goes back to its idle look: thumbnail shown, controller
         * detached and play button visible.
         */
        public void setOnCompletion(final Bitmap bitmap) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setThumbnail(bitmap);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Reverses the idle look from setOnCompletion, then starts playback of the path that
         * instantiateItem already set on the VideoView.
         */
        public void setPlayClick(final String path) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setThumbnail(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    if (!new File(path).exists()) {
                        videoView.setVideoPath(path);
                    }
                    videoView.start();
                }
            });
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Photo branch: inflate the page, bind the caption, then check that the file is readable
        // before loading the image in the background.
        if (mode == PHOTO_MODE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false);
            final CropImageView imageView = (CropImageView) view.findViewById(R.id.image_view);
            descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
            final RelativeLayout drawingLayout = (RelativeLayout) view.findViewById(R.id.drawing_layout);
            drawingLayout.setOnTouchListener(touchListener);
            final PhotoEntry entry = (PhotoEntry) getItem(position);
            descriptionEditText.setText(entry.getCaption());
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    entry.setCaption(s.toString());
                }
            });

            // The caption is hidden while the current page is being drawn on or cropped, so it
            // does not sit over the editing area.
            if ((isDrawing || isCropping) && currentPosition == position) {
                descriptionEditText.setVisibility(View.INVISIBLE);
            }
            // This decode only tests whether the file can be read. The bitmap shown is decoded
            // again in loadPhotoBitmap on the executor. A decode failure is caught and treated
            // like a missing file.
            Bitmap decodeSampleBitmap = null;
            try {
                decodeSampleBitmap = MediaFileUtils.decodeSampledBitmap(entry.path, 1920);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing or undecodable file marks the entry as not selected and swaps the image
            // and caption for the not-found panel.
            if (!new File(entry.path).exists() || decodeSampleBitmap == null) {
                entry.setSelected(false);
                descriptionEditText.setVisibility(View.GONE);
                fileNotFoundContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                entry.setSelected(true);
                imageView.setVisibility(View.VISIBLE);
                descriptionEditText.setVisibility((isDrawing || isCropping) && currentPosition == position ? View.INVISIBLE : View.VISIBLE);
                fileNotFoundContainer.setVisibility(View.GONE);
                final int tIndex = position;
                // Decoding and layout work run off the UI thread. loadPhotoBitmap posts the
                // results back to the image view.
                MainApplication.Companion.getExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            loadPhotoBitmap(entry, imageView,tIndex,drawingLayout);
                        }
                    });
            }
            container.addView(view);
            // The tag combines ZangiImageEditActivity.VIEW_PAGE with the position, so a page can
            // be found in the container by its index.
            view.setTag(ZangiImageEditActivity.VIEW_PAGE + position);
            return view;
        } else {
            // Video branch: the thumbnail comes from the MediaStore thumbnail for the video id, or
            // is created from the file path if the store has none.
            videoLayout = inflater.inflate(R.layout.selected_to_edit_video_layout, container, false);
            final VideoEntry entry = (VideoEntry) getItem(position);
            Bitmap decodeSampledBitmap = null;
            mediaController = new MediaController(activity);
            if (entry != null) {
                Bitmap image = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), entry.videoId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                decodeSampledBitmap = image;
            }
            if (entry != null && decodeSampledBitmap == null) {
                decodeSampledBitmap = ThumbnailUtils.createVideoThumbnail(entry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            currentVideoHolder = new VideoPageHolder(videoLayout, entry.path);
            // A missing file marks the entry as not selected and shows only the not-found panel.
            // No listeners or video path are set.
            if (!new File(entry.path).exists()) {
                entry.setSelected(false);
                currentVideoHolder.descriptionEditText.setVisibility(View.GONE);
                currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
            } else {
                entry.setSelected(true);
                currentVideoHolder.bindEntry(entry);
                currentVideoHolder.setThumbnail(decodeSampledBitmap);
                if (!currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                }
                // Setting the path here prepares the video, so the play button only needs to call
                // start.
                currentVideoHolder.videoView.setVideoPath(entry.path);

                currentVideoHolder.setPlayClick(entry.path);
                currentVideoHolder.setOnCompletion(decodeSampledBitmap);
            }
            videoHolders.put(position, currentVideoHolder);
            container.addView(videoLayout);
            return videoLayout;
        }
    }

    /**
     * Called on an executor thread. It decodes the photo at up to 1920, then applies the bitmap
     * and the follow-up work on the UI thread through imageView.post.
     */
    private void loadPhotoBitmap(final PhotoEntry photoEntry, final CropImageView imageView, final int position, final RelativeLayout drawingLayout) {
        Bitmap decodeSampleBitmap = null;
        try {
            decodeSampleBitmap = MediaFileUtils.decodeSampledBitmap(photoEntry.path, 1920);
            final Bitmap finalDecodeSampledBitmap = decodeSampleBitmap;
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setRotatedBitmap(finalDecodeSampledBitmap, activity.rotationAngel);
                    // The second post is queued behind the first, so it runs after the bitmap is
                    // set and reads the image view's width and height once that work is done.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Strokes are only replayed on the current page, in drawing mode. Each
                            // stored action gets its own full-size overlay in the drawing layout.
                            if (isDrawing && currentPosition == position && drawingActions != null && !drawingActions.isEmpty()) {
                                int tHeight = imageView.getHeight();
                                int tWidth = imageView.getWidth();
                                for (DrawingAction action : drawingActions) {
                                    DrawingImageView drawingImageView = new DrawingImageView(activity, action.color, action.strokeWidth, new ViewGroup.LayoutParams(tWidth, tHeight));
                                    drawingLayout.addView(drawingImageView);
                                    // Strokes are scaled by the ratio of the current width to the
                                    // width they were drawn at. For example, drawn at 540 and now
                                    // 1080, the scale is 2.0.
                                    float scale = (float) tWidth / (float) action.viewWidth;
                                    drawingImageView.drawByPath(action.getPath(), scale);
                                }
                            } else if (isCropping && currentPosition == position ) {
                                activity.startCropping(false);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both page layouts are removed as RelativeLayout roots.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        isDrawing = drawingEnabled;
    }

    public void setCropping(boolean cropping) {
        isCropping = cropping;
    }

    /**
     * Only acts in video mode. It hides the shared controller, then pauses the page's video if it
     * can pause and restores the play button, leaving the holder for that position in
     * currentVideoHolder.
     */
    public void pauseVideoAt(int position) {
        if(photoEntries == null){
            this.currentVideoHolder = videoHolders.get(position);
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
            if (currentVideoHolder != null) {
                if (currentVideoHolder.videoView.canPause()) {
                    currentVideoHolder.videoView.pause();
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                    currentVideoHolder.videoView.setMediaController(null);
                }
            }
        }

    }
}
