/*
 * Mutable sticker pack model built on BaseStickerModel: an int id, a name, selected, visible,
 * downloaded, pinned and enabled flags, an optional timestamp, and lists of sticker images and
 * layout variants. Pinned starts false and enabled starts true, while the other flags start false.
 * Both lists start as the shared immutable empty list, so adding to them before a setter supplies
 * a real list throws UnsupportedOperationException.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.Collections;
import java.util.List;

public class StickerPack extends BaseStickerModel {
    private int id;
    private String name;
    private boolean selected;
    private boolean visible;
    private boolean downloaded;
    /**
     * Boxed Long, so it stays null until set, and unboxing it into a long before then throws
     * NullPointerException.
     */
    private Long timestamp;
    private boolean pinned=false;
    private boolean enabled=true;

    /**
     * The getters return these list references as they are, so a caller that changes a returned
     * list changes the pack's own list.
     */
    private List<StickerImage> items = Collections.emptyList();
    private List<StickerVariant> variants = Collections.emptyList();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }

    public void setName(String folderName) {
        this.name = folderName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloadStatus) {
        this.downloaded = downloadStatus;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public List<StickerImage> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference as given, so passing null makes getItems return null.
     */
    public void setItems(List<StickerImage> items) {
        this.items = items;
    }

    public List<StickerVariant> getVariants() {
        return variants;
    }

    public void setVariants(List<StickerVariant> variants) {
        this.variants = variants;
    }
    public boolean isPinned()
    {
        return pinned;
    }
    public void setPinned(boolean flag)
    {
        this.pinned=flag;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
    public void setEnabled(boolean flag)
    {
        this.enabled=flag;
    }
}
