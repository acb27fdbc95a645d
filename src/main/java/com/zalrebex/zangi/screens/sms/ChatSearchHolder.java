/*
 * Runs a text or date search inside one chat and walks the user through the matching messages. A
 * key change marks any running task cancelled and resets the state. A query runs as a task on the
 * application executor, which reads matches from storage, fetches up to 50 messages after an
 * anchor id, and posts the results to the main thread through the SearchCallback. The state moves
 * from READY_TO_SEARCH to IN_PROGRESS to COMPLETED. While a search is active, onOpen and onClose
 * step matchIndex forward or back and report each stop with onNavigate; otherwise they start a
 * search. searchBy must be set through onItemSelected before any search runs, because the task
 * reads its ordinal.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.ListSortType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.utils.MessageFileHelper;

import java.util.Date;
import java.util.List;

class ChatSearchHolder implements SmsInputListener {
    private String searchKey;
    private Context context;
    List<ZangiMessage> messages;
    String chatId;
    ListSortType searchBy;
    /**
     * Position of the current match in messages; before the first step of navigation, delivery
     * sets it to -1 or to messages.size(), so the first step lands on the first or the last match.
     */
    int matchIndex;
    SearchCallback callback;
    private final String TAG = ChatSearchHolder.class.getCanonicalName();
    SearchState searchState = SearchState.READY_TO_SEARCH;
    /**
     * Set by the task: true in DATE mode when the searched day starts before the day taken from
     * the chat id.
     */
    boolean isBeforeDate = false;
    private CancelableTask currentTask;

    ChatSearchHolder(Context context, String chatId, SearchCallback callback) {
        this.context = context;
        this.callback = callback;
        this.chatId = chatId;
        AppLogger.logInfoParts("CHAT_SEARCH ", new String[]{"ChatSearchHolder constructor "});
    }

    private String getSearchKey() {
        return searchKey;
    }

    @Override
    public void onItemSelected(String _currentSearchKey, boolean _withQuery, ListSortType searchBy) {
        AppLogger.logInfoParts("CHAT_SEARCH ", "setSearchState  _currentSearchKey: ", _currentSearchKey, ", _withQuery: ", String.valueOf(_withQuery), ", searchBy: ", searchBy.name());
        this.searchBy = searchBy;
        if (!TextUtils.equals(searchKey, _currentSearchKey)) {
            searchKey = _currentSearchKey;
            onSearchKeyChanged();
        }
        if (_withQuery) {
            startSearch(getSearchKey(), false);
        }
    }

    private void onSearchKeyChanged() {
        AppLogger.logInfoParts("CHAT_SEARCH ", new String[]{"onSearchKeyChange"});
        cancelSearch();
        setSearchState(SearchState.READY_TO_SEARCH);
        matchIndex = 0;
        if (callback != null) {
            callback.onSearchKey(getSearchKey());
        }
    }

    private boolean isSearchActive() {
        return searchState == SearchState.COMPLETED || searchState == SearchState.IN_PROGRESS;
    }

    final void setSearchState(SearchState s) {
        searchState = s;
        AppLogger.logInfoParts("CHAT_SEARCH ", new String[]{"setSearchState  searchStateEnum: " + searchState.name()});
    }

    /**
     * Example with 3 messages: index 3 becomes 2 and returns true; index 0 becomes -1, which is
     * out of range, so it is reset to 0 and returns false.
     */
    private boolean canMoveToPrev() {
        boolean b = false;
        if ((messages != null) && !(messages.isEmpty())) {
            matchIndex--;
            if ((0 <= matchIndex) && (matchIndex < messages.size())) {
                b = true;
            } else {
                matchIndex = 0;
            }
        }
        AppLogger.logInfoParts("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(b));
        return b;
    }

    /**
     * Example with 3 messages: index -1 becomes 0 and returns true; index 2 becomes 3, which is
     * out of range, so it is held at 2 and returns false.
     */
    private boolean canMoveToNext() {
        boolean b = false;
        if ((messages != null) && !(messages.isEmpty())) {
            matchIndex++;
            if ((0 <= matchIndex) && (matchIndex < messages.size())) {
                b = true;
            } else {
                matchIndex = messages.size() - 1;
            }
        }
        AppLogger.logInfoParts("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(b));
        return b;
    }


    @Override
    public void onClose() {
        // A JOIN_ROOM match still becomes the current index when stepping back, but it is not
        // reported through onNavigate.
        if (isSearchActive()) {
            if (canMoveToPrev()) {
                long id = messages.get(matchIndex).getId();
                if (callback != null && !messages.get(matchIndex).getMsgType().equals(ZangiMessage.MessageType.JOIN_ROOM)) {
                    callback.onNavigate(id, matchIndex, messages.size());
                }
            }
        } else {
            startSearch(getSearchKey(), false);
        }
    }

    @Override
    public void onOpen() {
        if (isSearchActive()) {
            if (canMoveToNext()) {
                long id = messages.get(matchIndex).getId();
                if (callback != null) {
                    callback.onNavigate(id, matchIndex, messages.size());
                }
            }
        } else {
            startSearch(getSearchKey(), true);
        }
    }

    private void startSearch(String searchKey, boolean withQuery) {

        // A one-element array lets the task replace the key with the normalised day start while
        // the captured reference stays effectively final.
        String[] ss = {searchKey};

        // A null or empty key returns before the state changes, so the state stays
        // READY_TO_SEARCH.
        if (ss[0] == null || ss[0].isEmpty()) {
            return;
        }
        setSearchState(SearchState.IN_PROGRESS);

        CancelableTask task = new CancelableTask() {

            @Override
            public void run() {

                AppLogger.logInfoParts("CHAT_SEARCH ", new String[]{"CancelableRunnable  start"});
                if (isCancelled()) {
                    return;
                }
                // In DATE mode the key must be a numeric millisecond value, or Long.parseLong
                // throws. It is replaced by the start of its day unless the helper returns an
                // empty string or 0.
                if (searchBy.ordinal() == ListSortType.DATE.ordinal()) {
                    String ee = String.valueOf(MessageFileHelper.getDayStartMillis(Long.parseLong(ss[0])));
                    if (!(ee.isEmpty() || ee.equals("0"))) {
                        ss[0] = ee;
                    }
                    String _chatId = chatId;
                    // Group ids with the gid prefix are cut at the first dash and the prefix is
                    // dropped, and the rest is parsed as a timestamp.
                    if (chatId.startsWith("gid")) {
                        _chatId = chatId.split("-")[0].replace("gid", "");
                    }
                    String e = String.valueOf(MessageFileHelper.getDayStartMillis(Long.parseLong(_chatId)));
                    final Date itemDate = new Date(Long.parseLong(e));
                    final Date searchDate = new Date(Long.parseLong(ss[0]));
                    isBeforeDate = searchDate.before(itemDate);
                } else {
                    isBeforeDate = false;
                }
                messages = Engine.getInstance().getStorageService().getMessagesByType(ss[0], chatId, searchBy);
                // The handler is bound to the main looper, so every callback from the task runs on
                // the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                if (messages == null) {
                    handler.post(this::notifyEmpty);
                    return;
                }

                long containsLastIndexID;
                // DATE results with no entries are reported as empty, the same as a null result.
                if (searchBy.ordinal() == ListSortType.DATE.ordinal()) {
                    if (messages.size() <= 0) {
                        handler.post(this::notifyEmpty);
                        return;
                    }
                    // In DATE mode the last match is the anchor; in other modes the first match
                    // is, or 0 when there are none.
                    containsLastIndexID = messages.get(messages.size() - 1).getId();
                } else {
                    containsLastIndexID = messages.size() > 0 ? messages.get(0).getId() : 0;
                }

                if (isCancelled()) return;
                // This window is passed unchanged to onSearchResults; the match list used for
                // navigation stays in messages.
                List list = Engine.getInstance().getServicesR().getMessagesAfter(chatId, 50, 0, containsLastIndexID);
                if (isCancelled()) return;
                Runnable runnable = () -> deliverResults(ss, list, withQuery);
                // COMPLETED is set on the worker thread before the post, so onOpen or onClose that
                // run in between already navigate instead of searching again.
                setSearchState(SearchState.COMPLETED);
                handler.post(runnable);
            }

            // Resets searchBy to MESSAGE, so a later DATE search needs a new onItemSelected call.
            private void notifyEmpty() {
                if (isCancelled()) {
                    return;
                }
                if (callback != null) {
                    searchState = SearchState.COMPLETED;
                    searchBy = ListSortType.MESSAGE;
                    callback.onNoResults();
                }
            }

            // Callbacks fire in this order: key, fetched window, count or no results, then
            // navigation to the first or last match.
            private void deliverResults(String[] ss, List list, boolean withQuery) {
                if (isCancelled()) {
                    return;
                }
                if (callback != null) {
                    callback.onSearchKey(ss[0]);
                }
                if (callback != null) {
                    callback.onSearchResults(list);
                }
                if (messages.size() == 0) {
                    if (callback != null) {
                        callback.onNoResults();
                    }
                } else {
                    // Example: 4 matches with 1 JOIN_ROOM give onResultCount(3). If every match is
                    // JOIN_ROOM, the count is 0 and onNoResults fires, but navigation below still
                    // runs.
                    int size = messages.size();

                    // join-room entries are not counted as matches
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).getMsgType().equals(ZangiMessage.MessageType.JOIN_ROOM)){
                            size--;
                        }
                    }
                    if (callback != null && size > 0) {
                        callback.onResultCount(size);
                    } else {
                        if (callback != null && size < 1) {
                            callback.onNoResults();
                        }
                    }
                }
                if (withQuery) {
                    matchIndex = -1;
                    onOpen();
                } else {
                    matchIndex = messages.size();
                    onClose();
                }
            }
        };
        // Only marks the earlier task. It stops at its next isCancelled check, and results it
        // already posted are dropped when delivery checks the flag.
        cancelSearch();
        currentTask = task;
        MainApplication.Companion.getExecutor().execute(task);
        AppLogger.logInfoParts(TAG, "submit");
    }

    private void cancelSearch() {
        AppLogger.logInfoParts("CHAT_SEARCH ", new String[]{"cancelSearch"});
        if (currentTask != null) {
            currentTask.setCancelled(true);
            AppLogger.logInfoParts(TAG, "cancelresult");
        }
    }

    /**
     * The flag is checked before the storage read, around the fetch, and again on the main thread;
     * setting it does not interrupt a call that is already running.
     */
    abstract class CancelableTask implements Runnable {
        boolean cancelled = false;

        boolean isCancelled() {
            return cancelled;
        }

         void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    enum SearchState {
        READY_TO_SEARCH, IN_PROGRESS, COMPLETED
    }
}
