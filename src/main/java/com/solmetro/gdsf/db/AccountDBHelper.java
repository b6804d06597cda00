/*
 * Owns the SQLite database that stores signed-in user accounts, one row per account. One shared
 * instance is created on first request. The create statement builds the accounts table, and any
 * version change drops that table and rebuilds it empty.
 */
package com.solmetro.gdsf.db;

import android.content.Context;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;
import com.solmetro.gd.database.sqlite.SQLiteOpenHelper;
import com.solmetro.gdsf.logging.Log;

public class AccountDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_ACCOUNTS = "accounts";

	private static final String TEXT_PATCH = " text,";

	/**
	 * Each TEXT_PATCH appends " text,", so this expands to accountName text, authToken text, and
	 * so on through userId text, userStatus short. AccountDataSource reads columns in its own
	 * projection order, not this one.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_ACCOUNTS + "(_id integer primary key autoincrement, "
			+ "accountName" + TEXT_PATCH + "authToken"
			+ TEXT_PATCH + "clientId" + TEXT_PATCH
			+ "communityId" + TEXT_PATCH + "communityUrl"
			+ TEXT_PATCH + "idUrl" + TEXT_PATCH
			+ "instanceServer" + TEXT_PATCH
			+ "loginServer" + TEXT_PATCH + "orgId"
			+ TEXT_PATCH + "username" + TEXT_PATCH
			+ "refreshToken" + TEXT_PATCH + "userId"
			+ TEXT_PATCH + UserAccountItem.USER_STATUS + " short" + ")";

	private static final String DATABASE_NAME = "gdsfaccounts.db";

	private static final int DATABASE_VERSION = 1;

	private static AccountDBHelper instance = null;

	private AccountDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so concurrent first calls create a single helper; the context passed on the
	 * first call is the one kept, and later contexts are ignored.
	 */
	public static synchronized AccountDBHelper getAccountDBHelper(
			Context context) {
		if (instance == null) {
			instance = new AccountDBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(AccountDBHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
		onCreate(db);
	}

}
