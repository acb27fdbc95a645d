// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid, not on Maven Central): a device
// without Firebase, which gives no push token. Only the members this app calls.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's push token; null, as there is no Firebase to issue one. */
    public String getToken() {
        return null;
    }
}
