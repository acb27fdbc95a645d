/*
 * Serializable per-chat settings keyed by jid, holding a background value and a notification
 * switch.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

public class ZangiChatSettings implements Serializable{

    String jid;

    String background;

    /**
     * Notifications start enabled, so a new settings object with nothing set reports true.
     */
    boolean notification = true;

    public ZangiChatSettings() {
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
