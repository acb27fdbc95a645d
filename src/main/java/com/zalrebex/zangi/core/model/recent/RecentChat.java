/*
 * Groups recent items under one key for display as a single row, with a name, photo, type,
 * subtitle, unread count and pin flag. When its own description is empty, it takes one from its
 * items. addItem takes the first added item's description, while setItems and getDescription take
 * the last item's.
 */
package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentChat implements Serializable{
    private RecentCallType type;
    /**
     * Counts addItem calls only; setItems leaves it unchanged, so it can differ from items.size().
     */
    private int count;
    private long lastUpdate;
    private String name;
    private String photoUrl;
    private String key;
    private List<RecentItem> items = new ArrayList<RecentItem>();
    private String description;
    /**
     * Starts at 0 rather than null, though setUnreadCount can still store null.
     */
    private Long unreadCount = Long.valueOf(0);
    
    private String subtitle;
    
    private boolean pinned;

    public RecentCallType getType() {
        return type;
    }

    public void setType(RecentCallType type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Appends the item and increments count, and fills an empty description from this item; later
     * items do not replace a filled description.
     */
    public void addItem(RecentItem item) {
        this.items.add(item);
        this.count++;
        if (TextUtils.isEmpty(description)) {
        	this.description = item.getDescription();
        }
    }

    public List<RecentItem> getItems() {
        return items;
    }

    /**
     * Stores the given list itself; count keeps its old value. A null or empty list leaves the
     * description as it was.
     */
    public void setItems(List<RecentItem> items) {
        this.items = items;
        if (TextUtils.isEmpty(description) && items != null) {
        	if (!items.isEmpty()) {
                this.description = items.get(items.size() - 1).getDescription();
        	}
        }
    }

    /**
     * Fills an empty description from the last item and caches it. Later setItems calls then leave
     * it alone unless setDescription clears it.
     */
    public String getDescription() {
        if (TextUtils.isEmpty(this.description)) {
            if (this.items != null && !this.items.isEmpty()) {
                this.description = this.items.get(this.items.size() - 1).getDescription();
            }
        }
        return description;
    }

    public Long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Long unreadCount) {
        this.unreadCount = unreadCount;
    }

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
}
