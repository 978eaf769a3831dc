// Stand-in for Cloud Firestore (not served here): an in-memory document store per collection
// name, living as long as the process. Only the members the app calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final List<DocumentSnapshot> documents = new ArrayList<>();
    private final List<EventListener<QuerySnapshot>> listeners = new ArrayList<>();

    /** Stores the fields under a new id; listeners get one snapshot with this ADDED change. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        DocumentSnapshot doc = new DocumentSnapshot(id, new HashMap<>(data));
        QuerySnapshot snap;
        List<EventListener<QuerySnapshot>> targets;
        synchronized (this) {
            documents.add(doc);
            snap = new QuerySnapshot(new ArrayList<>(documents),
                    Collections.singletonList(new DocumentChange(DocumentChange.Type.ADDED, doc)));
            targets = new ArrayList<>(listeners);
        }
        for (EventListener<QuerySnapshot> l : targets) deliver(l, snap);
        return Tasks.forResult(new DocumentReference(id));
    }

    public synchronized Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(new ArrayList<>(documents), addedChanges()));
    }

    /** First a snapshot of every document (each ADDED), then one per later write. */
    public synchronized ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        listeners.add(listener);
        deliver(listener, new QuerySnapshot(new ArrayList<>(documents), addedChanges()));
        return () -> {
            synchronized (CollectionReference.this) {
                listeners.remove(listener);
            }
        };
    }

    private List<DocumentChange> addedChanges() {
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot d : documents) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
        return changes;
    }

    private void deliver(EventListener<QuerySnapshot> listener, QuerySnapshot snap) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean live;
            synchronized (this) {
                live = listeners.contains(listener);
            }
            if (live) listener.onEvent(snap, null);
        });
    }
}
