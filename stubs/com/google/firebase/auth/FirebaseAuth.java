// Stand-in for Firebase Auth: anonymous sign-in with a uid made once per process; nothing persists.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until signInAnonymously() has been called in this process. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Later calls give the same user. */
    public synchronized Task<AuthResult> signInAnonymously() {
        // The uid here is a local random UUID without dashes, whereas Firebase assigns uids on its
        // servers.
        if (currentUser == null) currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
