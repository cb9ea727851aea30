// STAND-IN for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves.
// Keeps documents in memory and delivers snapshots to listeners on the main thread. Only the members
// this app calls, plus DocumentReference.set (to change documents) and reset() (for tests).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // "collection/id" -> document fields
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    // "collection/id" -> live listeners of that document
    private final Map<String, List<Registration>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Tests: drops every document and listener (pending snapshots are not delivered). */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                for (List<Registration> l : instance.listeners.values()) {
                    for (Registration r : l) r.active = false;
                }
                instance.listeners.clear();
                instance.documents.clear();
            }
        }
        instance = null;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- used by DocumentReference ----

    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        Registration reg = new Registration(path, listener);
        List<Registration> l = listeners.get(path);
        if (l == null) {
            l = new ArrayList<>();
            listeners.put(path, l);
        }
        l.add(reg);
        deliver(reg, snapshot(path));
        return reg;
    }

    synchronized void put(String path, Map<String, Object> data) {
        documents.put(path, new HashMap<>(data));
        DocumentSnapshot snap = snapshot(path);
        List<Registration> l = listeners.get(path);
        if (l != null) {
            for (Registration reg : l) deliver(reg, snap);
        }
    }

    private DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(data == null ? null : new HashMap<>(data));
    }

    // Posted, never called inline: the snapshot arrives after the call that caused it.
    private void deliver(final Registration reg, final DocumentSnapshot snap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reg.active) reg.listener.onEvent(snap, null);
            }
        });
    }

    private class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                List<Registration> l = listeners.get(path);
                if (l != null) l.remove(this);
            }
        }
    }
}
