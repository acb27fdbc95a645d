// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid, not on Maven Central): the push host
// gives this app instance one token, made on the first request and the same afterwards. Only the members this app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's push token. */
    public synchronized String getToken() {
        // Never null in this stub; Firebase's getToken can give null until the token is made.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
