/*
 * Wraps a platform SQLite database and hands every call straight to it, so code working with a
 * container database goes through this type alone. Instances come only from SQLiteOpenHelper,
 * which opens the file, runs creation or upgrade, and keeps the wrapper for reuse.
 */
package com.solmetro.gd.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A database of the secure container (kept in the container directory); see <code>SQLiteOpenHelper</code>.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    /**
     * Package-private, so only code in this package, such as the open helper, can wrap a
     * connection.
     */
    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * SQLiteOpenHelper asks this to decide whether its cached wrapper can be returned again or the
     * file must be reopened.
     */
    boolean isOpen() {
        return db.isOpen();
    }

}
