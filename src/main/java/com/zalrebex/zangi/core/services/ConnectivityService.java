/*
 * Marker service type that adds nothing to BaseService's active and suspended checks.
 */
package com.zalrebex.zangi.core.services;

public interface ConnectivityService extends BaseService {
}
