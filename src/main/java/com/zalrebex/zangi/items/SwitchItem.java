package com.zalrebex.zangi.items;

/**
 * A row of the feature-switch list: the feature's name and whether it is on.
 */
public class SwitchItem {
    private String name;
    /**
     * False until setEnabled is called, so a new row shows its feature as off.
     */
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
