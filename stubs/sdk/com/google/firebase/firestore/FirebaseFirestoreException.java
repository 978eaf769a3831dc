// Stand-in for Cloud Firestore (not served here): an in-memory document store per collection
// name, living as long as the process. Only the members the app calls.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
