// Stand-in for Firebase Authentication: sign-in is not rebuilt here, so signing in does nothing.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signInAnonymously() {
    }
}
