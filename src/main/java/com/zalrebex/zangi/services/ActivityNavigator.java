package com.zalrebex.zangi.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.core.services.BaseService;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType;

/**
 * Starts activities and shows the call screen, fragments and gallery screens for the app, and
 * reports whether the app is in the foreground.
 */
public interface ActivityNavigator extends BaseService {

	String getStringRes(int Id);

    void setOnlineMode(boolean value);



    boolean startActivity(Class<?> clazz);

    /**
     * The finish flag decides whether the calling activity is closed after the launch.
     */
    boolean startActivityFromWithFlag(Class<?> cls, Intent intent, Activity from, Boolean finish);

    boolean startActivityFrom(Class<?> cls, Intent intent, Activity from);

    boolean startActivityWithBundle(Class<?> cls, Bundle bundle);

    boolean startActivityWithAction(Class<?> cls, String action);

    boolean showCallScreen(Bundle bundle);

    boolean showCallScreen();

    /**
     * Runs the action on the main activity's UI thread; with no main activity it is dropped.
     */
    void runWhenReady(Runnable action);

    boolean hasPermission(String permission);

    /**
     * Returns state kept from an earlier session; clearState discards it.
     */
    Bundle getSavedState();

    void setRegistrationListener(RegistrationActivity.StackEnum registrationListener);

    void openGallery(Activity from, GalleryActionType type, Bundle bundle);

    /**
     * The result comes back to the calling activity under requestCode.
     */
    void openGalleryForResult(Activity from, GalleryActionType type, int requestCode, Bundle bundle);

    /**
     * resId names the container the gallery fragment is placed in.
     */
    void showGalleryFragment(Fragment from, GalleryActionType type, int resId, Bundle bundle);

    boolean isInForeground();

    void showFragment(Activity from, Fragment fromPageFragment, int resId, Bundle bundle);

    void openActivity(Activity from, Bundle bundle);

    void clearState();
}
