package com.zalrebex.zangi.interfaces;

/**
 * The hosting activity of a tab: switches its top area between the toolbar and the menu bar a
 * selection shows.
 */
public interface ActivityCallback {

    void setVisibilityToolbar();

    /**
     * Shown while a selection is active, in place of the toolbar.
     */
    void setVisibilityMenu();
}
