// STAND-IN for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore.java): an immutable copy of
// one document's fields at the time of the change.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value, or null when the field or the document is missing. */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }
}
