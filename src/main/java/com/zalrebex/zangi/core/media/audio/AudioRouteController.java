package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.services.impl.AudioRouting;

/** Tells its listeners which route the call audio took last. */
public interface AudioRouteController {
    interface RouteListener {
        void onRouteChanged(AudioRouting routing);
    }

    void addListener(RouteListener listener);

    void removeListener(RouteListener listener);

    /**
     * The last route announced; until one is, whatever the implementation starts with.
     */
    AudioRouting getRoute();
}
