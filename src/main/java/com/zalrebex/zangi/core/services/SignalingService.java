package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.managers.ISignalingManager;

/**
 * Signaling connection state. Connected, registered and active each have their own setter, so they
 * can change independently.
 */
public interface SignalingService extends BaseService {

    /**
     * Both times are returned as long values.
     */
    long getLastPing();

    long getServerTime();

    boolean isConnected();

    boolean isRegistered();

    void startSignaling();

    void stopSignaling();

    void setSignalingManager(ISignalingManager signalingManager);

    ISignalingManager getSignalingManager();

    boolean isReady();

    void setRegistered(boolean registered);

    void setConnected(boolean connected);

    void setActive(boolean active);
}
