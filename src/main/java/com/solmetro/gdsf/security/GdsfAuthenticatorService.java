/*
 * Android account-authenticator service: onBind returns the binder of a lazily created
 * Authenticator, but only for the authenticator action. addAccount, and getAuthToken when the
 * refresh token is invalid, both reply with an intent that starts the SDK's login activity, and
 * building that intent first calls Utils.releaseAndRemoveDirectory. getAuthToken answers only for
 * the Account that GdsfClientManager builds for the current user. It refreshes the access token
 * over OAuth2, stores the updated UserAccount as current and returns the new token with account
 * details. The remaining authenticator callbacks return null.
 */
package com.solmetro.gdsf.security;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.androidsdk.auth.OAuth2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class GdsfAuthenticatorService extends Service {
	
	/**
	 * Bundle keys that getAuthToken puts in its result next to AccountManager's own keys.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_ORG_ID = "orgId";
	public static final String KEY_INSTANCE_URL = "instanceUrl";
	public static final String KEY_LOGIN_URL = "loginUrl";
	public static final String KEY_REFRESH_TOKEN = "loginUrl";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_CLIENT_SECRET = "clientSecret";
	public static final String KEY_ID_URL = "id";
	private static final String TAG = "GdsfAuthenticatorService";
	
	private static class Authenticator extends AbstractAccountAuthenticator {
		private final Context context;

		Authenticator(Context ctx) {
			super(ctx);
			context = ctx;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			Log.i(TAG + ".Authenticator:addAccount", "Options: " + options);
			// When the request comes from the system Settings app, the SDK's login options are
			// merged into options so that the login intent carries them.
			if(isAddFromSettings(options)) {
				options.putAll(SalesforceSDKManager.getInstance().getLoginOptions().asBundle());				
			}
			return makeAuthIntentBundle(response, options);
		}

		private boolean isAddFromSettings(Bundle options) {
			// containsKey is checked first so that equals is only reached when the key is present.
			return (options.containsKey("androidPackageName") && options.getString("androidPackageName").equals("com.android.settings"));
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
			Log.i(TAG + ".Authenticator:getAuthToken", "Get auth token for " + account.name);
			final UserAccountManager accountManager = SalesforceSDKManager.getInstance().getUserAccountManager();
			UserAccount userAccount = accountManager.getCurrentUser();
			// Returns null when there is no current user, or when the requested Account differs
			// from the one GdsfClientManager builds. That Account exists only if the current user
			// has an auth token, instance server, user id and org id, and Account equality
			// compares name and type.
			if (userAccount == null || !account.equals(new GdsfClientManager(context, null).getAccount())) {
				return null;
			}
			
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
			Bundle resBundle = new Bundle();
			
			try {
				Log.i(TAG + ".Authenticator:refreshAuthToken...", "");
				// The refresh uses the stored login server, client id and refresh token, and
				// passes null as the last argument.
				OAuth2.TokenEndpointResponse tr = OAuth2.refreshAuthToken(HttpAccess.DEFAULT, new URI(loginServer), clientId, refreshToken, null);
				Log.i(TAG + ".Authenticator:getAuthToken", "get OAuth2.TokenEndpointResponse");
				// Every field is copied from the existing account except the tokens. If the
				// response carries no refresh token (tr.refreshToken is null), the old refresh
				// token is kept.
				SalesforceSDKManager.getInstance().getUserAccountManager().setCurrentUserAccount(new UserAccount(tr.authToken, tr.refreshToken != null ? tr.refreshToken : refreshToken, loginServer, idUrl, instanceServer, orgId, userId, username, accountName, clientId, communityId, communityUrl));
				resBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				resBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				resBundle.putString(AccountManager.KEY_AUTHTOKEN, tr.authToken);
				resBundle.putString(KEY_LOGIN_URL, loginServer);
				resBundle.putString(KEY_INSTANCE_URL, instanceServer);
				resBundle.putString(KEY_CLIENT_ID, clientId);
				resBundle.putString(KEY_USERNAME, username);
				resBundle.putString(KEY_USER_ID, userId);
				resBundle.putString(KEY_ORG_ID, orgId);
				// A null value is stored under the secret key.
				resBundle.putString(KEY_CLIENT_SECRET, null);
			} catch (ClientProtocolException e) {
				// Transport and URI failures are logged and rethrown as NetworkErrorException, the
				// only checked exception this callback may throw.
				Log.w("Authenticator:getAuthToken", "", e);
				throw new NetworkErrorException(e);
			} catch (IOException e) {
				Log.w("Authenticator:getAuthToken", "", e);
				throw new NetworkErrorException(e);
			} catch (URISyntaxException e) {
				Log.w("Authenticator:getAuthToken", "", e);
				throw new NetworkErrorException(e);
			} catch (OAuth2.OAuthFailedException e) {
				// An invalid refresh token replaces the result with the login intent so that the
				// user signs in again. Any other OAuth failure is returned as an AccountManager
				// error code and message.
				if (e.isRefreshTokenInvalid()) {
					Log.i("Authenticator:getAuthToken", "Invalid Refresh Token: (Error: " + e.response.error + ", Status Code: " + e.httpStatusCode + ")");
					resBundle = makeAuthIntentBundle(response, options);
				} else {
					resBundle.putString(AccountManager.KEY_ERROR_CODE, e.response.error);
					resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, e.response.errorDescription);
				}
			}

			return resBundle;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
			return null;
		}

		/**
		 * Builds the KEY_INTENT reply that AccountManager uses to launch the login activity on the
		 * caller's behalf.
		 */
		private Bundle makeAuthIntentBundle(AccountAuthenticatorResponse response, Bundle options) {
			Bundle reply = new Bundle();
			Intent i = new Intent(context, SalesforceSDKManager.getInstance().getLoginActivityClass());
			Log.i( "GdsfAuthenticatorService", "releaseAndRemoveDirectory before call LoginActivity" );
			com.solmetro.gdsf.Utils.releaseAndRemoveDirectory();
			// SINGLE_TOP reuses the login activity if it is already on top instead of stacking a
			// second one.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The response travels with the intent so that the login activity can report its
			// result back to AccountManager.
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			if (options != null) {
				i.putExtras(options);
			}
			reply.putParcelable(AccountManager.KEY_INTENT, i);
			return reply;
		}
	}

	private Authenticator authenticator = null;

	/**
	 * Created on first use and kept for the lifetime of this service instance.
	 */
	protected Authenticator getAuthenticator() {
		if (authenticator == null) {
			authenticator = new Authenticator(this);
		}

		return authenticator;
	}
	
	@Override
	public void onTaskRemoved (Intent rootIntent) {
		Log.i(TAG, "onTaskRemoved:" + rootIntent.getAction());
	}
	
	@Override
	public void onTrimMemory (int level) {
		Log.i(TAG, "onTrimMemory with level:" + level);
	}
	@Override
	public void onDestroy () {
		Log.i(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind intent:" + intent.getAction());
		// Any other bind action gets a null binder.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
	           return getAuthenticator().getIBinder();
	       }
	       return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i( TAG, "onUnbind:" + (intent == null?"<null>":intent.toString()));
        
		// The service stops once a client unbinds. Returning false means onRebind is not called
		// for later binds.
		stopSelf();
        return false;
	}
}
