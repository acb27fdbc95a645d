package com.zalrebex.zangi.core.services.impl;

/**
 * The free-minutes screen's service for the rewards it offers; the screen makes one when its view
 * is made and calls nothing on it.
 */
public class InactiveService {
}
