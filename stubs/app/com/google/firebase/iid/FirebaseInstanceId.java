// Stand-in for the Firebase class com.google.firebase.iid.FirebaseInstanceId.
// There is no Firebase project or server here: the token is a random id made once per process by
// the stand-in and returned on every call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * This never returns null here, unlike Firebase, whose getToken can return null before a token
     * exists.
     */
    public String getToken() {
        return token;
    }
}
