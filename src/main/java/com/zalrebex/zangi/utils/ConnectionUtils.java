package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;

/** Brings the signalling connection back when an action needs it and the app is not registered. */
public final class ConnectionUtils {

    private ConnectionUtils() {}

    /**
     * Starts a registration attempt (the registration thread first, if it is not running). With
     * restartCheckPhase set, the check window in which calls wait for the connection starts again.
     */
    public static void reconnect(boolean restartCheckPhase) {
        if (restartCheckPhase) {
            // Refreshed before the attempt starts, so the window already runs when registration
            // begins; expects the engine to exist.
            Engine.getInstance().getServicesP().refreshCheckPhase(false);
        }
        RegistrationService.instance.register();
    }
}
