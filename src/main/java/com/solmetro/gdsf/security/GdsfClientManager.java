/*
 * Connects the SDK's current UserAccount to REST access and to account-manager checks.
 * peekRestClient builds a RestClient from the current user's stored fields, swapping in
 * AppPolicyManager's login host when it differs from the stored one. getAccount returns a
 * fixed-name Account only when the same required fields are present, and the authenticator service
 * compares requests against it. createNewAccount stores a new current user. removeAccount clears
 * the SecurePreferences store named by the SDK account type.
 */
package com.solmetro.gdsf.security;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

import java.net.URI;
import java.net.URISyntaxException;

public class GdsfClientManager {

    /**
     * Passed into AccMgrAuthTokenProvider for token refresh; the authenticator service builds this
     * class with null here.
     */
    public ClientManager clientManager;
	private Context context;
	

	
	public GdsfClientManager( Context ctx , ClientManager clientManager) {
	     this.clientManager = clientManager;
	     context = ctx;
	}
	
	/**
	 * Returns a rest client for the current user account
	 *
	 * @return rest client, or null if there is no complete current user account
	 * @throws ClientManager.AccountInfoNotFoundException if a server URL is invalid
	 */
	public RestClient peekRestClient() {
		final UserAccountManager accountManager = UserAccountManager.getInstance();
		UserAccount userAccount = accountManager.getCurrentUser();
		if (userAccount == null) {
			return null;
		}
		Log.i("GdsfClientManager.peekRestClient", "with UA:" + Log.obfuscateFileName(userAccount.toJson().toString()));
		String authToken = userAccount.getAuthToken();
		String refreshToken = userAccount.getRefreshToken();
        String loginServer = userAccount.getLoginServer();
        String idUrl = userAccount.getIdUrl();
        String instanceServer = userAccount.getInstanceServer();
        String orgId = userAccount.getOrgId();
        String userId = userAccount.getUserId();
        String username = userAccount.getUsername();
        String accountName = userAccount.getAccountName();
        String clientId = userAccount.getClientId();
        String communityId = userAccount.getCommunityId();
        String communityUrl = userAccount.getCommunityUrl(); 
        // The policy's login host takes precedence: a stored server "a" with a policy host "b"
        // yields a client built against "b". A null stored server is left unchanged.
        if(loginServer!=null && !loginServer.equals(AppPolicyManager.getInstance().getLoginHost())){
        	Log.i("GdsfClientManager","Login host changed!");
        	loginServer = AppPolicyManager.getInstance().getLoginHost();
        }
        // The same four fields that getAccount requires; if any one is missing, no client is
        // built.
        if (authToken == null || instanceServer == null || userId == null || orgId == null) {
            return null;
        } else {
            try {
                // The provider is seeded with the current tokens so the RestClient can obtain a
                // fresh token through clientManager.
                final ClientManager.AccMgrAuthTokenProvider authTokenProvider = new ClientManager.AccMgrAuthTokenProvider(clientManager, authToken, refreshToken);
                final RestClient.ClientInfo clientInfo = new RestClient.ClientInfo(clientId, new URI(instanceServer), new URI(loginServer), new URI(idUrl), accountName, username, userId, orgId, communityId, communityUrl);
                return new RestClient(clientInfo, authToken, HttpAccess.DEFAULT, authTokenProvider);
            } catch (URISyntaxException e) {
                Log.w("ClientManager:peekRestClient", "Invalid server URL", e);
    			// A malformed instance, login or id URL surfaces as the unchecked
    			// AccountInfoNotFoundException.
    			throw new ClientManager.AccountInfoNotFoundException("invalid server url", e);
            }
        }
	}

	/**
	 * Sets the current user account from the given authentication information
	 *
	 * @param accountName
	 * @param username
	 * @param refreshToken
	 * @param authToken
	 * @param instanceUrl
	 * @param loginUrl
	 * @param idUrl
	 * @param clientId
	 * @param orgId
	 * @param userId
	 * @return always null
	 */
	public Bundle createNewAccount(String accountName, String username,
			String refreshToken, String authToken, String instanceUrl,
			String loginUrl, String idUrl, String clientId, String orgId,
			String userId, String passcodeHash, String clientSecret, String communityId, String communityUrl) {
        UserAccount ua = new UserAccount(authToken, refreshToken, loginUrl, idUrl, instanceUrl, orgId, userId, username, accountName, clientId, communityId, communityUrl);
        SalesforceSDKManager.getInstance().getUserAccountManager().setCurrentUserAccount(ua);
        return null;
	}

	/**
	 * Removes stored account
	 */
	public static void removeAccount() {
        Log.d("GdsfClientManager.removeAccount", "to remove");
        // removeAll clears only the in-memory map, and save then writes the empty map. While
        // GDStateHandler reports the permanent not-authorized state, save skips the write and the
        // file is left unchanged.
        SecurePreferences extras =  SecurePreferences.getPreferences(SalesforceSDKManager.getInstance().getAccountType());
        extras.removeAll();
        extras.save();
        Log.d("GdsfClientManager.removeAccount", "finish remove");
	}

	public Account getAccount() {
		final UserAccountManager accountManager = UserAccountManager.getInstance();
		UserAccount userAccount = accountManager.getCurrentUser();
		if (userAccount == null || userAccount.getAuthToken() == null || userAccount.getInstanceServer() == null ||userAccount.getUserId()==null|| userAccount.getOrgId() == null) {
			return null;
		} else {
			// The account name is constant and the type comes from the SDK, so equality with this
			// Account depends only on the required fields being present.
			return new Account("GD4SF", SalesforceSDKManager.getInstance().getAccountType());
		}
	}
}
