// Stand-in for the Facebook Android SDK 3.x (com.facebook.android:facebook-android-sdk, not served with its
// support-library dependencies): a sign-in that can't be had on this build. An error of that sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
