// Stand-in for Cloud Firestore (not served here): an in-memory document store per collection
// name, living as long as the process. Only the members the app calls.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** Each reader answers null where the field is absent or holds another type. */
    public String getString(String field) {
        return get(field, String.class);
    }

    public Timestamp getTimestamp(String field) {
        return get(field, Timestamp.class);
    }

    public Long getLong(String field) {
        Number n = get(field, Number.class);
        return n instanceof Long || n instanceof Integer ? n.longValue() : null;
    }

    private <T> T get(String field, Class<T> type) {
        Object v = data.get(field);
        return type.isInstance(v) ? type.cast(v) : null;
    }
}
