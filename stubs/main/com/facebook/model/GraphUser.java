// Stand-in for the Facebook Android SDK 3.x: the signed-in user's Graph profile.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getMiddleName();
}
