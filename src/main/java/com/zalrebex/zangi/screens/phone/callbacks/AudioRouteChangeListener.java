package com.zalrebex.zangi.screens.phone.callbacks;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/** A call screen: the call host hands it each event of its call (ringing, connected, hold, ended ...). */
public interface AudioRouteChangeListener {
    /**
     * Gets every event of the call, not only audio route changes.
     */
    void processUIEvent(ZangiUIEventArgs args);
}
