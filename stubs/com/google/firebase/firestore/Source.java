// Stand-in for the Firestore SDK: where a read comes from; the in-memory store serves them all.
package com.google.firebase.firestore;

public enum Source {
    /**
     * The SDK also has SERVER.
     */
    DEFAULT,
    CACHE
}
