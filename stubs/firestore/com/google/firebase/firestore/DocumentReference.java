// STAND-IN for Cloud Firestore's DocumentReference (see FirebaseFirestore.java): listen to one document
// and replace its fields with set(); listeners get the new snapshot posted to the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The listener first gets the current snapshot (exists() false if there is no document). */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }

    /** Replaces the document's fields and delivers the new snapshot to its listeners. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.put(path, data);
        return Tasks.forResult(null);
    }
}
