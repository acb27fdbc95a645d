/*
 * Receives the search key, the fetched messages, the match count, the no-results signal and
 * navigation to a match by id and index.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchCallback {
    void onSearchResults(List<ZangiMessage> searchList);
    void onNoResults();
    void onResultCount(int count);
    void onNavigate(long id, int matchIndex, int size);
    void onSearchKey(String currentSearchKey);

}
