package com.zalrebex.zangi.core.services.impl;

import android.text.TextUtils;

import com.zalrebex.zangi.core.dataaccess.dao.RecentDao;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentChat;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The call log (table recents, the last month of it), grouped per number into RecentChats,
 * newest first. A missed call also raises the missed-calls badge count.
 */
public class RecentService extends ServiceBase implements com.zalrebex.zangi.core.services.RecentService {

    private static final String TAG = RecentService.class.getCanonicalName();

    private final RecentDao dao = new RecentDao(context);

    private static class InstanceHolder {
        private static final RecentService INSTANCE = new RecentService();
    }

    public static RecentService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public boolean isActive() {
        AppLogger.logDebug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean isSuspended() {
        AppLogger.logDebug(TAG, "stopping...");
        return true;
    }

    /**
     * One chat per number, in the order of each number's newest call, each with its calls: the
     * contact screen shows them as the call history of a chat it gets from a list asked for
     * without hasDetail (ContactInfoTask, the recent list), so the flag changes nothing here.
     */
    @Override
    public List<RecentChat> getRecentChats(boolean hasDetail) {
        Map<String, RecentChat> chats = new LinkedHashMap<>();
        for (RecentItem item : dao.getRecents()) {
            String key = item.getText();
            RecentChat chat = chats.get(key);
            if (chat == null) {
                chat = new RecentChat();
                chat.setKey(key);
                chat.setType(item.getType());
                chat.setLastUpdate(item.getStartTime());
                // the calls tab shows a chat's name as the time of its newest call
                chat.setName(DateUtils.formatMessageTime(item.getStartTime(), context));
                chat.setPhotoUrl(item.getPhotoUrl());
                // A virtual-network call keeps the network's id and call name (RecentDao's badge and thumbnail).
                chat.setUnreadCount(item.getBadge());
                chat.setSubtitle(item.getThumbnail());
                chats.put(key, chat);
            }
            chat.addItem(item);
        }
        return new ArrayList<>(chats.values());
    }

    /**
     * With replace, an earlier row of the same call (same call id) gives way to this one.
     * Returns whether the row was stored.
     */
    @Override
    public boolean addRecent(RecentItem item, boolean replace) {
        if (item == null) {
            return false;
        }
        boolean replaced = false;
        if (replace && !TextUtils.isEmpty(item.getPreview())) {
            for (RecentItem old : dao.getRecents()) {
                if (item.getPreview().equals(old.getPreview())) {
                    dao.deleteRecent(String.valueOf(old.getId()));
                    replaced = true;
                }
            }
        }
        boolean added = dao.insertRecent(item);
        // a call's later row (same call id) replaces its first one: the badge counts the call once
        if (added && !replaced && item.getType() == RecentCallType.MISSED) {
            BadgeManager.INSTANCE.setStoredCount(BadgeManager.INSTANCE.getStoredCount() + 1);
        }
        return added;
    }

    /** Removes every call of this number. */
    @Override
    public void removeRecent(String jid) {
        for (RecentItem item : dao.getRecents()) {
            if (TextUtils.equals(jid, item.getText())) {
                dao.deleteRecent(String.valueOf(item.getId()));
            }
        }
    }

    @Override
    public void clearRecents() {
        dao.deleteAllRecents();
    }
}
