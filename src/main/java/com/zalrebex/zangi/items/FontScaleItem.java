package com.zalrebex.zangi.items;

/**
 * A row of the font size menu: a font scale and whether it is the one in use.
 */
public class FontScaleItem {
    /**
     * Both fields default to 0 and false until their setters run.
     */
    private float scale;
    private boolean selected;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
