/*
 * Shows the chat tab: a RecyclerView list of conversations, contacts and found messages, with
 * toolbar search, long-press multi-selection and delete and pin dialogs. Full lists come from
 * MessageUtils.searchChats, run inline by reloadItems or on the thread pool by MessagesLoadTask,
 * and go to the adapter through updateItems on the main thread. Change events from Notifications
 * observers and a BroadcastReceiver end in updateConversation, which patches one adapter row
 * directly, or runs ConversationSearchTask while a search query is active. The static
 * currentSearchQuery is shared by the fragment and its tasks, and selectedJids drives the
 * selection bar and its buttons. onCreateView must create the receiver before registering it, and
 * onDestroyView removes both the receiver and the observers.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ConversationListAdapter;
import com.zalrebex.zangi.interfaces.ActivityCallback;
import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.interfaces.ConversationSelectionListener;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.ConversationService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.conversations.ChatTabHeaderItem;
import com.zalrebex.zangi.utils.ImageMemoryCache;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.AvatarLoader;
import com.zalrebex.zangi.utils.MessageFileHelper;
import com.zalrebex.zangi.utils.MessageUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

/**
 * The adapter calls back through ConversationSelectionListener for selection state and through
 * ItemSelectionListener when a row is long-pressed, and the ExtendedBar built here reports its
 * button presses to buttonsClick.
 */
public class SmsFragment extends BaseScreenFragment implements ConversationListAdapter.ItemSelectionListener, ConversationSelectionListener, ExtendedBar.ButtonsClickListener {
    private static final String LOG_TAG = SmsFragment.class.getCanonicalName();
    /**
     * Static, so every instance and the static task classes read the same value; null or empty
     * means no search is active, and updateConversation and the tasks branch on that.
     */
    static String currentSearchQuery = "";
    ConversationItemListener itemListener;
    List<Object> listItems;
    BroadcastReceiver recentUpdateReceiver;
    private RecyclerView recyclerView;
    private ConversationListAdapter adapter;
    /**
     * Last text taken from the SearchView; onQueryTextChange compares against it so an unchanged
     * value does not start another background search.
     */
    private String searchText = "";
    private AsyncTask currentTask;
    private MenuItem deleteHistoryMenu;
    /**
     * Kept apart from the MenuItem so a menu inflated later starts with the same enabled state.
     */
    private boolean menuEnabled = false;
    private TextView noMessagesTitle;
    private TextView noMessageText;
    private LinearLayout noMessagesLayout;
    private RelativeLayout rootLayout;
    private MenuItem searchMenuItem;
    /**
     * Running sum of vertical scroll deltas in pixels; updateConversation compares it with one row
     * height to decide whether to jump back to the top.
     */
    private float scrollOffset = 0;
    private ActivityCallback activityCallback;
    /**
     * Jids in the order they were selected; an empty list means selection mode is off, as
     * isSelectionActive checks.
     */
    private List<String> selectedJids = new ArrayList<>();
    /**
     * Rebuilt on every toggleSelection call, keyed by MessageButton id with drawable ids as
     * values; onItemSelected adds to it, so toggleSelection has to run first.
     */
    private LinkedHashMap buttonsMap;
    private ExtendedBar extendedBar;
    private ExtendedBarCallback barListener;
    /**
     * Set by onItemClick so that the next onPrepareOptionsMenu only calls super and skips setting
     * up the search view again.
     */
    private Boolean skipNextPrepare = false;

    /**
     * Only compared with FORWARD_SCREEN when calling searchChats; nothing in this class assigns
     * another value.
     */
    private ScreenType screenType = ScreenType.SMS_TAB;

    private Object pendingItem = null;

    private long lastEventTime = 0;


    public SmsFragment() {
        super();
        setEmail(LOG_TAG);
        setCurrentScreen(ScreenId.TAB_SMS_T);
    }

    /**
     * A null listener is allowed; onItemSelected then builds the bar without handing it on.
     */
    public void setBarListener(ExtendedBarCallback listner) {
        this.barListener = listner;
    }

    /**
     * The flag is stored even when the item is null, so onCreateOptionsMenu and
     * onPrepareOptionsMenu can apply it once the menu exists.
     */
    private void setMenuItemEnabled(MenuItem menuItem, boolean enable) {
        menuEnabled = enable;
        if (menuItem != null) {
            menuItem.setEnabled(enable);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // No tab items are added while ConversationHolder reports an open conversation.
        if (ConversationHolder.ActiveConversation.isConversationOpen()) {
            return;
        }
        if (menu == null || getActivity() == null) {
            return;
        }
        // Clearing first keeps items inflated earlier into this menu from appearing twice.
        menu.clear();
        menuInflater.inflate(R.menu.tab_sms_menu, menu);
        // setEnabled returns the same MenuItem, so the field holds the delete item itself.
        deleteHistoryMenu = menu.findItem(R.id.delete_history_list).setEnabled(menuEnabled);

        searchMenuItem = menu.findItem(R.id.searchSms);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // One-shot skip: the flag resets here so the following prepare runs in full.
        if (skipNextPrepare) {
            skipNextPrepare = false;
            super.onPrepareOptionsMenu(menu);
            return;
        }
        super.onPrepareOptionsMenu(menu);
        if (menu == null || getActivity() == null) {
            return;
        }
        // Covers the case where onCreateOptionsMenu returned early and never inflated the tab
        // menu, so both fields are still unset.
        if (deleteHistoryMenu == null) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.tab_sms_menu, menu);

            deleteHistoryMenu = menu.findItem(R.id.delete_history_list).setEnabled(menuEnabled);
            searchMenuItem = menu.findItem(R.id.searchSms);
        }
        deleteHistoryMenu.setVisible(true);
        searchMenuItem.setVisible(true);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Without this the SearchView keeps its default maximum width instead of filling the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's margins are zeroed and the same params object is given to the text
        // field, so both lose their side margins.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            autoComplete.setLayoutParams(lp);
        }

        autoComplete.setPadding(0, autoComplete.getPaddingTop(), 0, autoComplete.getPaddingBottom());

        autoComplete.setTextColor(getResources().getColor(R.color.color_white));
        autoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        autoComplete.setHint(R.string.search);


        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An unchanged value only resets the soft input mode; a new value is stored and
                // starts a background search through searchItems.
                if (searchText.equals(newText)) {
                    setInputModeResize();
                } else {
                    searchText = newText;
                    searchItems(searchText);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        // Searchable info can be looked up only when both the system service and the activity's
        // component name are present.
        if (searchManager != null && getActivity().getComponentName() != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The floating button is hidden while the search field has focus; losing focus while search is
     * still expanded switches the input mode after a delay, and every other case sets it at once.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().hideShowFABButton(!hasFocus);
        }
        if (!hasFocus && isSearchExpanded()) {
            postInputModePan();
        } else {
            setInputModeResize();
        }
    }

    /**
     * Sets SOFT_INPUT_ADJUST_NOTHING, so the window layout is not changed when the keyboard opens.
     */
    private void setInputModeResize() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void postInputModePan() {
        if (getActivity() != null) {
            // Runs setInputModePan one second later on the main handler; the target checks
            // getActivity again because the fragment may have been detached in the meantime.
            MainApplication.Companion.getMainHandler().postDelayed(this::setInputModePan, 1000);
        }
    }

    /**
     * Sets SOFT_INPUT_ADJUST_RESIZE on the window.
     */
    private void setInputModePan() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both ids are handled here and the call still goes on to super, whose result is returned.
        int i = item.getItemId();
        if (i == R.id.delete_history_list) {
            showDeleteAllDialog();
        } else if (i == R.id.settings_button) {
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isMaintenance = AppConstants.isMaintenance;

        // Needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_sms, container, false);
        noMessagesLayout = (LinearLayout) view.findViewById(R.id.no_messages_layout);
        noMessagesTitle = (TextView) view.findViewById(R.id.no_messages_title_text);
        noMessageText = (TextView) view.findViewById(R.id.no_message_text);
        rootLayout = (RelativeLayout) view.findViewById(R.id.screenTabSmsRootLayout);
        // Tapping empty space in the root layout hides the keyboard opened by the search field.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMenuItem != null) {
                    hideKeyboard(searchMenuItem.getActionView());
                }
            }
        });

        listItems = new ArrayList<>();
        // The listener is created once per fragment instance and reused when the view is created
        // again.
        if (itemListener == null) {
            itemListener = new ConversationItemListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    // Clicks within 1000 ms of AppConstants.lastLaunchTime are dropped; for a
                    // launch at 5000 ms elapsed, a click at 5600 is ignored and one at 6100
                    // proceeds. The timestamp is static, so it is shared with every other place
                    // that sets it.
                    if (SystemClock.elapsedRealtime() - AppConstants.lastLaunchTime < 1000L) {
                        return;
                    }
                    AppConstants.lastLaunchTime = SystemClock.elapsedRealtime();

                    // TimingLogger writes its splits only when the tag is loggable at VERBOSE, so
                    // these calls have no visible effect otherwise.
                    TimingLogger timings = new TimingLogger("asd", "pf -> OnClickListener");
                    timings.addSplit("A");
                    if (searchMenuItem != null) {
                        hideKeyboard(searchMenuItem.getActionView());
                    }
                    timings.addSplit("B");
                    // The row's shown name is passed on and later stored as the conversation name;
                    // it stays empty when the row has no display_name view.
                    final TextView nameView = (TextView) view.findViewById(R.id.display_name);
                    CharSequence display_name = "";
                    if (nameView != null) {
                        display_name = nameView.getText();
                    }
                    SmsFragment.this.onItemClick(pos, display_name);
                    timings.addSplit("C");
                    // Search is collapsed after the item opens so the list returns to its
                    // unfiltered state.
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                    timings.dumpToLog();
                }

                @Override
                public void onItemLongClick(View view, int pos) {
                    showDeleteDialog(pos);
                }
            };
        }
        // The fragment serves as both selection state and item-selection listener, so the adapter
        // asks selectedJids when drawing selected rows.
        adapter = new ConversationListAdapter(this, itemListener);
        adapter.setSelectionState(this);
        adapter.itemSelectionListener = this;
        // activityCallback stays null when the host activity does not implement ActivityCallback.
        if (getActivity() instanceof ActivityCallback) {
            activityCallback = (ActivityCallback) getActivity();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.tab_sms_recycler_view);
        // Positive dy means the list moved down, so the sum approximates how far the list is from
        // its top.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // First fill runs on the calling thread with an empty query, before the receiver and
        // observers are added.
        reloadItems();
        // The receiver must exist before registerNotifications passes it to registerReceiver.
        createRecentReceiver();
        registerNotifications();
        // The registered callback is an empty static method.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(SmsFragment::onBackStackChanged);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registrations made in onCreateView.
        cancelCurrentTask();
        unregisterAll();
    }

    private void createRecentReceiver() {
        // Handles the image-cache and contact-list broadcasts by recomputing conversation names on
        // the executor, then redrawing on the main thread.
        recentUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.logInfo(LOG_TAG, "contct change recent update");
                if (adapter != null) {
                    // The item list is read on the main thread; the background loop then sets
                    // names on the same Conversation objects in it.
                    final List<Object> list = adapter.getItems();
                    MainApplication.Companion.getExecutor().submit(() -> {
                        updateConversationNames(list);
                    });
                }
            }

            private void updateConversationNames(List list) {
                // Only Conversation items are renamed. Other item types in the list are skipped.
                for (Object item : list) {
                    if (!(item instanceof Conversation)) continue;
                    Conversation conv = (Conversation) item;
                    conv.setConversationName(MessageFileHelper.getConversationDisplayName(getContext(), conv));
                }
                // Redraw is posted back to the main handler because adapter notifications have to
                // run on the main thread.
                MainApplication.Companion.getMainHandler().post(this::refreshAdapter);
            }

            private void refreshAdapter() {
                adapter.refreshAll();
            }
        };
    }


    private void handleReceived(String contactNumber) {
        updateConversation(contactNumber, false);
        AppLogger.logInfo(LOG_TAG, "!!!!!Receive " + contactNumber);
    }

    /**
     * Every observer is keyed by this fragment, which lets removeObserverFromAll(this) in
     * unregisterAll drop them together.
     */
    private void registerNotifications() {
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.UPDATE_ALL_CONVERSATIONS, this::onUpdateAll);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.GROUP_CHANGED, this::onGroupChanged);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.CONVERSATION_DELETED, this::onConversationDeleted);
        // Badge changes and conversation changes share one handler. Both deliver an Intent that
        // carries the c_jid extra, or none for a badge refresh of no conversation.
        Notifications.INSTANCE.addObservers(this, this::onConversationChanged, Notifications.NotificationId.CONVERSATION_BADGES_CHANGED, Notifications.NotificationId.CONVERSATION_CHANGED);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.GROUP_AVATAR_CHANGED, this::onGroupAvatarChanged);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.MUTE_CHANGED, this::onMuteChanged);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.PROFILE_CHANGED, this::onProfileChanged);
        Notifications.INSTANCE.addObserver(this, Notifications.NotificationId.GROUP_KICK, this::onGroupKick);
        IntentFilter intentFilter = new IntentFilter();
        // Both app-specific actions go to the same receiver, which handles them the same way.
        intentFilter.addAction("com.pcglobalco.bingotelapp.updateImageCache");
        intentFilter.addAction("com.pcglobalco.bingotelapp.updateContactList");
        getActivity().registerReceiver(recentUpdateReceiver, intentFilter);

    }

    /**
     * Starts a background reload of every conversation and hides the empty-state layout
     * immediately, before the load finishes.
     */
    private Unit onUpdateAll(Object value) {
        loadAllConversations(true);
        noMessagesLayout.setVisibility(View.GONE);
        return Unit.INSTANCE;
    }

    /**
     * The value is a Conversation; only its jid is used to refresh that row.
     */
    private Unit onGroupChanged(Object value) {
        final Conversation conv = (Conversation) value;
        String senderJid = conv.getConversationJid();
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", senderJid);
        updateConversation(senderJid, false);
        return Unit.INSTANCE;
    }

    /**
     * The value is the deleted conversation's jid; after removing the row the empty state is
     * checked again.
     */
    private Unit onConversationDeleted(Object value) {
        final String convJid = (String) value;
        adapter.removeConversation(convJid);
        updateEmptyState();
        return Unit.INSTANCE;
    }

    /**
     * A null value comes from a badge refresh that names no conversation.
     */
    private Unit onConversationChanged(Object value) {
        final Intent intent = (Intent) value;
        if (intent == null) {
            // BadgeManager.refresh names no conversation: the rows stay as they are.
            return Unit.INSTANCE;
        }
        // The typing state is cleared and listeners notified before the row update.
        TypingManager.INSTANCE.setTypingObject(null);
        TypingManager.INSTANCE.notifyForTyping();

        String jid = intent.getStringExtra("com.pcglobalco.bingotelapp.c_jid");
        // Defaults to false when the sender leaves the extra out; the flag goes on to
        // adapter.updateConversation through updateConversation.
        boolean updatePosition = intent.getBooleanExtra("com.pcglobalco.bingotelapp.c_update_position", false);
        updateConversation(jid, updatePosition);
        return Unit.INSTANCE;
    }

    /**
     * Both the room id and the jid are evicted from ImageMemoryCache and the avatar cache is
     * cleared before the row is redrawn; String.valueOf turns a missing room id into the text
     * "null".
     */
    private Unit onGroupAvatarChanged(Object value) {
        final Intent intent = (Intent) value;
        String jid = intent.getStringExtra("com.pcglobalco.bingotelapp.c_jid");
        String roomId = intent.getStringExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID");
        ImageMemoryCache.INSTANCE.evict(String.valueOf(roomId));
        ImageMemoryCache.INSTANCE.evict(intent.getStringExtra("com.pcglobalco.bingotelapp.c_jid"));
        AvatarLoader.clearCache(jid);
        updateConversation(jid, false);
        return Unit.INSTANCE;
    }

    private Unit onMuteChanged(Object value) {
        final Intent intent = (Intent) value;
        // A missing extra gives id 0 to getConversationById.
        long convId = intent.getLongExtra("com.pcglobalco.bingotelapp.MUTE_CHANGED_CONVID", 0);
        Conversation conv = getContactManager().getConversationById(convId);
        if (conv == null) {
            Object first = adapter.getItem(0);
            if (first instanceof Conversation) {
                conv = (Conversation) first;
            }
        }
        if (conv != null) {
            String jid = conv.getConversationJid();
            intent.putExtra("com.pcglobalco.bingotelapp.c_jid", jid);
            updateConversation(jid, false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Reads the user number whose profile changed and hands the name reset to the main thread.
     */
    private Unit onProfileChanged(Object value) {
        final String userJid = ((Intent) value).getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER");
        AppLogger.logInfo(LOG_TAG, "PROFILE_CHANGED -> " + userJid);

        // The scan runs on the main thread. A null name makes the adapter resolve the display
        // name again. Only the first matching row is cleared.
        MainApplication.Companion.getMainHandler().post(() -> {
            clearConversationName(userJid);
        });
        return Unit.INSTANCE;
    }

    /**
     * Scans by index so the matching row's position can go to notifyItemChanged; a null adapter or
     * no match does nothing.
     */
    private void clearConversationName(String jid) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                Object item = adapter.getItems().get(i);
                if (!(item instanceof Conversation)) continue;
                Conversation conversation = (Conversation) item;
                if (conversation.getConversationJid().equals(jid)) {
                    conversation.setConversationName(null);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    private Unit onGroupKick(Object value) {
        final Conversation conv = (Conversation) value;
        String jid = conv.getConversationJid();
        updateConversation(jid, false);
        return Unit.INSTANCE;
    }


    /**
     * Null or empty jids are ignored. Without a search the adapter row is patched and the list
     * jumps to the top only when scrollOffset is below one searched-row height: with a 72 px row,
     * an offset of 40 scrolls to 0 and 300 stays put. During a search the single conversation is
     * fetched again through ConversationSearchTask.
     */
    private void updateConversation(String contactNumber, Boolean updatePos) {
        if (contactNumber == null || contactNumber.isEmpty()) {
            return;
        } else if (currentSearchQuery == null || currentSearchQuery.equals("")) {
            adapter.updateConversation(contactNumber, updatePos);
            updateEmptyState();
            if (scrollOffset < getActivity().getResources().getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                recyclerView.scrollToPosition(0);
            }
        } else {
            loadConversation(contactNumber, false);
        }
    }

    /**
     * Driven by the adapter's item count, so a list holding only a header row still counts as
     * non-empty here.
     */
    void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            noMessagesLayout.setVisibility(View.VISIBLE);
        } else {
            noMessagesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the broadcast receiver and every Notifications observer registered for this
     * fragment.
     */
    private void unregisterAll() {
        getActivity().unregisterReceiver(recentUpdateReceiver);
        Notifications.INSTANCE.removeObserverFromAll(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // During an active call the mute service is not started and no timer is scheduled.
        if (CallSession.hasActiveSession()) {
            return;
        }
        getMuteService().start();
        scheduleLiveDurationTimer();
    }

    /**
     * A new one-shot Timer fires once after one second on the Timer's own thread, checks
     * live-duration times and calls enableViewReuse on the adapter; each resume creates another
     * Timer.
     */
    private void scheduleLiveDurationTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LiveDuration.checkLiveDurationTimes();
                adapter.enableViewReuse();
            }
        };
        new Timer().schedule(timerTask, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the mute service on every pause, including pauses after a resume that skipped
        // starting it.
        getMuteService().stop();
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifySelectionState() {
        if (adapter != null) {
            adapter.notifySelectionChanged();
        }
    }

    /**
     * Returns the adapter's own list, so callers see its current contents rather than a snapshot
     * taken by this method.
     */
    public List<Object> getListItems() {
        return adapter.getItems();
    }

    /**
     * The selected conversations are handed to showMuteOptionsForList.
     */
    public void deleteConversations(List<Conversation> deleteConversationsList) {
        showMuteOptionsForList(deleteConversationsList);
    }

    /**
     * Handles items from the popup menu opened by the bar's menu button; both ids can be checked
     * on the same call.
     */
    public void onMenuItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }
        if (item.getItemId() == R.id.delete_history_list_more) {
            showDeleteAllDialog();
        }
    }

    public enum ScreenType {
        SMS_TAB,
        FORWARD_SCREEN,
        SCREEN_CHAT
    }

    /**
     * Receives the newly built ExtendedBar each time a row is long-pressed.
     */
    public interface ExtendedBarCallback {
        void onItemLongClicked(ExtendedBar bar);
    }

    /**
     * Saves muteState as the flag of each conversation, then sorts and redraws the whole list.
     * buttonsClick passes true for id 3 and false for id 4.
     */
    public void applyMuteState(List<Conversation> mutedConversationsList, boolean muteState) {
        for (int i = 0; i < mutedConversationsList.size(); i++) {
            getContactManager().saveConversationFlag(mutedConversationsList.get(i), muteState);
        }
        adapter.sortItems();
        notifyDataChanged();
    }

    /**
     * Only CHAT_CONTACTS items open a dialog; other item types fall through the switch and nothing
     * is shown.
     */
    public void showDeleteDialog(final int position) {
        MediaItem item = (MediaItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS: {
                final Conversation conversation = (Conversation) item;
                String dName = "";
                // Title order: the group's name, or "Group" when no group object exists; for
                // personal chats the contact's name, then the contact's number, then the
                // conversation's own display number.
                if (conversation.isGroup()) {
                    ZangiGroup zangiGroup = conversation.getZangiGroup();
                    if (zangiGroup != null) {
                        dName = zangiGroup.getFiledName();
                    } else {
                        dName = "Group";
                    }
                } else {
                    // The number is normalized with the device zip code before the contact lookup,
                    // so differently formatted numbers can match one contact.
                    ZangiContact contact = getImportService().findContactByNumber(PhoneUtils.normalizePhoneNumber(conversation.getDisplayNumber(), PhoneUtils.getZipCode(), false));
                    if (contact != null) {
                        if (contact.getName() != null) {
                            dName = contact.getName();
                        } else {
                            dName = contact.getDisplayNumber();
                        }
                    } else {
                        dName = conversation.getDisplayNumber();
                    }
                }
                AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
                builder.setTitle(dName);
                builder.setMessage(R.string.delete_conversation);
                builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the conversation, refreshes badges and collapses any open
                        // search.
                        getContactManager().deleteConversation(conversation);
                        BadgeManager.INSTANCE.refresh();
                        if (isSearchExpanded()) {
                            collapseSearch();
                        }
                    }
                });
                builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
                break;
            }
        }
    }

    /**
     * Sets skipNextPrepare before opening. A conversation row stores the shown name and replaces
     * any current conversation; a contact starts a chat; a found message opens its conversation at
     * that message id.
     */
    private void onItemClick(int position, CharSequence charSequence) {
        skipNextPrepare = true;
        TimingLogger timings = new TimingLogger("asd", "pf -> onItemClickFunctional");
        MediaItem item = (MediaItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS: {
                Conversation conversation = (Conversation) item;
                conversation.setConversationName(charSequence.toString());
                AppLogger.logDebug(LOG_TAG, "CHAT_CONTACTS");
                if (ConversationHolder.ActiveConversation.getCurrentConversation() != null) {
                    ConversationHolder.ActiveConversation.setCurrentConversation(null);
                }
                ConversationHolder.ActiveConversation.openConversation(conversation, getActivity(), R.id.drawer_layout, null, false, false);
                break;
            }
            case ZANGI_CONTACT: {
                startChatWithContact((ZangiContact) item);
                break;
            }
            case ZANGI_MESSAGE: {
                ZangiMessage message = (ZangiMessage) item;
                // Nothing opens when no conversation exists for the message's chat jid.
                final Conversation conversation = getContactManager().getConversationByJid(message.getChat());
                if (conversation != null) {
                    // The unread count is reset to 0 and the conversation marked complete before
                    // it opens.
                    if (conversation.getUnreadSmsCount() > 0) {
                        conversation.setUnreadSmsCount(0);
                    }
                    conversation.setComplete(true);
                    ConversationHolder.ActiveConversation.openConversation(conversation, getActivity(), R.id.drawer_layout, message.getId(), false, false);
                }
                break;
            }
        }
    }

    /**
     * Empty-search view: the subtitle is hidden and the title shows the no-results text in a faded
     * color, set only while a context exists.
     */
    private void showNoResults() {
        noMessageText.setVisibility(View.INVISIBLE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noMessagesTitle.setText(R.string.no_found_results);
        if (getContext() != null) {
            noMessagesTitle.setTextColor(this.getResources().getColor(R.color.bef_text_color_trans_6));
        }
    }

    /**
     * Restores the no-messages title and subtitle and sets the layout INVISIBLE.
     */
    private void showNoMessages() {
        noMessagesTitle.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.INVISIBLE);
        noMessagesTitle.setTextColor(this.getResources().getColor(R.color.color_black));
    }

    /**
     * The query is stored in the static field before the task starts; MessagesLoadTask reads that
     * field when it runs, so it uses whatever query is newest at that moment.
     */
    public void searchItems(String query) {
        cancelCurrentTask();
        currentSearchQuery = query;
        new MessagesLoadTask(SmsFragment.this, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Loads the unfiltered list on the calling thread. When no search is active, the delete item
     * is enabled only for a non-empty list, and a list holding only a ChatTabHeaderItem counts as
     * empty, which overrides the text set by showNoResults.
     */
    public void reloadItems() {
        List<Object> list = MessageUtils.searchChats("", screenType == ScreenType.FORWARD_SCREEN);
        if (adapter != null) {
            if (list.size() == 0) {
                showNoResults();
            } else {
                if (this.isAdded()) {
                    showNoMessages();
                }
            }
            adapter.updateItems(list, currentSearchQuery);
            if (currentSearchQuery == null || currentSearchQuery.isEmpty()) {
                setMenuItemEnabled(deleteHistoryMenu, list.size() != 0);
                if (list.size() == 0 || (list.size() == 1 && list.get(0) instanceof ChatTabHeaderItem)) {
                    noMessagesTitle.setText(R.string.no_messages_title);
                    noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The query is the conversation jid; the task fetches that one conversation on the application
     * executor.
     */
    public void loadConversation(String query, boolean pos) {
        if (query == null) return;
        new ConversationSearchTask(SmsFragment.this, query, pos).executeOnExecutor(MainApplication.Companion.getExecutor(), new String[]{query});
    }

    /**
     * Loads the stored conversation list on the application executor and refreshes each row in
     * onPostExecute.
     */
    public void loadAllConversations(boolean refresh) {
        new ConversationsLoadTask(SmsFragment.this, refresh).executeOnExecutor(MainApplication.Companion.getExecutor(), new Void[0]);
    }

    /**
     * cancel(false) does not interrupt a running background step; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute.
     */
    private void cancelCurrentTask() {
        if (currentTask != null && !currentTask.isCancelled()) {
            currentTask.cancel(false);
        }
    }

    public void showDeleteAllDialog() {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.delete_all_conversations);
        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears all conversations, refreshes badges, then reruns the current search so
                // the list shows the emptied state.
                getContactManager().clearAll();
                BadgeManager.INSTANCE.refresh();
                searchItems(searchText);
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().setVisibilityToolbar();
                }
                onStatusChanged("ScreenTAbSms all");
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void openSettings() {
        getNavigator().startActivity(SmsSettingsFragment.class);
    }

    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Returns true whenever the search item exists, whether or not it was expanded.
     */
    public boolean collapseSearch() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            return true;
        }
        return false;
    }

    private static void onBackStackChanged() {
    }

    /**
     * These ids are the cases handled by buttonsClick; id 0, which clears the selection, is not
     * among them.
     */
    public enum MessageButton {
        UNMUTE_MESSAGE_BUTTON(1),
        MUTE_MESSAGE_BUTTON(2),
        UNPIN_MESSAGE_BUTTON(3),
        PIN_MESSAGE_BUTTON(4),
        DELETE_MESSAGE_BUTTON(5),
        MENU_MESSAGE_BUTTON(6);

        public final int id;

        MessageButton(int id) {
            this.id = id;
        }
    }


    /**
     * Adds delete and menu buttons to the map that toggleSelection built, then creates the bar;
     * LinkedHashMap keeps the order in which keys were put.
     */
    @Override
    public void onItemSelected(ConversationListItem item) {
        buttonsMap.put(MessageButton.DELETE_MESSAGE_BUTTON.id, R.drawable.ic_drowbale_delete_button_tab_sms_screen);
        buttonsMap.put(MessageButton.MENU_MESSAGE_BUTTON.id, R.drawable.ic_more);
        extendedBar = new ExtendedBar(getContext(), buttonsMap);
        extendedBar.setDelegate(this);
        if (barListener != null) {
            barListener.onItemLongClicked(extendedBar);
        }
    }

    /**
     * Returns the new selection state of the jid. Selecting the first jid switches the activity
     * menu, and an emptied selection restores the toolbar. For one personal chat the mute buttons
     * are hidden; otherwise one mute key is added, and one pin key is always added. Example:
     * selecting "a" when nothing is selected makes the size 1 and sets the count text to "1".
     */
    @Override
    public boolean toggleSelection(String jid) {
        buttonsMap = new LinkedHashMap();
        boolean selected;
        if (selectedJids.contains(jid)) {
            // A deselect always starts the new map with the unmute key.
            buttonsMap.put(MessageButton.UNMUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_mute);
            selected = false;
            selectedJids.remove(jid);
        } else {
            selected = true;
            selectedJids.add(jid);
            if (selectedJids.size() == 1) {
                activityCallback.setVisibilityMenu();
            }
        }

        if (isSelectionActive()) {
            if (extendedBar != null && extendedBar.getCountOfSelectionTextView() != null) {
                extendedBar.getCountOfSelectionTextView().setText(String.valueOf(selectedJids.size()));
            }
        } else {
            activityCallback.setVisibilityToolbar();
        }
        boolean singleSelectedIsPersonal = selectedJids.size() == 1 && getSelectedConversations().get(0).isPersonal();
        if (singleSelectedIsPersonal) {
            if (extendedBar != null) {
                extendedBar.isShowInfoOrCopyOrReplyButton(false, MessageButton.MUTE_MESSAGE_BUTTON.id);
                extendedBar.isShowInfoOrCopyOrReplyButton(false, MessageButton.UNMUTE_MESSAGE_BUTTON.id);
            }
        } else {
            // One muted conversation among the selected is enough to choose the mute id with the
            // unmute icon.
            if (isAnyMuted()) {
                buttonsMap.put(MessageButton.MUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_unmute);
            } else {
                buttonsMap.put(MessageButton.UNMUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_mute);
            }
            if (extendedBar != null) {
                extendedBar.isShowInfoOrCopyOrReplyButton(true, MessageButton.MUTE_MESSAGE_BUTTON.id);
                extendedBar.isShowInfoOrCopyOrReplyButton(true, MessageButton.UNMUTE_MESSAGE_BUTTON.id);
            }
        }
        // Likewise one pinned conversation picks the pin id with the unpin icon; otherwise the
        // unpin id gets the pin icon.
        if (isAnyPinned()) {
            buttonsMap.put(MessageButton.PIN_MESSAGE_BUTTON.id, R.drawable.ic_action_unpin);
        } else {
            buttonsMap.put(MessageButton.UNPIN_MESSAGE_BUTTON.id, R.drawable.ic_action_pin);
        }
        return selected;
    }

    /**
     * Does nothing when nothing is selected. The adapter rebind happens on a later layout pass, by
     * which time the list below has been cleared, so rows draw unselected.
     */
    public void clearSelection() {
        if (selectedJids.size() > 0 && adapter != null) {
            adapter.notifyDataSetChanged();
            if (activityCallback != null) {
                activityCallback.setVisibilityToolbar();
            }
            selectedJids.clear();
        }
    }

    /**
     * A null mute state is treated the same as NOT_MUTED.
     */
    private boolean isAnyMuted() {
        ConversationService service = Engine.getInstance().getServicesL();
        for (int i = 0; i < selectedJids.size(); i++) {
            MuteItem.MuteType state = service.getMuteState(selectedJids.get(i));
            if (state != null && !state.equals(MuteItem.MuteType.NOT_MUTED)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAnyPinned() {
        List<Conversation> conversations = getSelectedConversations();
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).isPinned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows selectedJids order, taking the first list Conversation with a matching jid; jids not
     * in the list are left out. Each jid scans the whole list.
     */
    private List<Conversation> getSelectedConversations() {
        List<Conversation> selectedConversations = new ArrayList<>();
        for (int i = 0; i < selectedJids.size(); i++) {
            String selectedJid = selectedJids.get(i);
            for (Object obj : getListItems()) {
                if (obj instanceof Conversation) {
                    if (((Conversation) obj).getConversationJid().equals(selectedJid)) {
                        selectedConversations.add((Conversation) obj);
                        break;
                    }
                }
            }
        }

        return selectedConversations;
    }

    /**
     * Hiding the tab ends selection mode and redraws the rows.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (getActivity() != null && !visible) {
            if (isSelectionActive()) {
                notifySelectionState();
                clearSelection();
            }
        }
    }

    /**
     * Runs before the flag change in buttonsClick, so isAnyPinned shows the state before it: if
     * any selected chat is pinned the toast reports unpinning. One selection uses the singular
     * text, more use the plural.
     */
    private void showPinToast() {
        String toast = "";
        if (selectedJids.size() == 1) {
            toast = isAnyPinned()
                    ? getContext().getResources().getString(R.string.chat_unpinned)
                    : getContext().getResources().getString(R.string.chat_pinned);
        } else {
            toast = isAnyPinned()
                    ? getContext().getResources().getString(R.string.chats_unpinned)
                    : getContext().getResources().getString(R.string.chats_pinned);
        }
        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isSelectionActive() {
        return selectedJids.size() > 0;
    }

    @Override
    public boolean isSelected(String jid) {
        return selectedJids.contains(jid);
    }

    @Override
    public List<String> getSelectedJids() {
        return selectedJids;
    }

    /**
     * Deletes each selected conversation through the storage service, refreshing badges and
     * rerunning the current search after each one.
     */
    private void deleteSelectedConversations() {
        for (int i = 0; i < selectedJids.size(); i++) {
            String selectedJid = selectedJids.get(i);
            Conversation conversation = null;
            for (Object obj : getListItems()) {
                if (obj instanceof Conversation) {
                    if (((Conversation) obj).getConversationJid().equals(selectedJid)) {
                        conversation = (Conversation) obj;
                        break;
                    }
                }
            }
            if (conversation == null) return;
            Engine.getInstance().getStorageService().deleteConversation(conversation);
            BadgeManager.INSTANCE.refresh();
            searchItems(searchText);
        }
        clearSelection();
    }

    /**
     * Id 0 clears selection, ids 1 and 2 pass the selection to deleteConversations, ids 3 and 4
     * apply the flag with true or false, id 5 confirms deletion and id 6 opens the popup menu.
     */
    @Override
    public void buttonsClick(int id) {
        switch (id) {
            case 0:
                clearSelection();
                break;
            case 1: {
                List<Conversation> convList = getSelectedConversations();
                if (convList.size() != 0) {
                    deleteConversations(convList);
                }
                clearSelection();
                break;
            }
            case 2: {
                List<Conversation> convList = getSelectedConversations();
                if (convList.size() != 0) {
                    deleteConversations(convList);
                }
                clearSelection();
                break;
            }
            case 3:
                showPinToast();
                applyMuteState(getSelectedConversations(), true);
                clearSelection();
                break;
            case 4:
                showPinToast();
                applyMuteState(getSelectedConversations(), false);
                clearSelection();
                break;
            case 5:
                // Confirming deletes the selected conversations and cancelling clears the
                // selection; the dialog is registered through AlertDialogs.setCurrentDialog.
                AlertDialog.Builder builder = AlertDialogs.createBuilder(getContext());
                builder.setMessage(R.string.delete_selected_conversation);
                builder.setPositiveButton(getContext().getString(R.string.delete).toUpperCase(),
                        (dialog, which) -> {
                            deleteSelectedConversations();
                        }
                );
                builder.setNegativeButton(getContext().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
                    clearSelection();
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
                AlertDialogs.setCurrentDialog(dialog);
                break;
            case 6: {
                if (getContext() == null) {
                    break;
                }
                // The theme is set on the context before the PopupMenu is built from it, anchored
                // to the bar's menu button.
                getContext().setTheme(R.style.ConversationTheme);
                PopupMenu popupMenu = new PopupMenu(getContext(), extendedBar.getItemByTag(MessageButton.MENU_MESSAGE_BUTTON.id));
                popupMenu.getMenuInflater().inflate(R.menu.extend_bar_menu, popupMenu.getMenu());
                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener((item) -> {
                    onMenuItemSelected(item);
                    return false;
                });
                popupMenu.show();
                break;
            }
        }
    }


    /**
     * Fetches one conversation by jid in the background, then patches its adapter row, or removes
     * the row when no conversation was found, and updates the delete item and empty state.
     */
    private static class ConversationSearchTask extends AsyncTask {
        private SmsFragment fragment;
        private String query;
        private boolean updatePosition;


        private ConversationSearchTask(SmsFragment fragment, String s, boolean pos) {
            this.fragment = fragment;
            this.query = s;
            this.updatePosition = pos;
        }

        protected List<Conversation> searchConversation(String... params) {
            List<Conversation> item = new ArrayList<>();
            // params[0] is the jid that loadConversation passes to executeOnExecutor.
            Conversation singleItem = getContactManager().getConversationByJid(params[0]);
            singleItem = SmileGetterItem.Companion.parseEmojiForConv((Conversation) singleItem);
            if (singleItem != null) {
                item.add(singleItem);
            }
            return item;
        }

        protected void updateResults(List<Conversation> list) {
            super.onPostExecute(list);
            if (fragment.adapter != null) {
                if (list.size() > 0) {
                    for (Conversation conv : list) {
                        fragment.adapter.updateConversation(conv.getConversationJid(), false);
                    }
                } else {
                    // An empty result removes the row whose jid equals the query.
                    fragment.adapter.removeConversation(query);
                }
                fragment.setMenuItemEnabled(fragment.deleteHistoryMenu, fragment.adapter.getListSize() != 0);
                // The empty layout is shown only when the result is empty and the adapter has no
                // items left.
                if (list.size() == 0 && fragment.adapter.getListSize() == 0) {
                    fragment.noMessagesTitle.setText(R.string.no_messages_title);
                    fragment.noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    fragment.noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchConversation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object value) {
            updateResults((List<Conversation>) value);
        }
    }

    /**
     * Reads every stored conversation in the background and then sends each through the fragment's
     * updateConversation on the main thread.
     */
    private static class ConversationsLoadTask extends AsyncTask {
        private SmsFragment fragment;
        private boolean refresh;


        private ConversationsLoadTask(SmsFragment fragment, boolean refresh) {
            this.fragment = fragment;
            this.refresh = refresh;
        }

        protected List<Conversation> loadConversations(Void... params) {
            return getContactManager().getConversationsList();
        }

        protected void updateConversations(List<Conversation> list) {
            super.onPostExecute(list);
            if (fragment.adapter != null && list.size() > 0) {
                for (Conversation conv : list) {
                    // During a search each conversation starts its own ConversationSearchTask
                    // through updateConversation; otherwise its row is patched directly. Emoji
                    // parsing follows the row update.
                    fragment.updateConversation(conv.getConversationJid(), false);
                    SmileGetterItem.Companion.parseEmojiForConv(conv);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadConversations((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object value) {
            updateConversations((List<Conversation>) value);
        }
    }

    /**
     * Runs the chat search in the background using the static currentSearchQuery as read at run
     * time, then rebuilds the adapter list with it.
     */
    private static class MessagesLoadTask extends AsyncTask {
        private SmsFragment fragment;


        private MessagesLoadTask(SmsFragment fragment, String query) {
            this.fragment = fragment;
        }

        protected List<Object> loadMessages(Void... params) {
            return MessageUtils.searchChats(currentSearchQuery, fragment.screenType == ScreenType.FORWARD_SCREEN);
        }

        protected void showResults(List<Object> list) {
            super.onPostExecute(list);
            // A null result leaves the list and empty state unchanged.
            if (list == null) return;
            if (fragment.adapter != null) {
                if (list == null) {
                    return;
                }
                // An empty result shows the no-results view; a non-empty one restores the
                // no-messages text, only while the fragment is added, because that method reads
                // resources.
                if (list.size() == 0) {
                    fragment.showNoResults();
                } else {
                    if (fragment.isAdded()) {
                        fragment.showNoMessages();
                    }
                }
                fragment.adapter.updateItems(list, currentSearchQuery);
                // Without a search the delete item follows the list size, and a list holding only
                // a ChatTabHeaderItem shows the no-messages title.
                if (currentSearchQuery == null || currentSearchQuery.isEmpty()) {
                    fragment.setMenuItemEnabled(fragment.deleteHistoryMenu, list.size() != 0);
                    if (list.size() == 0 || (list.size() == 1 && list.get(0) instanceof ChatTabHeaderItem)) {
                        fragment.noMessagesTitle.setText(R.string.no_messages_title);
                        fragment.noMessagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.noMessagesLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMessages((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object value) {
            showResults((List<Object>) value);
        }
    }
}
