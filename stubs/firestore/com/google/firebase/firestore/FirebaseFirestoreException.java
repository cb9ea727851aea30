// STAND-IN for Cloud Firestore's FirebaseFirestoreException (see FirebaseFirestore.java). The in-memory
// stand-in never fails, so listeners always get null here.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
