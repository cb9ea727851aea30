// STAND-IN for Cloud Firestore's ListenerRegistration (see FirebaseFirestore.java): remove() stops
// further snapshots, including ones already posted but not yet delivered.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
