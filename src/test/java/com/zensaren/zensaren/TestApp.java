// Test helper over the STAND-INS: the school's web API (stubs/server SchoolServer, serving
// stubs/school-data.json) and Firestore (stubs/firestore). It plays the parts a login and the
// school's backend would: a session in the settings, and the Firestore documents the screens listen to.
package com.zensaren.zensaren;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.stubs.SchoolServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class TestApp {

    private static SchoolServer server;

    private TestApp() {
    }

    /** One server per test JVM (per Robolectric sandbox) on stubs/school-data.json (or -Dschool.data=...). */
    public static synchronized SchoolServer server() {
        if (server == null) {
            server = SchoolServer.start(new File(System.getProperty("school.data", "stubs/school-data.json")));
            final SchoolServer s = server;
            Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        }
        return server;
    }

    /** Idles the main looper (Volley answers, Firestore snapshots) until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("TestApp.waitFor: condition still false after 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("TestApp.waitFor interrupted", e);
            }
        }
    }

    /** The session's parent user: the first user of the data file. */
    public static JSONObject user() {
        try {
            return server().data().getJSONArray("users").getJSONObject(0);
        } catch (JSONException e) {
            throw new IllegalStateException("school data has no users", e);
        }
    }

    /** The session user's children in the data file (the first is the session's child). */
    public static JSONArray children() {
        try {
            JSONArray all = server().data().getJSONArray("children"), mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("idParent") == user().getInt("id")) mine.put(all.getJSONObject(i));
            }
            return mine;
        } catch (JSONException e) {
            throw new IllegalStateException("school data has no children", e);
        }
    }

    /** Stores a logged-in session as a login would: ids, avatar status, domain, and the children in table_child. */
    public static void session(Context context) {
        try {
            JSONObject user = user();
            JSONArray children = children();
            JSONObject child = children.getJSONObject(0);
            SettingsManager settings = new SettingsManager(context);
            settings.setIdSchool(server().data().getJSONObject("school").getInt("id"));
            settings.setIdParentUser(user.getInt("id"));
            settings.setIdBranchOffice(user.getInt("idBranchOffice"));
            settings.setIdChildUser(child.getInt("id"));
            settings.setAvatarStatus(child.optString("avatarStatus", "N"));
            settings.setFbDomain(server().domain());
            CoreDataManager db = new CoreDataManager(context);
            db.deleteAll("table_child");
            for (int i = 0; i < children.length(); i++) {
                JSONObject c = children.getJSONObject(i);
                db.insertChild(c.getInt("idSchool"), c.getInt("id"), c.getInt("idBranchOffice"),
                        c.optString("avatarStatus", "N"), c.getString("name"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("school data lacks a session field", e);
        }
    }

    /**
     * Sets the Firestore documents the screens listen to: schools/<id> (domain -> the server),
     * users/<id> and branchOffices/<id> for every user and branch office of the data file.
     */
    public static void documents() {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            JSONObject school = server().data().getJSONObject("school");
            Map<String, Object> doc = new HashMap<>();
            doc.put("domain", server().domain());
            doc.put("logo", "1");
            doc.put("version", 1L);
            doc.put("status", "S");
            db.collection("schools").document(String.valueOf(school.getInt("id"))).set(doc);
            JSONArray users = server().data().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                doc = new HashMap<>();
                doc.put("feed", "1");
                doc.put("notification", "1");
                doc.put("status", "S");
                doc.put("popup", "N");
                db.collection("users").document(String.valueOf(users.getJSONObject(i).getInt("id"))).set(doc);
            }
            JSONArray offices = school.getJSONArray("branchOffices");
            for (int i = 0; i < offices.length(); i++) {
                doc = new HashMap<>();
                doc.put("feed", "1");
                doc.put("notification", "1");
                doc.put("status", "S");
                doc.put("contact", "1");
                doc.put("functions", "1");
                db.collection("branchOffices").document(String.valueOf(offices.getJSONObject(i).getInt("id"))).set(doc);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("school data lacks a document field", e);
        }
    }
}
