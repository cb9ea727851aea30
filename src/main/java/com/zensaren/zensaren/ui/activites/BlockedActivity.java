/*
 * Shows a blocking screen and watches three Firestore documents, the school, the parent user and
 * the branch office, each keyed by an ID from SettingsManager. Each listener stores the trimmed
 * status field of its document and then checks all three. Only when every one equals "S" does it
 * clear the blocked flag, open MainActivity and finish. Failed reads, missing documents and
 * missing fields leave the stored status unchanged, so the screen stays. Back sends the user to
 * the home screen instead of leaving the block.
 */
package com.zensaren.zensaren.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;

import java.util.ArrayList;
import java.util.List;

public class BlockedActivity extends AppCompatActivity {

    FirebaseFirestore db;
    /**
     * Every registration is kept here so onDestroy can remove all three.
     */
    List<ListenerRegistration> listeners = new ArrayList<>();

    /**
     * Statuses start empty, so no check can pass until all three listeners have delivered an "S"
     * document; the first callbacks to arrive only record their value.
     */
    String userStatus = "";
    String branchOfficeStatus = "";
    String schoolStatus = "";

    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        settingsManager = new SettingsManager(this);
        //Firebase
        setUpFirebase();
    }

    /**
     * The order of the three calls does not matter, because each callback repeats the full
     * three-way check after writing its own status.
     */
    public void setUpFirebase() {
        db = FirebaseFirestore.getInstance();

        getSchoolFirebase();

        getUserFirebase();

        getBranchOfficeFirebase();

    }

    public void getSchoolFirebase() {
        DocumentReference docRef = db.collection("schools")
                .document(String.valueOf(settingsManager.getIdSchool())
                );
        // Firestore calls the listener once with the current document and again on each change, so
        // a status flip on the server unblocks the app while this screen is open.
        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }
                try {
                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        // A document without a status field makes get return null and toString
                        // throw; the catch below swallows that and schoolStatus keeps its old
                        // value.
                        schoolStatus = snapshot.get("status").toString().trim();
                        // Example: school and user already "S", branch office "N": nothing
                        // happens; when the branch office document changes to "S", its own
                        // listener sees all three and leaves this screen.
                        if (schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S")) {
                            settingsManager.setHasBlocked(false);
                            Intent i = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        // Thrown only to reach the empty catch below, so a missing document just
                        // ends this callback.
                        throw new NullPointerException("Code 601 - School " + Constants.idSchool + " - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                }
            }

        }));
    }


    public void getUserFirebase() {
        DocumentReference docRef = db.collection("users")
                .document(String.valueOf(settingsManager.getIdParentUser()));
        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }
                try {
                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        userStatus = snapshot.get("status").toString().trim();

                        if (schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S")) {
                            settingsManager.setHasBlocked(false);
                            Intent i = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                }
            }

        }));
    }

    public void getBranchOfficeFirebase() {
        DocumentReference docRef = db.collection("branchOffices")
                .document(String.valueOf(settingsManager.getIdBranchOffice()));
        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }
                try {
                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        branchOfficeStatus = snapshot.get("status").toString().trim();
                        if (schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S")) {
                            settingsManager.setHasBlocked(false);
                            Intent i = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice() + " - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                }
            }

        }));

    }

    /* The snapshot listeners would otherwise outlive this screen and keep acting for it */
    @Override
    protected void onDestroy() {
        for (ListenerRegistration listener : listeners) listener.remove();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen as a new task and does not call super, so pressing back does
        // not return to the screen below this one; this activity stays in place.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

}
