// Stand-in for the Firestore SDK: stops a snapshot listener; no event arrives after remove().
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
