// Stand-in for the Firestore SDK: receives snapshots on the main thread; error is always null here.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
