// Stands in for the Salesforce Mobile SDK fork: UserAccount, one signed-in Salesforce user.
package com.salesforce.androidsdk.accounts;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

    private final String authToken;
    private final String refreshToken;
    private final String loginServer;
    private final String idUrl;
    private final String instanceServer;
    private final String orgId;
    private final String userId;
    private final String username;
    private final String accountName;
    private final String clientId;
    private final String communityId;
    private final String communityUrl;

    public UserAccount(String authToken, String refreshToken, String loginServer, String idUrl,
            String instanceServer, String orgId, String userId, String username, String accountName,
            String clientId, String communityId, String communityUrl) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.loginServer = loginServer;
        this.idUrl = idUrl;
        this.instanceServer = instanceServer;
        this.orgId = orgId;
        this.userId = userId;
        this.username = username;
        this.accountName = accountName;
        this.clientId = clientId;
        this.communityId = communityId;
        this.communityUrl = communityUrl;
    }

    public String getAuthToken() { return authToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getLoginServer() { return loginServer; }
    public String getIdUrl() { return idUrl; }
    public String getInstanceServer() { return instanceServer; }
    public String getOrgId() { return orgId; }
    public String getUserId() { return userId; }
    public String getUsername() { return username; }
    public String getAccountName() { return accountName; }
    public String getClientId() { return clientId; }
    public String getCommunityId() { return communityId; }
    public String getCommunityUrl() { return communityUrl; }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("authToken", authToken);
            object.put("refreshToken", refreshToken);
            object.put("loginServer", loginServer);
            object.put("idUrl", idUrl);
            object.put("instanceServer", instanceServer);
            object.put("orgId", orgId);
            object.put("userId", userId);
            object.put("username", username);
            object.put("accountName", accountName);
            object.put("clientId", clientId);
            object.put("communityId", communityId);
            object.put("communityUrl", communityUrl);
        } catch (JSONException e) {
            // put() fails only on non-finite numbers
        }
        return object;
    }
}
