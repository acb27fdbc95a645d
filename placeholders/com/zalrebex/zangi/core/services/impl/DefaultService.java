// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

public abstract class DefaultService implements com.zalrebex.zangi.core.services.NotificationService {
    public static DefaultService getInstance() { return null; }
    public abstract android.app.Notification createNotification(int notificationId, int drawableId, String text);
}
