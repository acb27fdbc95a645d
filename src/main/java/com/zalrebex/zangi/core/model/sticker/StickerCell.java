package com.zalrebex.zangi.core.model.sticker;

/**
 * One sticker's box on a pack's sheet, as the pack's boxes JSON gives it: its name, its top-left
 * cell and how many cells it spans across and down.
 */
public class StickerCell {
    private String name;
    /**
     * Positions and spans count cells of the sheet. A 2-by-1 sticker at (0,0) covers cells (0,0)
     * and (1,0).
     */
    private int startX;
    private int startY;
    private int xCount;
    private int yCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }

    private StickerImage image;

    public StickerImage getImage() {
        return image;
    }

    public void setImage(StickerImage image) {
        this.image = image;
    }
}
