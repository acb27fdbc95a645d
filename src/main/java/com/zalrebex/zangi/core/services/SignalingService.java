package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.managers.ISignalingManager;

/**
 * The signalling connection: its state, the app's background state handed to it, and the check
 * window after a (re)start in which a call waits for the connection.
 */
public interface SignalingService extends BaseService {

    /**
     * Both times are in milliseconds.
     */
    long getRemainingCheckTime();

    long getCheckTimeout();

    boolean isConnected();

    boolean isRegistered();

    void onNetworkChange();

    void onWakeFromPush();

    void setSignalingManager(ISignalingManager signalingManager);

    ISignalingManager getSignalingManager();

    boolean isCallActive();

    boolean isCheckPhaseActive();

    boolean isRegistering();

    void setBackgroundMode(boolean inBackground);

    void setAppState(boolean inBackground);

    void refreshCheckPhase(boolean inBackground);
}
