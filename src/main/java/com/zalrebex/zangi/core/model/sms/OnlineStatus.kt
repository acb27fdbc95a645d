package com.zalrebex.zangi.core.model.sms

/**
 * The online status this user publishes: whether others may see it (the SHOW_ONLINE_STATUS
 * setting).
 */
class OnlineStatus(val showOnlineStatus: Boolean)
