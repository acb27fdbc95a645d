/*
 * Shows messages from the chats named in the hosting activity's intent as a four-column grid, and
 * lets the user open them or select several at once. onCreateView reads the chat ids, builds the
 * GridAdapter and starts a MediaLoadTask. Every load, whether from creation, a search change, a
 * download-complete notification or onReload, creates a new task. That task queries storage per
 * chat on a thread-pool thread, reverses and filters the list, and hands it to the adapter on the
 * main thread. Selected ids live in the adapter and are mirrored to SharedMediaActivity, whose
 * selectedItemsCount decides whether a tap opens an item or toggles it.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.interfaces.SelectionCallback;
import com.zalrebex.zangi.core.enums.MediaFilter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapters.GridAdapter;
import com.pcglobalco.bingotelapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class SharedMediaFragment extends BaseScreenFragment implements SelectionCallback {

    private GridAdapter mediaAdapter;
    /**
     * Canonical class name, passed to setEmail in the constructor and used as the log tag in
     * onDestroy.
     */
    private final String tag = SharedMediaFragment.class.getCanonicalName();
    private MediaFilter filterType;
    private String[] chatIds;
    /**
     * Request code for the gallery browser; onActivityResult acts only on results that carry this
     * value.
     */
    private final int requestCode = 123;
    /**
     * Holds only the most recently started load; each startLoading replaces it without cancelling
     * the previous task.
     */
    private MediaLoadTask loadTask;
    private ProgressBar progressBar;
    private LinearLayout noMediaLayout;

    public SharedMediaFragment() {
        super();
        setEmail(tag);
        setCurrentScreen(ScreenId.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Adds the id to the adapter's live selected-id list without redrawing the cell or telling the
     * activity; toggleSelection does both after calling this.
     */
    public void selectMessage(ZangiMessage message) {
        mediaAdapter.getSelectedIds().add(message.getMsgId());
    }

    public void deselectMessage(ZangiMessage message) {
        mediaAdapter.getSelectedIds().remove(message.getMsgId());
    }

    /**
     * A long press toggles selection even when nothing is selected yet, which is how selection
     * mode begins.
     */
    public void onItemLongClick(int position) {
        ZangiMessage message = mediaAdapter.getItem(position);
        toggleSelection(position, message);
    }

    public void onItemClick(int position) {
        ZangiMessage message = mediaAdapter.getItem(position);

        // While the activity reports zero selected items a tap opens the message; once at least
        // one is selected, taps toggle selection instead.
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
            switch (message.getMsgType()) {
                case IMAGE:
                case VIDEO:
                    String receiverNumber = message.getChat();
                    String msgId = message.getMsgId();
                    // Images and videos open in the gallery browser positioned on this message in
                    // reverse order; its result returns to onActivityResult under requestCode.
                    Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                    intent.putExtra("message_jid", receiverNumber);
                    intent.putExtra("message_id", msgId);
                    intent.putExtra("reverse_order", true);
                    startActivityForResult(intent, requestCode);
                    break;
                case FILE:
                case VOICE:
                    // Incoming files and voice notes open the file-info screen, outgoing ones go
                    // straight to a chooser for the file's type; other message types do nothing on
                    // tap.
                    if(message.isIncoming()) {
                        MediaFileUtils.openFileInfo(message.getFilePath(), message.getZangiFileInfo(), getActivity());
                    }else {
                        MediaFileUtils.openFileWithChooser(message.getFilePath(), message.getZangiFileInfo().getFileType(), getActivity());
                    }
                    break;
            }
        } else {
            toggleSelection(position, message);
        }
    }

    /**
     * Flips the message's membership in the selected ids, redraws that cell, then pushes the whole
     * list to SharedMediaActivity. Example: with ids [a], tapping b gives [a, b], and tapping a
     * again gives [b].
     */
    private void toggleSelection(int position, ZangiMessage message) {
        if (mediaAdapter.getSelectedIds().contains(message.getMsgId())) {
            deselectMessage(message);
        } else {
            selectMessage(message);
        }
        mediaAdapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setMediaList(mediaAdapter.getSelectedIds());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every cell on resume so the grid reflects any change to message state made while
        // the fragment was paused.
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The browser returns the ids it removed under "result", and these are dropped from the
        // grid. When it flags IS_LAST_MESSAGE, the empty layout is shown directly, without a
        // reload.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode && data != null) {
                ArrayList<String> list = data.getStringArrayListExtra("result");
                mediaAdapter.removeMessages(list);
                boolean isLastMessage = data.getBooleanExtra("IS_LAST_MESSAGE", false);
                if (isLastMessage) {
                    progressBar.setVisibility(View.GONE);
                    noMediaLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shared_media_fragment, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.items_tumbnails_recycle);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSharedMedia);
        // Nested scrolling is enabled only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            mRecyclerView.setNestedScrollingEnabled(true);
        }
        noMediaLayout = (LinearLayout) rootView.findViewById(R.id.no_media_layout);

        // Chat ids come from the hosting activity's intent and are reused by every later load,
        // including search and reload.
        chatIds = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
        // The filter is fixed to MEDIA, so updateOptionsMenu turns the options menu and its search
        // box off.
        filterType = MediaFilter.MEDIA;
        updateOptionsMenu(filterType);

        // The listener forwards adapter clicks to this fragment's position-based handlers.
        mediaAdapter = new GridAdapter(MainApplication.Companion.getMainContext(), new ConversationItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                SharedMediaFragment.this.onItemClick(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                SharedMediaFragment.this.onItemLongClick(position);
            }
        });
        // The adapter gets only a weak reference to the activity.
        mediaAdapter.activity = new WeakReference<>(getActivity());
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRecyclerView.setAdapter(mediaAdapter);
        startLoading(filterType, chatIds, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each completed file download triggers onReload, which reloads the grid and clears the
        // selection; onDestroy removes this observer.
        Notifications.instance.addObserver(this, Notifications.NotificationId.FILE_DOWNLOAD_COMPLETE, o -> onFileDownloadComplete(o));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns Unit because the observer callback is a Kotlin function type.
     */
    private Unit onFileDownloadComplete(Object o) {
        onReload();
        return Unit.INSTANCE;
    }

    @Override
    public void onDestroy() {
        // Observers are removed before the task is cancelled. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no adapter update runs after destruction.
        Notifications.instance.removeObserverFromAll(this);
        super.onDestroy();
        // Exceptions from cancelling are caught and printed so the rest of onDestroy still runs.
        try {
            loadTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AppLogger.logDebug(tag, "onDestroy");
    }

    /**
     * Runs only when setHasOptionsMenu(true) is in effect, which here means a FILE filter. It
     * strips the search field's horizontal margins and padding, recolours its text and hint, and
     * wires each query change to a new load.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchLayout = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);

        if (searchLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            autoCompleteTextView.setLayoutParams(layoutParams);
        }

        autoCompleteTextView.setPadding(0, autoCompleteTextView.getPaddingTop(), 0, autoCompleteTextView.getPaddingBottom());
        autoCompleteTextView.setTextColor(getResources().getColor(R.color.color_white));
        autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        autoCompleteTextView.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new load filtered by the typed text; returning false
                // leaves the default handling to the SearchView.
                startLoading(filterType, chatIds, newText);
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Enables the options menu only for FILE; null and every other filter disable it.
     */
    private void updateOptionsMenu(MediaFilter filterType) {
        if (filterType != null) {
            switch (filterType) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }
        } else {
            setHasOptionsMenu(false);
        }
    }

    /**
     * Tasks run on the shared thread pool, so several loads can overlap; whichever finishes last
     * decides the adapter's data.
     */
    private void startLoading(MediaFilter mediaFilter, String[] chatId, String query) {
        loadTask = new MediaLoadTask(mediaFilter, chatId, query);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public class MediaLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilter filterType;
        private final String[] chatIds;
        private final String query;

        MediaLoadTask(MediaFilter filterType, String[] chatIds, String query) {
            this.filterType = filterType;
            this.chatIds = chatIds;
            this.query = query;
        }

        // keeps messages whose type ordinal is not 4 and whose status is not negative
        private List<ZangiMessage> filterMessages(List<ZangiMessage> list) {
            // Iterates over an array copy, so the loop reads a snapshot of the incoming list.
            ZangiMessage arr[] = new ZangiMessage[list.size()];
            list.toArray(arr);
            List<ZangiMessage> list1 = new ArrayList<>();
            for (ZangiMessage message : arr) {
                if (message.getMsgType().ordinal() != 4 && message.getMsgStatus() >= 0) {
                    list1.add(message);
                }
            }
            return list1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> media = new ArrayList<>();
            // Queries storage once per chat with the current query and filter, and concatenates
            // the results in chat order.
            for (String chatId : chatIds) {
                // result is not used
                chatId.toLowerCase().startsWith("gid");
                media.addAll(Engine.getInstance().getStorageService().getMessagesByStatus(chatId, query, filterType));
            }
            // Calls getZangiFileInfo on each message on the background thread, discarding the
            // result, before the list reaches the UI.
            for (ZangiMessage m : media) {
                m.getZangiFileInfo();
            }
            // Checked only after all queries finish. A cancelled task returns null and is routed
            // to onCancelled, not onPostExecute.
            if (isCancelled()) {
                return null;
            }
            Log.i("ABCDER", "set Data " + media.size());
            // Reversing the concatenated list inverts it: chats A [a1, a2] and B [b1] give [b1,
            // a2, a1].
            Collections.reverse(media);

            // Returns the filtered list; onPostExecute sets it on the adapter on the main thread.
            return filterMessages(media);
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> zangiMessages) {
            // Replaces the adapter contents and redraws them, then updates the progress and empty
            // views.
            if (mediaAdapter != null) {
                mediaAdapter.setMessages(zangiMessages);
                mediaAdapter.notifyDataSetChanged();
            }
            showResults(zangiMessages);
        }

        /**
         * Hides both the progress bar and the empty layout, then shows the empty layout again only
         * if the adapter holds zero items.
         */
        protected void showResults(List<ZangiMessage> zangiMessages) {
            super.onPostExecute(zangiMessages);
            if (isCancelled()) {
                return;
            }
            noMediaLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (mediaAdapter.getItemCount() > 0) {
                mediaAdapter.notifyDataSetChanged();
            } else {
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSelectionCleared() {
        // The old list is kept before an empty one is swapped in, so each previously selected cell
        // can be redrawn unselected; indexOfMessage maps each id back to its position.
        List<String> ids = mediaAdapter.getSelectedIds();
        mediaAdapter.setSelectedIds(new ArrayList<>());
        for (int i = 0; i < ids.size(); i++) {
            int index = mediaAdapter.indexOfMessage(ids.get(i));
            mediaAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onReload() {
        // A reload always drops any search text and starts with an empty selection.
        startLoading(filterType, chatIds, null);
        mediaAdapter.setSelectedIds(new ArrayList<>());
    }

}
