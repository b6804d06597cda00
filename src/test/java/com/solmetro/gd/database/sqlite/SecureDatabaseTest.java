/*
 * Checks that the package's own SQLiteOpenHelper and SQLiteDatabase run the usual create, insert,
 * update, delete and query steps while keeping the file inside the GD container. It also checks
 * that raising the version calls onUpgrade. Helper records each callback in calls so that their
 * order can be compared at the end.
 */
package com.solmetro.gd.database.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solmetro.gd.runtime.GDRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureDatabaseTest {
    final List<String> calls = new ArrayList<String>();

    class Helper extends SQLiteOpenHelper {
        Helper(Context context, int version) {
            super(context, "accounts.db", null, version);
        }

        public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            db.execSQL("create table accounts(_id integer primary key autoincrement, userId text, status short)");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + "-" + newVersion);
            // Upgrade drops the table and rebuilds it, so every row is lost.
            db.execSQL("DROP TABLE IF EXISTS accounts");
            onCreate(db);
        }
    }

    @Test
    public void databaseLivesInTheContainerAndIsCreatedThenUpgraded() {
        GDRuntime.getInstance().reset();
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new Helper(context, 1).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("userId", "005A");
        v.put("status", 1);
        db.insert("accounts", null, v);
        // v still holds status 1, so both rows start with status 1.
        v.put("userId", "005B");
        db.insert("accounts", null, v);
        // v is cleared so the update sets only status. 005B goes to 2, then 005A is deleted, which
        // leaves one row.
        v.clear();
        v.put("status", 2);
        assertEquals(1, db.update("accounts", v, "userId=?", new String[] {"005B"}));
        assertEquals(1, db.delete("accounts", "userId=?", new String[] {"005A"}));
        Cursor c = db.query("accounts", new String[] {"userId", "status"}, null, null, null, null, null, "5");
        assertTrue(c.moveToFirst());
        assertEquals("005B", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertFalse(c.moveToNext());
        c.close();

        assertTrue(new File(GDRuntime.getInstance().getContainerDir(), "databases/accounts.db").isFile());
        // The standard database path stays unused.
        assertFalse(context.getDatabasePath("accounts.db").exists());

        // Version 2 over the stored version 1 calls onUpgrade(1, 2). Its onCreate gives an empty
        // table and adds the final create to calls.
        SQLiteDatabase upgraded = new Helper(context, 2).getWritableDatabase();
        Cursor empty = upgraded.query("accounts", null, null, null, null, null, null);
        assertEquals(0, empty.getCount());
        empty.close();
        assertEquals("[create, upgrade 1-2, create]", calls.toString());
    }
}
