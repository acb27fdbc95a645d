/*
 * Lists LINK-filtered messages from the chats named in the hosting activity's intent as a vertical
 * list. A tap opens a link or toggles multi-selection. onCreateView builds the LinkAdapter and
 * starts a LinkLoadTask, which queries storage per chat on a thread-pool thread, reverses the
 * combined list and hands it to the adapter on the main thread. Selected ids live in the adapter
 * and are mirrored to SharedMediaActivity through setLinkList; that activity's selectedItemsCount
 * decides how a tap behaves. Search changes and onReload each start a fresh load.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.interfaces.SelectionCallback;
import com.zalrebex.zangi.core.enums.MediaFilter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapters.LinkAdapter;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedMediaLinkFragment extends BaseScreenFragment implements SelectionCallback {

    private LinkAdapter linkAdapter;
    private final String tag = SharedMediaLinkFragment.class.getCanonicalName();
    /**
     * The filter is fixed to LINK, which also keeps the options menu off in updateOptionsMenu.
     */
    private MediaFilter filterType = MediaFilter.LINK;
    private String[] chatIds;
    private LinkLoadTask loadTask;
    private LinearLayout noLinkLayout;

    /**
     * Answers a dialog cancel by requesting contacts permission through the base fragment.
     */
    private DialogInterface.OnCancelListener cancelListener = dialog -> onCancelRequested(dialog);

    private void onCancelRequested(DialogInterface dialog) {
        requestContactsPermission();
    }

    public SharedMediaLinkFragment() {
        super();
        setEmail(tag);
        setCurrentScreen(ScreenId.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shared_media_link_fragment, container, false);

        // Vertical layout in normal order; newest-first ordering comes from the reversal in the
        // load task.
        RecyclerView.LayoutManager mMediaLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL ,false);

        linkAdapter = new LinkAdapter(getActivity(), new ConversationItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                SharedMediaLinkFragment.this.onItemClick(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                SharedMediaLinkFragment.this.onItemLongClick(position);
            }
        });

        noLinkLayout = (LinearLayout) rootView.findViewById(R.id.no_link_layout);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mMediaLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setAdapter(linkAdapter);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it skips
        // relayout of itself when items change.
        mRecyclerView.setHasFixedSize(true);

        // Chat ids come from the hosting activity's intent and are reused by search and reload.
        chatIds = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);

        updateOptionsMenu(filterType);
        startLoading(filterType, chatIds, null);

        return rootView;
    }

    public void onItemLongClick(int position) {
        ZangiMessage message = linkAdapter.getItem(position);
        toggleSelection(position, message);
    }


    /**
     * With no selection active, a tap opens the message's first link with ACTION_VIEW. Each listed
     * message must therefore carry at least one MessageLink, since get(0) is read without a check.
     */
    public void onItemClick(int position) {
        ZangiMessage message = linkAdapter.getItem(position);

        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(((MessageLink) message.getMessageLinks().get(0)).getUri()));
            getActivity().startActivity(i);

        } else {
            toggleSelection(position, message);
        }
    }

    /**
     * Flips the id's membership, redraws the cell, and hands the whole selected list to the
     * activity's setLinkList. Example: [x] plus a tap on y gives [x, y].
     */
    private void toggleSelection(int position, ZangiMessage message) {
        if (linkAdapter.getSelectedIds().contains(message.getMsgId())) {
            deselectMessage(message);
        } else {
            selectMessage(message);
        }

        linkAdapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setLinkList(linkAdapter.getSelectedIds());
    }

    /**
     * Edits the adapter's live list only; redraw and activity sync happen in toggleSelection.
     */
    public void selectMessage(ZangiMessage message) {
        linkAdapter.getSelectedIds().add(message.getMsgId());
    }

    public void deselectMessage(ZangiMessage message) {
        linkAdapter.getSelectedIds().remove(message.getMsgId());
    }

    /**
     * Runs only when the options menu is enabled. It uses the same search-box styling as the grid
     * fragment, and each query change reloads links with the typed text.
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
                startLoading(filterType, chatIds, newText);
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // No notification observers are registered here, so teardown only cancels the latest load
        // task and logs.
        super.onDestroy();
        try {
            loadTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AppLogger.logDebug(tag, "onDestroy");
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
     * Loads run on the shared thread pool and can overlap; the last to finish sets the list.
     */
    private void startLoading(MediaFilter mediaFilter, String[] chatJid, String query) {
        loadTask = new LinkLoadTask(mediaFilter, chatJid, query);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public class LinkLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilter filterType;
        private final String[] chatIds;
        private final String query;

        LinkLoadTask(MediaFilter filterType, String[] chatIds, String query) {
            this.filterType = filterType;
            this.chatIds = chatIds;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> media = new ArrayList<>();

            if (isCancelled()) {
                return null;
            }
            for (String chatId : chatIds) {
                // result is not used
                chatId.toLowerCase().startsWith("gid");
                media.addAll(Engine.getInstance().getStorageService().getMessagesByStatus(chatId, query, filterType));
            }
            // Reversal inverts chat-order concatenation: chats A [a1, a2] and B [b1] give [b1, a2,
            // a1].
            Collections.reverse(media);
            return media;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> zangiMessages) {
            showResults(zangiMessages);
        }

        /**
         * Sets the adapter data only if the task was not cancelled, then shows the empty layout
         * when the adapter holds zero items and hides it otherwise.
         */
        protected void showResults(List<ZangiMessage> zangiMessages) {
            super.onPostExecute(zangiMessages);
            if (isCancelled()) {
                return;
            }
            linkAdapter.setMessages(zangiMessages);
            linkAdapter.notifyDataSetChanged();


            if (linkAdapter.getItemCount() > 0) {
                noLinkLayout.setVisibility(View.GONE);
                linkAdapter.notifyDataSetChanged();
            } else {
                noLinkLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSelectionCleared() {
        // The old list is kept before clearing, so each formerly selected row can be found with
        // indexOfMessage and redrawn unselected.
        List<String> ids = linkAdapter.getSelectedIds();
        linkAdapter.setSelectedIds(new ArrayList<>());
        for (int i = 0; i < ids.size(); i++) {
            int index = linkAdapter.indexOfMessage(ids.get(i));
            linkAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onReload() {
        // A reload drops any search text and starts with an empty selection.
        startLoading(filterType, chatIds, null);
        linkAdapter.setSelectedIds(new ArrayList<>());
    }
}
