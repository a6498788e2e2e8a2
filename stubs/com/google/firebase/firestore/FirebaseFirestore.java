// Stand-in for the Firestore SDK: an in-memory store for this app's runs and tests, one per process.
// Writes apply at once; tasks are complete when returned; snapshot listeners get the current state
// at once and again whenever it changes, always posted to the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("devices/abc", "families/f/calls/c") to its fields. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration<?>> registrations = new ArrayList<>();
    private final Random random = new Random();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        // This stub checks no path, while Firestore throws IllegalArgumentException unless
        // collectionPath has an odd number of segments.
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Auto ids here come from java.util.Random, whereas Firestore draws them from a SecureRandom.
     */
    synchronized String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return id.toString();
    }

    /**
     * Writes one document: data null deletes it; fieldPaths (update) names dotted field paths of an
     * existing document; keep (merge, update) keeps the fields that data does not name.
     */
    @SuppressWarnings("unchecked")
    synchronized Task<Void> write(String path, Object data, boolean keep, boolean fieldPaths) {
        Map<String, Object> fields = documents.get(path);
        if (fieldPaths && fields == null) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        if (data == null) {
            documents.remove(path);
        } else {
            if (!keep || fields == null) fields = new HashMap<>();
            apply(fields, data instanceof Map ? (Map<String, Object>) data : (Map<String, Object>) convert(data), fieldPaths);
            documents.put(path, fields);
        }
        for (Registration<?> registration : new ArrayList<>(registrations)) registration.check();
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> target, Map<String, Object> data, boolean fieldPaths) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Map<String, Object> parent = target;
            String key = entry.getKey();
            if (fieldPaths) {
                String[] parts = key.split("\\.");
                for (int i = 0; i < parts.length - 1; i++) parent = child(parent, parts[i]);
                key = parts[parts.length - 1];
            }
            Object value = entry.getValue();
            // This stub accepts FieldValue.delete() in a plain set(), whereas Firestore throws
            // IllegalArgumentException unless the write is an update or a merge.
            if (value == FieldValue.delete()) parent.remove(key);
            else if (value instanceof FieldValue) parent.put(key, ((FieldValue) value).resolve(parent.get(key)));
            else if (value instanceof Map && !fieldPaths) apply(child(parent, key), (Map<String, Object>) value, false);
            else parent.put(key, convert(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        Object child = parent.get(key);
        if (!(child instanceof Map)) parent.put(key, child = new HashMap<String, Object>());
        return (Map<String, Object>) child;
    }

    /**
     * A stored copy of a value: whole numbers become Long, Float becomes Double, Date becomes
     * Timestamp, maps and lists are copied, and any other object is stored as a map of its fields.
     */
    static Object convert(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        // A sentinel nested in a list resolves here against no current value, whereas Firestore
        // rejects FieldValue sentinels inside arrays.
        if (value instanceof FieldValue) return ((FieldValue) value).resolve(null);
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) copy.add(convert(item));
            return copy;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Timestamp || value instanceof DocumentReference) {
            return value;
        }
        // Objects are read here through every non-static declared field, private ones included,
        // whereas Firestore serializes through public getters and fields and honours @PropertyName
        // and @Exclude.
        Map<String, Object> fields = new HashMap<>();
        for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                try {
                    field.setAccessible(true);
                    fields.putIfAbsent(field.getName(), convert(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot read " + field, e);
                }
            }
        }
        return fields;
    }

    synchronized <T> ListenerRegistration listen(Supplier<T> snapshot, EventListener<? super T> listener) {
        Registration<T> registration = new Registration<>(snapshot, listener);
        registrations.add(registration);
        registration.check();
        return registration;
    }

    private final class Registration<T> implements ListenerRegistration {
        private final Supplier<T> snapshot;
        private final EventListener<? super T> listener;
        private Object last = new Object();
        private volatile boolean removed;

        Registration(Supplier<T> snapshot, EventListener<? super T> listener) {
            this.snapshot = snapshot;
            this.listener = listener;
        }

        /** Posts the current snapshot when it differs from the last one posted. */
        void check() {
            T current = snapshot.get();
            if (Objects.equals(current, last)) return;
            last = current;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) listener.onEvent(current, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
