package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.BaseService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.SignalingService;

/**
 * Base of the app's services: isActive() is the start hook and isSuspended() the stop hook that
 * Engine calls; the other services are reached through Engine.
 */
public abstract class ServiceBase implements BaseService {

    protected Context context = MainApplication.Companion.getMainContext();

    protected PreferencesService getSettingsStore() {
        return Engine.getInstance().getServicesH();
    }

    protected PreferencesService getConfigurationService() {
        return Engine.getInstance().getServicesH();
    }

    protected DatabaseService getAccountService() {
        return Engine.getInstance().getServicesR();
    }

    protected DatabaseService getChatDataService() {
        return Engine.getInstance().getServicesR();
    }

    protected SignalingService getNotificationService() {
        return Engine.getInstance().getServicesP();
    }

    protected SignalingService getSignalingService() {
        return Engine.getInstance().getServicesP();
    }

    protected ContactService getConnectionService() {
        return Engine.getInstance().getServicesI();
    }

    protected DownloadNotifier getDownloadNotifier() {
        return new DownloadNotifier(context);
    }
}
