/*
 * Shows the device's photos and videos in a grid inside the chat screen, tracks which entries the
 * user selects, and hands that selection to a gallery screen or a compose screen. Items come from
 * the MediaGalleryLoader singleton through an AsyncTask, and the result decides whether the grid,
 * an empty view or a permission view is shown. The adapter reports selection changes to
 * onSelectionChanged, which shows or hides the edit button and forwards the list to the
 * GalleryListener. Content observers on the image stores only set contentChanged; the next
 * onResume clears the loader and reloads. The two floating buttons split the selection into photo
 * and video lists for a Bundle, and onActivityResult applies what the compose screen returns back
 * to the adapter.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.listeners.ContentScreenListener;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryDataSource;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment
        extends BaseScreenFragment
        implements ContentScreenListener, ConversationGalleryAdapter.SelectionListener {

    /**
     * Interface that must be implemented and provided as an argument
     * to the {@link #setListener(GalleryListener)} method of {@link GalleryFragment}
     */
    public interface GalleryListener {
        /**
         * Called with each new selection from the adapter, and only when that list is non-null.
         */
        void onSelectionChanged(List<MediaItem> items);

        /**
         * Receives true when the edit button is tapped, before the compose screen opens.
         */
        void onEditModeChanged(boolean isInEditMode);
    }

    private final String logTag = GalleryFragment.class.getCanonicalName();

    private RecyclerView recyclerView;
    private View emptyView;
    private View permissionView;
    private Button permissionSettingsButton;

    private ConversationGalleryAdapter adapter;

    private ImageView editFloatingButton;

    /**
     * These two lists hold the split of the last selection handed to another screen. When the
     * compose screen returns without data, onActivityResult uses them to remove those items from
     * the selection.
     */
    private List<PhotoEntry> selectedPhotos;
    private List<VideoEntry> selectedVideos;
    private List<MediaItem> entries;

    private ExternalMediaObserver externalObserver;
    private InternalMediaObserver internalObserver;
    /**
     * Set by either observer when an image store changes. onResume clears it and reloads.
     */
    private boolean contentChanged;
    /**
     * When true, the next showing of the fragment rebuilds the grid with a freshly computed column
     * count.
     */
    private boolean needsLayoutRefresh = false;

    private GalleryListener listener;

    public GalleryFragment() {
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_gallery_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        permissionView = rootView.findViewById(R.id.permission_view);
        permissionSettingsButton = (Button)rootView.findViewById(R.id.permission_settings_button);
        permissionSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks again for the permission behind request code 1007; the callback ignores the
                // result.
                PermissionHelper.checkPermission(getActivity(), 1007, true, (list, z) -> {

                });
            }
        });
        int columnCount = computeColumnCount();
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);

        // The image cache is set up before the adapter is created and any items load.
        BaseImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05f);
        adapter = new ConversationGalleryAdapter(getActivity());
        // The adapter holds this fragment only weakly, so it does not keep the fragment alive.
        adapter.setListener(new WeakReference<ConversationGalleryAdapter.SelectionListener>(this));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The load is asynchronous, so the grid stays empty until the background task posts its
        // result.
        loadGalleryItems();

        ImageView galleryButton = (ImageView) rootView.findViewById(R.id.gallery_floating_btn);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the active chat screen prepare before the gallery opens. Both the reference
                // and the fragment it points to may already be gone.
                if (ConversationHolder.ActiveConversation.getChatFragmentRef() != null) {
                    ChatFragment fragment = ConversationHolder.ActiveConversation.getChatFragmentRef().get();
                    if (fragment != null) {
                        fragment.prepareForGallery();
                    }
                }
                Engine.getInstance().getServicesQ().playSound(R.raw.open_screen);
                Engine.getInstance().getServicesQ().triggerFeedback();
                Bundle vidoeComposeBundle = new Bundle();
                // Only one list goes into the bundle. A photo-only selection puts
                // "imageArrayList", and a video-only selection puts "videoArrayList". A mixed or
                // empty selection puts neither, so the next screen gets only the flag and the
                // conversation. Example: 3 photos and 0 videos send a 3-item image list, while 2
                // photos and 1 video send no list.
                entries = adapter.getSelectedItems();
                selectedPhotos = new ArrayList<>();
                selectedVideos = new ArrayList<>();

                for (MediaItem item: entries) {
                    if (item instanceof PhotoEntry) {
                        selectedPhotos.add((PhotoEntry)item);
                    } else if (item instanceof VideoEntry){
                        selectedVideos.add((VideoEntry)item);
                    }
                }

                vidoeComposeBundle.putBoolean("HAVE_SELECTED_LIST", true);
                if (selectedPhotos.size() > 0 && selectedVideos.size() == 0) {
                    // The cast holds because selectedPhotos was just created as an ArrayList.
                    vidoeComposeBundle.putParcelableArrayList("imageArrayList", (ArrayList<PhotoEntry>) selectedPhotos);
                } else if (selectedPhotos.size() == 0 && selectedVideos.size() > 0) {
                    vidoeComposeBundle.putParcelableArrayList("videoArrayList", (ArrayList<VideoEntry>) selectedVideos);
                }

                // The current conversation is read without a null check, so one must exist when
                // the button is tapped.
                vidoeComposeBundle.putString("DESTINATION_NUMBER_KEY", Engine.getInstance().getMessagingService().getCurrentConversation().getConversationJid());
                vidoeComposeBundle.putBoolean("IS_FOR_GROUP", Engine.getInstance().getMessagingService().getCurrentConversation().isGroup());
                getNavigator().openGallery(getActivity(), GalleryActionType.SELECT_IMAGE_AND_VIDEO, vidoeComposeBundle);
            }
        });

        editFloatingButton = (ImageView) rootView.findViewById(R.id.edit_floating_btn);
        editFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is used without a null check, so setListener must be called before the
                // edit button can be tapped.
                listener.onEditModeChanged(true);
                Engine.getInstance().getServicesQ().playSound(R.raw.open_screen);
                Engine.getInstance().getServicesQ().triggerFeedback();
                Bundle vidoeComposeBundle = new Bundle();
                vidoeComposeBundle.putString("DESTINATION_NUMBER_KEY", Engine.getInstance().getMessagingService().getCurrentConversation().getConversationJid());
                vidoeComposeBundle.putBoolean("IS_FOR_GROUP", Engine.getInstance().getMessagingService().getCurrentConversation().isGroup());

                // The split matches the gallery button's, except no list flag is added. The screen
                // is opened with request code callNotificationId, the same code onActivityResult
                // handles.
                entries = adapter.getSelectedItems();
                selectedPhotos = new ArrayList<PhotoEntry>();
                selectedVideos = new ArrayList<VideoEntry>();
                for (MediaItem item: entries) {
                    if (item instanceof PhotoEntry) {
                        selectedPhotos.add((PhotoEntry)item);
                    } else if (item instanceof VideoEntry){
                        selectedVideos.add((VideoEntry)item);
                    }
                }
                if (selectedPhotos.size() > 0 && selectedVideos.size() == 0) {
                    vidoeComposeBundle.putParcelableArrayList("imageArrayList", (ArrayList<PhotoEntry>) selectedPhotos);
                }else if(selectedPhotos.size() == 0 && selectedVideos.size() > 0){
                    vidoeComposeBundle.putParcelableArrayList("videoArrayList", (ArrayList<VideoEntry>) selectedVideos);
                }

                getNavigator().showFragment(getActivity(), GalleryFragment.this, AppConstants.callNotificationId, vidoeComposeBundle);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for callNotificationId is handled. With data, the returned lists replace
        // the adapter's selected photos and videos, and a missing extra leaves that type
        // unchanged. Without data, the items last sent are removed from the selection instead.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstants.callNotificationId){
                if (data != null) {
                    selectedPhotos =  data.getParcelableArrayListExtra("imageArrayList");
                    selectedVideos = data.getParcelableArrayListExtra("videoArrayList");
                    if(selectedPhotos!= null){
                        adapter.updateSelectedPhotos(selectedPhotos);
                    }
                    if(selectedVideos!= null){
                        adapter.updateSelectedVideos(selectedVideos);
                    }
                }else{
                    if(selectedPhotos!= null){
                        entries = adapter.getSelectedItems();
                        for(int i  = 0; i < selectedPhotos.size();i++){
                            // The contains check skips items that are no longer in the selection.
                            if(entries.contains(selectedPhotos.get(i))){
                                entries.remove(selectedPhotos.get(i));
                            }
                        }
                        // Clearing the list means a repeated empty result removes nothing further.
                        selectedPhotos.clear();
                    }

                    if(selectedVideos!= null){
                        entries = adapter.getSelectedItems();
                        for(int i  = 0; i < selectedVideos.size(); i++){
                            if(entries.contains(selectedVideos.get(i))){
                                entries.remove(selectedVideos.get(i));
                            }
                        }
                        selectedVideos.clear();
                    }
                    // After the removals, the counters are reset and every cell is rebound.
                    adapter.resetCounters();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void refreshContent() {
        // The same clear-then-load pair that onResume runs after a content change.
        MediaGalleryLoader.getInstance().clear();
        loadGalleryItems();
    }

    @Override
    public void clearSelectedItems() {
        adapter.clearSelection();
    }

    @Override
    public List<MediaItem> getSelectedEntries() {
        return adapter.getSelectedItems();
    }

    @Override
    public int getSelectedEntryCount() {
        return adapter.getSelectedItems().size();
    }

    @Override
    public void onResume() {
        super.onResume();

        // entries is null until a floating button has been tapped. The button is hidden only when
        // that last split found nothing selected.
        if (entries != null && entries.size() == 0) {
            editFloatingButton.setVisibility(View.GONE);
        }

        // Registration runs on the app executor, off the main thread. The null checks inside keep
        // each observer registered once across repeated resumes.
        MainApplication.Companion.getExecutor().execute(() -> registerMediaObservers());

        if (contentChanged) {
            // The flag is cleared before reloading, so a change that arrives during the load marks
            // the next resume for another reload.
            contentChanged = false;
            MediaGalleryLoader.getInstance().clear();
            loadGalleryItems();
        }
    }

    /**
     * Only the external and internal image URIs are watched, without descendants, so these
     * observers react only to changes on those URIs. Each registration has its own try, so a
     * failure on one does not stop the other, and exceptions are dropped silently.
     */
    private void registerMediaObservers() {
        try {
            if (externalObserver == null) {
                MainApplication.Companion.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver = new ExternalMediaObserver());
            }
        } catch (Exception e) {
        }

        try {
            if (internalObserver == null) {
                MainApplication.Companion.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver = new InternalMediaObserver());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both observers are unregistered and nulled, so a later registerMediaObservers call
        // creates fresh ones.
        if (externalObserver != null) {
            MainApplication.Companion.getContext().getContentResolver().unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
        if (internalObserver != null) {
            MainApplication.Companion.getContext().getContentResolver().unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
    }

    /**
     * Gives one column per 120 dp of screen width, rounded down. Example: 1080 px at density 3
     * makes 120 dp equal to 360 px, giving 3 columns. The width must be at least 120 dp for the
     * count to reach 1.
     */
    private int computeColumnCount() {
        int columnCount;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        columnCount = displayMetrics.widthPixels / MediaUtils.dpToPx(120);
        return columnCount;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While visible, the scroll state is saved, the grid is rebuilt with the new column count,
        // and the state is restored, so the position survives a rotation.
        if (isVisible()) {
            Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), computeColumnCount()));
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment drops the selection. Showing it rebuilds the layout only if
        // needsLayoutRefresh is set.
        if (hidden) {
            clearSelectedItems();
        } else {
            if (needsLayoutRefresh) {
                needsLayoutRefresh = false;
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), computeColumnCount());
                recyclerView.setLayoutManager(layoutManager);
            }
        }
    }

    /**
     * getItems runs on the AsyncTask's background thread, and showItems runs on the main thread
     * through onPostExecute.
     */
    public void loadGalleryItems() {
        final GalleryDataSource dataSource = MediaGalleryLoader.getInstance();
        new AsyncTask<List<MediaItem>, Void, List<MediaItem>>() {

            @Override
            protected List<MediaItem> doInBackground(List<MediaItem>... voids) {
                return loadItems(voids);
            }

            @Override
            protected void onPostExecute(List<MediaItem> result) {
                showItems(result);
            }

            protected List<MediaItem> loadItems(List<MediaItem>[] voids) {
                return dataSource.getItems();
            }

            protected void showItems(List<MediaItem> result) {
                // AsyncTask's default onPostExecute does nothing, so this call adds no behaviour.
                super.onPostExecute(result);

                try {
                    // For a null or empty result, the stored permission check (false, no callback)
                    // picks the view: the empty view if it returns true, otherwise the permission
                    // view. The answer is also kept in the shared AppConstants.isFirstLaunch.
                    if (result == null || result.isEmpty()) {
                        AppConstants.isFirstLaunch = PermissionHelper.checkPermission(getActivity(), 1007, false, null);
                        if (AppConstants.isFirstLaunch) {
                            recyclerView.setVisibility(View.GONE);
                            permissionView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            permissionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        permissionView.setVisibility(View.GONE);
                    }
                    FragmentActivity activity = getActivity();
                    // A null activity means the fragment is detached, so the adapter is left
                    // alone. An empty non-null list still reaches the adapter and clears any
                    // earlier grid.
                    if (result == null || activity == null) {
                        return;
                    }
                    adapter.setItems(result);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Exceptions are logged and not rethrown, so the views may be left only partly
                    // updated.
                    AppLogger.logError(logTag, "Exception = " + e.toString());
                }
            }

        }.execute();
    }

    /**
     * With no handler given, onChange runs on whatever thread delivers the notification. The
     * observer only sets a flag, and the reload waits for onResume.
     */
    private class InternalMediaObserver extends ContentObserver {

        public InternalMediaObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            contentChanged = true;
        }
    }

    /**
     * Same as InternalMediaObserver; it differs only in the URI it is registered for.
     */
    private class ExternalMediaObserver extends ContentObserver {

        public ExternalMediaObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            contentChanged = true;
        }
    }

    @Override
    public void onSelectionChanged(ArrayList<MediaItem> selectedItems) {
        int selectedCount = selectedItems.size();

        // The animation plays only when the visibility actually flips. Going from 0 to 1 selected
        // plays zoom-in, 1 to 2 plays nothing, and 2 to 0 plays zoom-out.
        boolean visible = selectedCount > 0;
        if (visible) {
            if (!editFloatingButton.isShown()) {
                editFloatingButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_plus));
            }
        } else {
            if (editFloatingButton.isShown()) {
                editFloatingButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_minus));
            }
        }
        editFloatingButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (listener != null && selectedItems != null) {
            listener.onSelectionChanged(selectedItems);
        }
    }
}
