package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.recent.RecentChat;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

/**
 * Recent chat list. addRecent returns whether the item was stored, and the replace flag
 * decides whether an existing entry is overwritten.
 */
public interface RecentService extends BaseService {
    List<RecentChat> getRecentChats(boolean hasDetail);

    boolean addRecent(RecentItem item, boolean replace);

    void removeRecent(String jid);

    void clearRecents();
}
