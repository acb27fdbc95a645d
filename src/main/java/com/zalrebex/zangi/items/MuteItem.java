package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.mute.MuteItem.MuteType;

/**
 * A row of the mute menu: its label, the mute it applies and whether it is the current one.
 */
public class MuteItem {
    private String name;
    /**
     * This is the core model's mute type; this row class has the same simple name, so the import
     * reaches the type through its nested path.
     */
    private MuteType muteType;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
