package com.zalrebex.zangi.items;

/** A smiley of the quick chat grid: the code typed into the text and its picture. */
public class SmileItem {
    private final String code;
    /**
     * Drawable resource id of the picture; both values are fixed at construction.
     */
    private final int resId;

    public SmileItem(String code, int resId) {
        this.code = code;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public int getResId() {
        return resId;
    }
}
