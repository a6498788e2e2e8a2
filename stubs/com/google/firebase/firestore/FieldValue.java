// Stand-in for the Firestore SDK: write operations resolved by the in-memory store.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

/**
 * Firestore's arrayUnion, arrayRemove and increment(double) have no counterpart in this stub.
 */
public final class FieldValue {
    private static final FieldValue DELETE = new FieldValue(null);
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(null);
    private final Number by;

    private FieldValue(Number by) {
        this.by = by;
    }

    public static FieldValue delete() {
        return DELETE;
    }

    /** Stored as Timestamp.now() at the write. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    /** The value that replaces current (null for delete); a non-number is replaced by the increment. */
    Object resolve(Object current) {
        if (this == SERVER_TIMESTAMP) return Timestamp.now();
        if (by == null) return null;
        if (!(current instanceof Number)) return by;
        if (current instanceof Long && by instanceof Long) return (Long) current + (Long) by;
        return ((Number) current).doubleValue() + by.doubleValue();
    }
}
