package com.zalrebex.zangi.core.services;

/**
 * Badge counters. Each area has a set method taking a count and a clear method.
 */
public interface BadgeService extends BaseService {
    void setRecentBadge(int value);

    void clearContactBadges();

    void setThemeBadge(int value);

    void clearChatBadges();

    void clearMessageBadges();

    void clearRecentBadges();

    void clearCallBadges();

    void setSyncBadge(int unreadCount);

    void setMessageBadge(int value);

    void setStickerBadge(int value);

    void clearThemeBadges();

    void setContactBadge(int value);

    void setChatBadge(int value);

    void setCallBadge(int value);

    void clearSyncBadges();

    void setMediaBadge(int value);

    /**
     * updateBadges, refreshBadges, resetBadges, notifyBadges and syncBadges are separate
     * operations.
     */
    void updateBadges();

    void refreshBadges();

    void resetBadges();

    void notifyBadges();

    void syncBadges();

    void clearMediaBadges();
}
