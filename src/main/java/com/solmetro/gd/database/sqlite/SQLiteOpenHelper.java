/*
 * Opens a database file in the container directory's "databases" folder on first use. When the
 * stored schema version differs from the wanted one, it runs the subclass's onCreate or onUpgrade
 * inside a single transaction, then caches the wrapper. getWritableDatabase is the one entry
 * point; subclasses supply the two callbacks.
 */
package com.solmetro.gd.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.solmetro.gd.runtime.GDRuntime;

import java.io.File;

/**
 * Opens, creates and upgrades a database of the secure container. Its file lies in the container directory, not
 * in the application's databases folder (which the app clears at every start).
 */
public abstract class SQLiteOpenHelper {

    private final String name;
    private final CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    /**
     * The context is not kept; the file's location comes from GDRuntime's container directory when
     * the database is opened.
     */
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        // The cached wrapper is reused while its connection is open; a closed one falls through
        // and the file is reopened.
        if (database != null && database.isOpen()) {
            return database;
        }
        File dir = new File(GDRuntime.getInstance().getContainerDir(), "databases");
        dir.mkdirs();
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(dir, name), factory);
        SQLiteDatabase wrapped = new SQLiteDatabase(db);
        int current = db.getVersion();
        // Stored version 0 means a new file: for example, stored 0 with wanted 3 runs onCreate,
        // and stored 2 runs onUpgrade(2, 3). Any other nonzero difference also goes to onUpgrade.
        // Because the version is set inside the same transaction, a throwing callback rolls back
        // its changes and the version, so the next call tries again.
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(wrapped);
                } else {
                    onUpgrade(wrapped, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = wrapped;
        return database;
    }
}
