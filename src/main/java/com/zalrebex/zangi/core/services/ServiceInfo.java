package com.zalrebex.zangi.core.services;

public interface ServiceInfo extends BaseService {
    int getVersion();

    boolean isAvailable();

    String getServerName();
}
