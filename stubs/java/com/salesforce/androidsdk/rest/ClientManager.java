// Stands in for the Salesforce Mobile SDK fork: ClientManager, its login options and its auth token provider.
package com.salesforce.androidsdk.rest;

import android.content.Context;
import android.os.Bundle;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.androidsdk.auth.OAuth2;

import java.net.URI;

public class ClientManager {

    private final boolean revokedTokenShouldLogout;

    /** Accounts are held by UserAccountManager; this keeps what a token refresh needs. */
    public ClientManager(Context ctx, String accountType, LoginOptions loginOptions, boolean revokedTokenShouldLogout) {
        this.revokedTokenShouldLogout = revokedTokenShouldLogout;
    }

    /** What the login screen needs to start an OAuth flow. */
    public static class LoginOptions {
        public final String loginUrl;
        public final String passcodeHash;
        public final String oauthCallbackUrl;
        public final String oauthClientId;
        public final String[] oauthScopes;

        public LoginOptions(String loginUrl, String passcodeHash, String oauthCallbackUrl, String oauthClientId,
                String[] oauthScopes) {
            this.loginUrl = loginUrl;
            this.passcodeHash = passcodeHash;
            this.oauthCallbackUrl = oauthCallbackUrl;
            this.oauthClientId = oauthClientId;
            this.oauthScopes = oauthScopes;
        }

        public Bundle asBundle() {
            Bundle options = new Bundle();
            options.putString("loginUrl", loginUrl);
            options.putString("passcodeHash", passcodeHash);
            options.putString("oauthCallbackUrl", oauthCallbackUrl);
            options.putString("oauthClientId", oauthClientId);
            options.putStringArray("oauthScopes", oauthScopes);
            return options;
        }
    }

    /** Gets a new access token with the current user's refresh token and keeps it in the current user. */
    public static class AccMgrAuthTokenProvider implements RestClient.AuthTokenProvider {
        private final ClientManager clientManager;
        private String refreshToken;

        public AccMgrAuthTokenProvider(ClientManager clientManager, String authToken, String refreshToken) {
            this.clientManager = clientManager;
            this.refreshToken = refreshToken;
        }

        @Override
        public synchronized String getNewAuthToken() {
            UserAccountManager manager = UserAccountManager.getInstance();
            UserAccount ua = manager.getCurrentUser();
            if (ua == null || refreshToken == null) {
                return null;
            }
            try {
                OAuth2.TokenEndpointResponse tr = OAuth2.refreshAuthToken(HttpAccess.DEFAULT,
                        new URI(ua.getLoginServer()), ua.getClientId(), refreshToken, null);
                String newRefresh = tr.refreshToken != null ? tr.refreshToken : refreshToken;
                manager.setCurrentUserAccount(new UserAccount(tr.authToken, newRefresh, ua.getLoginServer(),
                        ua.getIdUrl(), ua.getInstanceServer(), ua.getOrgId(), ua.getUserId(), ua.getUsername(),
                        ua.getAccountName(), ua.getClientId(), ua.getCommunityId(), ua.getCommunityUrl()));
                refreshToken = newRefresh;
                return tr.authToken;
            } catch (OAuth2.OAuthFailedException e) {
                if (e.isRefreshTokenInvalid() && clientManager.revokedTokenShouldLogout) {
                    SalesforceSDKManager.getInstance().logout(null, false);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static class AccountInfoNotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AccountInfoNotFoundException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
