/*
 * Reads and writes user accounts in the accounts table, converting between SDK UserAccount objects
 * and rows. open must be called before any other method, because every query uses the writable
 * database it fetches. A row is identified by the pair of org id and user id. Adding an account
 * first deletes any row with that pair, then inserts, then reads it back. Rows whose status column
 * is 1 count as the current user, and addAccount always writes 1.
 */
package com.solmetro.gdsf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.accounts.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountDataSource {
	private AccountDBHelper dbHelper;

	private SQLiteDatabase database;
	/**
	 * Projection used by every query. cursorToAccount reads columns by position in this order,
	 * which puts refreshToken before username unlike the table, so the two must change together.
	 */
	private String[] allColumns = { UserAccountItem.ACCOUNT_ID,
			"accountName", "authToken",
			"clientId", "communityId",
			"communityUrl", "idUrl",
			"instanceServer", "loginServer",
			"orgId", "refreshToken",
			"username", "userId",
			UserAccountItem.USER_STATUS };
	
	
	static final String TAG = "AccountDataSource";

	public AccountDataSource(Context context) {
		dbHelper = AccountDBHelper.getAccountDBHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
	}
	
	/**
	 * Deletes every row matching the account's user id and org id, and ignores a null account. The
	 * warning is logged only when exactly one row was removed.
	 */
	public void removeAccount(UserAccount userAccount){
		if (userAccount != null) {
			int deleted = database.delete(
					AccountDBHelper.TABLE_ACCOUNTS, "userId=? and orgId=?",
					new String[] { String.valueOf(userAccount.getUserId()),
							String.valueOf(userAccount.getOrgId()) });
			if (1 == deleted) {
				Log.w(TAG, "Account deleted.");
			}
		}
	}
	
	public UserAccount addAccount(UserAccount userAccount){
		ContentValues values = new ContentValues();

		values.put("accountName", userAccount.getAccountName());
		values.put("authToken", userAccount.getAuthToken());
		values.put("clientId", userAccount.getClientId());
		values.put("communityId", userAccount.getCommunityId());
		values.put("communityUrl", userAccount.getCommunityUrl());
		values.put("idUrl", userAccount.getIdUrl());
		values.put("instanceServer", userAccount.getInstanceServer());
		values.put("loginServer", userAccount.getLoginServer());
		values.put("orgId", userAccount.getOrgId());
		values.put("refreshToken", userAccount.getRefreshToken());
		values.put("username", userAccount.getUsername());
		values.put("userId", userAccount.getUserId());
		
		values.put(UserAccountItem.USER_STATUS, 1);
		
		//when store new, delete the account first, in case exist before.
		removeAccount(userAccount);
		database.insert(AccountDBHelper.TABLE_ACCOUNTS, null, values);

		// Reads back the row just inserted, so the caller gets the stored values, including the
		// new autoincrement _id and status 1.
		Cursor cursor = database.query(AccountDBHelper.TABLE_ACCOUNTS,
				allColumns, "orgId=? and userId=?",
				new String[] { String.valueOf(userAccount.getOrgId()),
						String.valueOf(userAccount.getUserId()) }, null, null, null);

		cursor.moveToFirst();
		UserAccount ua = cursorToAccount(cursor);
		cursor.close();
		
		return ua;
	}

	public UserAccountItem getCurrentUserAccount() {
		UserAccountItem account = null;

		// Selects rows with status 1. When several match, a warning is logged and the first row
		// returned is used; when none match, the result is null.
		Cursor cursor = database.query(AccountDBHelper.TABLE_ACCOUNTS,
				allColumns, UserAccountItem.USER_STATUS + "=" + 1, null, null,
				null, null);

		cursor.moveToFirst();

		// size should be = 0 || 1
		int size = cursor.getCount();
		if (size != 0) {
			if (size > 1) {
				Log.w(this, "Multiple user is current");
			}
			account = cursorToAccount(cursor);
		}
		cursor.close();
		return account;
	}

	public List<UserAccountItem> getAllAccounts() {
		List<UserAccountItem> accounts = new ArrayList<UserAccountItem>();
		Cursor cursor = database.query(AccountDBHelper.TABLE_ACCOUNTS,
				allColumns, null, null, null, null, null);

		// Walks each row from first to after-last. On an empty table isAfterLast is true at once,
		// so an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserAccountItem account = cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}

	/**
	 * Overwrites the stored fields of the row keyed by org id and user id. The status column is
	 * not among the values, so the current-user flag keeps its stored value. Returns the row as
	 * re-read from the database.
	 */
	public UserAccountItem updateAccount(UserAccount userAccount) {
		ContentValues values = new ContentValues();

		values.put("accountName", userAccount.getAccountName());
		values.put("authToken", userAccount.getAuthToken());
		values.put("clientId", userAccount.getClientId());
		values.put("communityId", userAccount.getCommunityId());
		values.put("communityUrl", userAccount.getCommunityUrl());
		values.put("idUrl", userAccount.getIdUrl());
		values.put("instanceServer", userAccount.getInstanceServer());
		values.put("loginServer", userAccount.getLoginServer());
		values.put("orgId", userAccount.getOrgId());
		values.put("refreshToken", userAccount.getRefreshToken());
		values.put("username", userAccount.getUsername());
		values.put("userId", userAccount.getUserId());

		database.update(AccountDBHelper.TABLE_ACCOUNTS, values, "orgId=? and userId=?",
				new String[] { userAccount.getOrgId(), userAccount.getUserId() });

		Cursor cursor = database.query(AccountDBHelper.TABLE_ACCOUNTS,
				allColumns, "orgId=? and userId=?",
				new String[] { String.valueOf(userAccount.getOrgId()),
						String.valueOf(userAccount.getUserId()) }, null, null, null);

		cursor.moveToFirst();
		UserAccountItem ua = cursorToAccount(cursor);
		cursor.close();

		Log.d("updateAccount", Log.obfuscateFileName(ua.toJson().toString()));
		return ua;
	}

	/**
	 * Builds an item from the row at the cursor's current position, indexing columns by their
	 * place in allColumns; for example, index 13 is the status column and index 0 is _id.
	 */
	private UserAccountItem cursorToAccount(Cursor cursor) {

		short dbId = cursor.getShort(0);

		String accountName = cursor.getString(1);

		String authToken = cursor.getString(2);

		String clientId = cursor.getString(3);

		String communityId = cursor.getString(4);

		String communityUrl = cursor.getString(5);

		String idUrl = cursor.getString(6);

		String instanceServer = cursor.getString(7);

		String loginServer = cursor.getString(8);

		String orgId = cursor.getString(9);

		String refreshToken = cursor.getString(10);

		String userName = cursor.getString(11);

		String userId = cursor.getString(12);

		short userStatus = cursor.getShort(13);

		return new UserAccountItem(authToken, refreshToken,
				loginServer, idUrl, instanceServer, orgId, userId, userName,
				accountName, clientId, communityId, communityUrl, userStatus,
				dbId);
	}

}
