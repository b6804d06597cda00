// Stands in for the Salesforce Mobile SDK fork: OAuth2, the token endpoint calls (here the refresh-token flow).
package com.salesforce.androidsdk.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2 {

    private static final String OAUTH_TOKEN_PATH = "/services/oauth2/token";

    /** Asks the login server for a new access token for the given refresh token. */
    public static TokenEndpointResponse refreshAuthToken(HttpAccess httpAccessor, URI loginServer, String clientId,
            String refreshToken, String clientSecret) throws OAuthFailedException, IOException {
        StringBuilder form = new StringBuilder("grant_type=refresh_token");
        form.append("&client_id=").append(URLEncoder.encode(String.valueOf(clientId), "UTF-8"));
        form.append("&refresh_token=").append(URLEncoder.encode(String.valueOf(refreshToken), "UTF-8"));
        if (clientSecret != null) {
            form.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
        }
        form.append("&format=json");
        URI uri = URI.create(loginServer.toString().replaceAll("/+$", "") + OAUTH_TOKEN_PATH);
        HttpAccess.Execution exec = httpAccessor.execute("POST", uri, null,
                "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
        if (exec.statusCode == 200) {
            try {
                return new TokenEndpointResponse(new JSONObject(exec.body));
            } catch (JSONException e) {
                throw new IOException("Bad token response: " + exec.body, e);
            }
        }
        throw new OAuthFailedException(new TokenErrorResponse(exec.body), exec.statusCode);
    }

    public static class TokenEndpointResponse {
        public String authToken;
        public String refreshToken;
        public String instanceUrl;
        public String idUrl;
        public String orgId;
        public String userId;
        public String communityId;
        public String communityUrl;

        public TokenEndpointResponse(JSONObject json) throws JSONException {
            authToken = json.getString("access_token");
            refreshToken = json.optString("refresh_token", null);
            instanceUrl = json.optString("instance_url", null);
            idUrl = json.optString("id", null);
            communityId = json.optString("sfdc_community_id", null);
            communityUrl = json.optString("sfdc_community_url", null);
            if (idUrl != null) {
                // the identity URL ends in /<orgId>/<userId>
                String[] parts = idUrl.split("/");
                if (parts.length >= 2) {
                    orgId = parts[parts.length - 2];
                    userId = parts[parts.length - 1];
                }
            }
        }
    }

    public static class TokenErrorResponse {
        public String error;
        public String errorDescription;

        public TokenErrorResponse(String body) {
            try {
                JSONObject json = new JSONObject(body);
                error = json.getString("error");
                errorDescription = json.optString("error_description", null);
            } catch (JSONException e) {
                errorDescription = body;
            }
        }
    }

    public static class OAuthFailedException extends Exception {
        public final TokenErrorResponse response;
        public final int httpStatusCode;

        public OAuthFailedException(TokenErrorResponse response, int httpStatusCode) {
            super(response.error + ": " + response.errorDescription);
            this.response = response;
            this.httpStatusCode = httpStatusCode;
        }

        public boolean isRefreshTokenInvalid() {
            return httpStatusCode == 400 || httpStatusCode == 401 || httpStatusCode == 403;
        }
    }
}
