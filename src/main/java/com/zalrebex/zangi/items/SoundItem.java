package com.zalrebex.zangi.items;

/**
 * A row of a sound choice list: the sound's name and whether it is the chosen one.
 */
public class SoundItem {
    private String name;
    private boolean selected;

    /**
     * Both values are fixed here and there are no setters, so a change needs a new item.
     */
    public SoundItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
