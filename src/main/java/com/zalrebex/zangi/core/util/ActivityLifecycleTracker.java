package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's first screen starts (foreground) and its last started screen
 * stops (background).
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface BackgroundListener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private static ActivityLifecycleTracker instance;
    private static Application registeredOn;

    private final CopyOnWriteArrayList<BackgroundListener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    /** The tracker of this application, registered on it the first time it is asked for. */
    public static synchronized ActivityLifecycleTracker getInstance(Application application) {
        if (instance == null || registeredOn != application) {
            instance = new ActivityLifecycleTracker();
            registeredOn = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(BackgroundListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            for (BackgroundListener l : listeners) {
                l.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            for (BackgroundListener l : listeners) {
                l.onBecameBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
