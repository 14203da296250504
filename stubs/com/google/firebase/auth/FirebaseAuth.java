// Stand-in for the Firebase Auth sign-in service, which no registry serves: users live in memory only.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.*;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    // Test hook: nobody signed in, no listeners.
    public static void reset() {
        INSTANCE.listeners.clear();
        INSTANCE.signOut();
    }

    public FirebaseUser getCurrentUser() { return user; }

    public String getUid() { return user == null ? null : user.getUid(); }

    public Task<AuthResult> signInAnonymously() {
        // Always makes a new user with a random uid and completes at once. The real call is
        // asynchronous and returns the current anonymous user if one is already signed in.
        setUser(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), true));
        TaskCompletionSource<AuthResult> done = new TaskCompletionSource<>();
        done.setResult(new AuthResult());
        return done.getTask();
    }

    // Test hook: signs in the given user, as the service's sign-in screens would.
    public void signInForTest(String uid, boolean anonymous) {
        setUser(new FirebaseUser(uid, anonymous));
    }

    public void signOut() {
        setUser(null);
    }

    public void addAuthStateListener(AuthStateListener l) {
        listeners.add(l);
        tell(l);
    }

    public void removeAuthStateListener(AuthStateListener l) {
        listeners.remove(l);
    }

    private void setUser(FirebaseUser u) {
        user = u;
        for (AuthStateListener l : listeners) tell(l);
    }

    private void tell(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(l)) l.onAuthStateChanged(this);
        });
    }
}
