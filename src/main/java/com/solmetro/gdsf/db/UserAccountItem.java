/*
 * Extends the SDK user account with its database row id and a current-user flag. AccountDataSource
 * stores that flag in the status column, where 1 marks the current account.
 */
package com.solmetro.gdsf.db;

import com.salesforce.androidsdk.accounts.UserAccount;

public class UserAccountItem extends UserAccount {

	public final static String ACCOUNT_ID = "_id";

	public final static String USER_STATUS = "userStatus";

	/**
	 * Defaults to 0, so items built with the shorter constructor are not marked current unless set
	 * later.
	 */
	private short isCurUser = 0;

	private long mDbId;

	public short getIsCurUser() {
		return isCurUser;
	}

	public void setIsCurUser(short isCurUser) {
		this.isCurUser = isCurUser;
	}

	public UserAccountItem(String authToken, String refreshToken,
			String loginServer, String idUrl, String instanceServer,
			String orgId, String userId, String username, String accountName,
			String clientId, String communityId, String communityUrl) {
		super(authToken, refreshToken, loginServer, idUrl, instanceServer,
				orgId, userId, username, accountName, clientId, communityId,
				communityUrl);

	}

	/**
	 * Used when rebuilding from a row: curUser comes from the status column and dbId from _id.
	 */
	public UserAccountItem(String authToken, String refreshToken,
			String loginServer, String idUrl, String instanceServer,
			String orgId, String userId, String username, String accountName,
			String clientId, String communityId, String communityUrl,
			short curUser, long dbId) {
		super(authToken, refreshToken, loginServer, idUrl, instanceServer,
				orgId, userId, username, accountName, clientId, communityId,
				communityUrl);

		setIsCurUser(curUser);
		setDbId(dbId);
	}

	public long getDbId() {
		return mDbId;
	}

	public void setDbId(long mDbId) {
		this.mDbId = mDbId;
	}

}
