// Stand-in for Cloud Firestore (not served here): an in-memory document store per collection
// name, living as long as the process. Only the members the app calls.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, CollectionReference> collections = new HashMap<>();
    private FirebaseFirestoreSettings settings;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public synchronized CollectionReference collection(String path) {
        CollectionReference c = collections.get(path);
        if (c == null) {
            c = new CollectionReference();
            collections.put(path, c);
        }
        return c;
    }
}
