// Stand-in for Cloud Firestore (not served here): an in-memory document store per collection
// name, living as long as the process. Only the members the app calls.
package com.google.firebase.firestore;

public class DocumentReference {
    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
