/*
 * Common status contract: whether a service is active and whether it is suspended.
 */
package com.zalrebex.zangi.core.services;

public interface BaseService {
    boolean isActive();

    boolean isSuspended();
}
