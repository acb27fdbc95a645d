/*
 * Records the last audio route and tells each registered RouteListener about it; the three notify
 * methods are the only way the route changes. The listener list is copy-on-write, so a listener
 * may add or remove listeners during a callback without breaking the loop.
 */
package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.services.impl.AudioRouting;

import java.util.concurrent.CopyOnWriteArrayList;

public class AudioRouteControllerImpl implements AudioRouteController {
    private final CopyOnWriteArrayList<RouteListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Stays ROUTING_UNKNOWN until the first notify; volatile so getRoute on any thread sees the
     * latest write.
     */
    private volatile AudioRouting route = AudioRouting.ROUTING_UNKNOWN;

    @Override
    public void addListener(RouteListener listener) {
        // addIfAbsent keeps a listener from being called twice per change.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(RouteListener listener) {
        listeners.remove(listener);
    }

    @Override
    public AudioRouting getRoute() {
        return route;
    }

    public void notifyHeadsetRoute() {
        notifyRoute(AudioRouting.ROUTING_HEADSET);
    }

    public void notifySpeakerRoute() {
        notifyRoute(AudioRouting.ROUTING_SPEAKER);
    }

    public void notifyBluetoothRoute() {
        notifyRoute(AudioRouting.ROUTING_BLUETOOTH);
    }

    private void notifyRoute(AudioRouting routing) {
        // This is set before the loop, so a listener calling getRoute sees the new route.
        // Listeners are called on every notify, even when the route is unchanged.
        route = routing;
        for (RouteListener listener : listeners) {
            listener.onRouteChanged(routing);
        }
    }
}
