/*
 * Answers whether a chat is muted from an in-memory map that is filled lazily from MuteDao, and
 * writes each mute and unmute through to the DAO as well as the map. Every access to the map holds
 * its lock, while DAO deletes and MUTE_CHANGED notices happen outside that lock. Expired timed
 * mutes are cleared by removeExpiredMutes, which re-arms itself on a main-thread handler for the
 * earliest remaining end. mute starts that chain by posting a check, start runs one at once, and
 * stop or isSuspended cancel the pending delayed one.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.dataaccess.dao.MuteDao;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.mute.MuteItem.MuteType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.ConversationService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutes of chats, kept in the mute_items table and cached by chat jid. A timed mute runs out
 * delta ms after it was set; from then on the chat reads as not muted, and while the service is
 * started its row is removed and MUTE_CHANGED is posted when the time comes.
 */
public class MuteService extends ServiceBase implements ConversationService {

    private static final String TAG = MuteService.class.getCanonicalName();
    public static final String MUTE_CHANGED_CONVID = "com.pcglobalco.bingotelapp.MUTE_CHANGED_CONVID";
    public static final String MUTE_CHANGED_TYPE = "com.pcglobalco.bingotelapp.MUTE_CHANGED_TYPE";
    public static final String MUTE_CHANGED_TILL_WHEN = "com.pcglobalco.bingotelapp.MUTE_CHANGED_TILL_WHEN";

    private final MuteDao dao = new MuteDao(context);
    /**
     * Keyed by conversation jid (the item's strId); the map is also the lock for itself and for
     * loaded.
     */
    private final Map<String, MuteItem> mutes = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the delayed check.
     */
    private final Runnable expiryCheck = this::removeExpiredMutes;
    /**
     * False until the first reload and again after isSuspended, so the next access reads the DAO
     * again.
     */
    private boolean loaded;

    /**
     * Holder class: the single instance is built on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final MuteService INSTANCE = new MuteService();
    }

    public static MuteService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reloads the cache from the DAO and reports success; unlike start, it runs no expiry check.
     */
    @Override
    public boolean isActive() {
        AppLogger.logDebug(TAG, "starting...");
        reload();
        return true;
    }

    /**
     * Cancels the pending delayed check, then empties the cache; the DAO rows stay.
     */
    @Override
    public boolean isSuspended() {
        AppLogger.logDebug(TAG, "stopping...");
        stop();
        synchronized (mutes) {
            mutes.clear();
            loaded = false;
        }
        return true;
    }

    /** Mute length in ms of a timed type; 0 for NOT_MUTED and MUTED_FOREVER. */
    private static long durationOf(MuteType type) {
        // Example: MUTED_15_MIN gives 15 * 60 * 1000 = 900,000 ms; the L on the last factor makes
        // the product a long.
        switch (type) {
            case MUTED_15_MIN:
                return 15 * 60 * 1000L;
            case MUTED_60_MIN:
                return 60 * 60 * 1000L;
            case MUTED_8_HRS:
                return 8 * 60 * 60 * 1000L;
            case MUTED_24_HRS:
                return 24 * 60 * 60 * 1000L;
            default:
                return 0;
        }
    }

    /**
     * End time in epoch ms; 0 marks a forever mute and is the tillWhen sent with MUTE_CHANGED.
     * Example: a MUTED_15_MIN set at 1,000,000 ends at 1,000,000 + 900,000 = 1,900,000.
     */
    private static long endOf(MuteItem item) {
        return item.getMuteType() == MuteType.MUTED_FOREVER ? 0 : item.getTime() + item.getDelta();
    }

    /**
     * Forever mutes never expire; a timed one already counts as expired at its exact end, so with
     * end 1,900,000 it is expired at now = 1,900,000.
     */
    private static boolean isExpired(MuteItem item, long now) {
        return item.getMuteType() != MuteType.MUTED_FOREVER && endOf(item) <= now;
    }

    /**
     * Replaces the map with every DAO row; when two rows share a strId, the later one stays.
     */
    private void reload() {
        synchronized (mutes) {
            mutes.clear();
            for (MuteItem item : dao.listAll()) {
                mutes.put(item.getStrId(), item);
            }
            loaded = true;
        }
    }

    /**
     * Loads on first use; every caller shown holds the mutes lock around this call.
     */
    private Map<String, MuteItem> cache() {
        if (!loaded) {
            reload();
        }
        return mutes;
    }

    @Override
    public boolean isMuted(Conversation conversation) {
        MuteType type = getMuteStatus(conversation);
        return type != null && type != MuteType.NOT_MUTED;
    }

    /**
     * The cache entry is removed under the lock and the DAO row after it; NOT_MUTED with tillWhen
     * 0 is posted even when nothing was muted.
     */
    @Override
    public void unmute(Conversation conversation) {
        if (conversation == null || conversation.getConversationJid() == null) {
            return;
        }
        MuteItem item;
        synchronized (mutes) {
            item = cache().remove(conversation.getConversationJid());
        }
        if (item != null) {
            dao.deleteMute(item);
        }
        postChanged(conversation.getConversationFildId(), MuteType.NOT_MUTED, 0);
    }

    /**
     * A null or NOT_MUTED target unmutes and returns true. Otherwise a new item starting now is
     * saved. Only when the DAO accepts it does the item replace any cached mute for the same jid,
     * post the change with its end, and queue an expiry check.
     */
    @Override
    public boolean mute(Conversation key, MuteType targetType) {
        if (key == null || key.getConversationJid() == null) {
            return false;
        }
        if (targetType == null || targetType == MuteType.NOT_MUTED) {
            unmute(key);
            return true;
        }
        MuteItem item = new MuteItem();
        item.setStrId(key.getConversationJid());
        item.setConvId(key.getConversationFildId());
        item.setMuteType(targetType);
        item.setTime(System.currentTimeMillis());
        item.setDelta(durationOf(targetType));
        boolean saved = dao.saveMute(item);
        if (saved) {
            synchronized (mutes) {
                cache().put(item.getStrId(), item);
            }
            postChanged(item.getConvId(), targetType, endOf(item));
            scheduleExpiryCheck();
        }
        return saved;
    }

    /**
     * Runs the expiry check at once on the calling thread, so mutes that ran out while stopped are
     * removed and the next end is timed.
     */
    @Override
    public void start() {
        reload();
        removeExpiredMutes();
    }

    /**
     * Timed mutes that run out while stopped stay cached and stored, but still read as not muted
     * through getMuteItem.
     */
    @Override
    public void stop() {
        handler.removeCallbacks(expiryCheck);
    }

    /**
     * A cached but expired item reads as null, so a mute stops counting at its end even before
     * removeExpiredMutes drops it.
     */
    @Override
    public MuteItem getMuteItem(String key) {
        if (key == null) {
            return null;
        }
        synchronized (mutes) {
            MuteItem item = cache().get(key);
            return item == null || isExpired(item, System.currentTimeMillis()) ? null : item;
        }
    }

    @Override
    public MuteItem getMuteItem(Conversation key) {
        return key == null ? null : getMuteItem(key.getConversationJid());
    }

    /**
     * NOT_MUTED for an unknown, null or expired jid.
     */
    @Override
    public MuteType getMuteState(String jid) {
        MuteItem item = getMuteItem(jid);
        return item == null ? MuteType.NOT_MUTED : item.getMuteType();
    }

    @Override
    public MuteType getMuteStatus(Conversation key) {
        return key == null ? MuteType.NOT_MUTED : getMuteState(key.getConversationJid());
    }

    /** Drops the mutes whose time has come and waits for the next one to run out. */
    private void removeExpiredMutes() {
        // Cancels the delayed check first, so the one posted below replaces it.
        handler.removeCallbacks(expiryCheck);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        Map<String, MuteItem> expired = new HashMap<>();
        synchronized (mutes) {
            for (MuteItem item : cache().values()) {
                if (isExpired(item, now)) {
                    expired.put(item.getStrId(), item);
                } else if (item.getMuteType() != MuteType.MUTED_FOREVER) {
                    next = Math.min(next, endOf(item));
                }
            }
            // Removal happens under the lock; the DAO deletes and notices below run outside it.
            mutes.keySet().removeAll(expired.keySet());
        }
        for (MuteItem item : expired.values()) {
            dao.deleteMute(item);
            postChanged(item.getConvId(), MuteType.NOT_MUTED, 0);
        }
        // next is later than now for every running mute, so the delay is positive. Example: at now
        // 1,000 with ends 3,000 and 5,000, the check is posted 2,000 ms later; with only forever
        // mutes, nothing is posted.
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(expiryCheck, next - now);
        }
    }

    /**
     * Posts to the main looper, so the check runs there after the current work. This posted
     * Runnable is not expiryCheck, so removeCallbacks(expiryCheck) does not cancel it.
     */
    private void scheduleExpiryCheck() {
        handler.post(this::removeExpiredMutes);
    }

    /**
     * The enum type goes in as a Serializable extra; tillWhen is endOf's value, or 0 for an
     * unmute.
     */
    private void postChanged(long convId, MuteType type, long tillWhen) {
        Intent intent = new Intent();
        intent.putExtra(MUTE_CHANGED_CONVID, convId);
        intent.putExtra(MUTE_CHANGED_TYPE, type);
        intent.putExtra(MUTE_CHANGED_TILL_WHEN, tillWhen);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MUTE_CHANGED, intent);
    }
}
