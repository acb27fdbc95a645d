/*
 * Declares network status queries: an int network type, an online flag and an IP address String,
 * on top of BaseService's checks.
 */
package com.zalrebex.zangi.core.services;

public interface ServiceInfo extends BaseService {
    int getNetworkType();

    boolean isOnline();

    String getIpAddress();
}
