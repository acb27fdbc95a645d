package com.zalrebex.zangi.listeners;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

/** Shows the actions of a tapped message; items are the string resource ids of the actions. */
public interface ActionMenuListener {
    /**
     * message is the one the chosen action applies to.
     */
    void showMenu(List<Integer> items, ZangiMessage message);
}
