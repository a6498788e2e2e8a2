// Stand-in for the Firestore SDK: a copy of one document's fields at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    /** fields null: the document does not exist. */
    @SuppressWarnings("unchecked")
    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.data = (Map<String, Object>) FirebaseFirestore.convert(fields);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    /** field may be a dotted path into nested maps ("offer.sdp"). */
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        return FirebaseFirestore.convert(value);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    /**
     * A new object made with the no-argument constructor (a Kotlin data class whose properties all
     * have defaults), then each stored field set on the Java field of the same name; numbers are
     * fitted to the field's type and a Timestamp to a Date field. Null when the document is missing.
     */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            // Fields are matched here only by declared Java field name, private ones included, and
            // getters, setters, @PropertyName, @DocumentId and @Exclude are ignored, though
            // Firestore's mapper honours all of them.
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Field field;
                try {
                    field = valueType.getDeclaredField(entry.getKey());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                // Nested maps and lists are set as they are stored, whereas Firestore builds the
                // field's declared class from them.
                field.set(object, fit(entry.getValue(), field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map document " + getId() + " to " + valueType.getName(), e);
        }
    }

    private static Object fit(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) return number.longValue();
            // A number outside the int range is narrowed here without error, while Firestore's
            // mapper throws for it.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value instanceof Timestamp && type == Date.class) return ((Timestamp) value).toDate();
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).reference.getPath().equals(reference.getPath())
                && Objects.equals(((DocumentSnapshot) o).data, data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference.getPath(), data);
    }
}
