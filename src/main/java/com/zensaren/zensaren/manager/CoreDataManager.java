/*
 * Keeps four SQLite tables that mirror server data. Each insert method writes one row and returns
 * its new row id, or -1 when SQLite's insert fails. getAllData reads a table back in _id order,
 * and deleteAll empties one. Raising DATABASE_VERSION makes the helper drop every table and
 * rebuild them empty, so cached rows are discarded rather than migrated.
 */
package com.zensaren.zensaren.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of the feed, the functions, the notifications and the user's children. The
 * screens read the columns by position, so the column order of each table is fixed here.
 */
public class CoreDataManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zensaren.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Must name every table that onCreate makes, because onUpgrade drops only the listed ones and
     * SettingsManager.logout clears only these. A table left out would survive both.
     */
    public static final String[] TABLES = {"table_feed", "table_function", "table_notification", "table_child"};

    public CoreDataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column 0 is the row id; the readers start at column 1.
        db.execSQL("CREATE TABLE table_feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, idFeed INTEGER, title TEXT, "
                + "image TEXT, status TEXT, profilePic TEXT, timeStamp TEXT, url TEXT, aspectRatio TEXT, "
                + "btnTitle TEXT, btnType TEXT, btnData TEXT, receiver TEXT)");
        // Unlike the other tables, table_function has no server id column, so its rows are told
        // apart only by _id.
        db.execSQL("CREATE TABLE table_function (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, image TEXT, "
                + "color1 TEXT, color2 TEXT, url TEXT, multiUser TEXT, type TEXT, data TEXT, textColor TEXT)");
        db.execSQL("CREATE TABLE table_notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, idNotification INTEGER, "
                + "status TEXT, profilePic TEXT, timeStamp TEXT, linkType TEXT, linkData TEXT)");
        db.execSQL("CREATE TABLE table_child (_id INTEGER PRIMARY KEY AUTOINCREMENT, idSchool INTEGER, idChild INTEGER, "
                + "idBranchOffice INTEGER, avatarStatus TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate runs because its CREATE TABLE statements lack IF
        // NOT EXISTS and would fail on existing tables.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * All rows of the table, or those matching where/args when where is not empty, in the order
     * they were written.
     */
    public Cursor getAllData(String table, String where, String[] args) {
        // A null column list returns every column, with _id at position 0. Sorting by _id, which
        // AUTOINCREMENT never reuses, keeps insertion order even after deletes.
        return getReadableDatabase().query(table, null, (where == null || where.isEmpty()) ? null : where, args,
                null, null, "_id");
    }

    public void deleteAll(String table) {
        // A null where clause deletes every row but keeps the table and its AUTOINCREMENT counter,
        // so new ids continue after the old ones.
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Receiver is passed ninth but stored in the last column, after btnTitle, btnType and btnData.
     * ContentValues maps by name, so only the column order in onCreate matters to readers.
     */
    public long insertFeed(int id, String title, String image, String status, String profilePic, String timeStamp,
                           String url, String aspectRatio, String receiver, String btnTitle, String btnType, String btnData) {
        ContentValues values = new ContentValues();
        values.put("idFeed", id);
        values.put("title", title);
        values.put("image", image);
        values.put("status", status);
        values.put("profilePic", profilePic);
        values.put("timeStamp", timeStamp);
        values.put("url", url);
        values.put("aspectRatio", aspectRatio);
        values.put("btnTitle", btnTitle);
        values.put("btnType", btnType);
        values.put("btnData", btnData);
        values.put("receiver", receiver);
        return getWritableDatabase().insert("table_feed", null, values);
    }

    public long insertFunction(String title, String image, String color1, String color2, String url, String multiUser,
                               String type, String data, String textColor) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("image", image);
        values.put("color1", color1);
        values.put("color2", color2);
        values.put("url", url);
        values.put("multiUser", multiUser);
        values.put("type", type);
        values.put("data", data);
        values.put("textColor", textColor);
        return getWritableDatabase().insert("table_function", null, values);
    }

    public long insertNotification(int id, String status, String profilePic, String timeStamp, String linkType, String linkData) {
        ContentValues values = new ContentValues();
        values.put("idNotification", id);
        values.put("status", status);
        values.put("profilePic", profilePic);
        values.put("timeStamp", timeStamp);
        values.put("linkType", linkType);
        values.put("linkData", linkData);
        return getWritableDatabase().insert("table_notification", null, values);
    }

    /**
     * A child of the logged-in parent, as the login leaves it.
     */
    public long insertChild(int idSchool, int idChild, int idBranchOffice, String avatarStatus, String name) {
        // Each call adds a row and never replaces an earlier one with the same idChild, so a
        // repeated login duplicates children unless the table is cleared first.
        ContentValues values = new ContentValues();
        values.put("idSchool", idSchool);
        values.put("idChild", idChild);
        values.put("idBranchOffice", idBranchOffice);
        values.put("avatarStatus", avatarStatus);
        values.put("name", name);
        return getWritableDatabase().insert("table_child", null, values);
    }
}
