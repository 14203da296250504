// Stand-in for the Firebase Auth sign-in service, which no registry serves: a signed-in user.
package com.google.firebase.auth;

/**
 * Carries only a uid and anonymity; the real class also has email, display name and tokens.
 */
public class FirebaseUser {
    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() { return uid; }

    public boolean isAnonymous() { return anonymous; }
}
