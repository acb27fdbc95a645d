package com.zalrebex.zangi.core.services.impl;

/**
 * The virtual network this account currently calls through: its id and the name calls go out
 * under, as the server last assigned them.
 */
public class VirtualNetworkService {
    private static final VirtualNetworkService INSTANCE = new VirtualNetworkService();

    private Long networkId;
    private String callName;

    public static VirtualNetworkService getInstance() {
        return INSTANCE;
    }

    public synchronized void applyNetwork(Long networkId, String callName) {
        this.networkId = networkId;
        this.callName = callName;
    }
}
