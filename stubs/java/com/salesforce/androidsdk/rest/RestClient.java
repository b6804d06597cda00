// Stands in for the Salesforce Mobile SDK fork: RestClient, which sends REST requests to the user's instance
// with the user's access token.
package com.salesforce.androidsdk.rest;

import android.os.Handler;
import android.os.Looper;

import com.salesforce.androidsdk.auth.HttpAccess;

import java.net.URI;
import java.util.Collections;

/**
 * Sends each request to the instance URL with a bearer token, asking the token provider once for a
 * new token after a 401, while sendAsync runs sendSync on a new thread and posts the outcome to
 * the main looper.
 */
public class RestClient {

    private final ClientInfo clientInfo;
    private volatile String authToken;
    private final HttpAccess httpAccessor;
    private final AuthTokenProvider authTokenProvider;

    public RestClient(ClientInfo clientInfo, String authToken, HttpAccess httpAccessor,
            AuthTokenProvider authTokenProvider) {
        this.clientInfo = clientInfo;
        this.authToken = authToken;
        this.httpAccessor = httpAccessor;
        this.authTokenProvider = authTokenProvider;
    }

    /** Gives a new access token when the current one is refused, or null. */
    public interface AuthTokenProvider {
        String getNewAuthToken();
    }

    public interface AsyncRequestCallback {
        void onSuccess(RestRequest request, RestResponse response);

        void onError(Exception exception);
    }

    /** The signed-in user and the servers of the account. */
    public static class ClientInfo {
        public final String clientId;
        public final URI instanceUrl;
        public final URI loginUrl;
        public final URI identityUrl;
        public final String accountName;
        public final String username;
        public final String userId;
        public final String orgId;
        public final String communityId;
        public final String communityUrl;

        public ClientInfo(String clientId, URI instanceUrl, URI loginUrl, URI identityUrl, String accountName,
                String username, String userId, String orgId, String communityId, String communityUrl) {
            this.clientId = clientId;
            this.instanceUrl = instanceUrl;
            this.loginUrl = loginUrl;
            this.identityUrl = identityUrl;
            this.accountName = accountName;
            this.username = username;
            this.userId = userId;
            this.orgId = orgId;
            this.communityId = communityId;
            this.communityUrl = communityUrl;
        }
    }

    /** Sends the request on a background thread; the callback runs on the main thread. */
    public void sendAsync(final RestRequest request, final AsyncRequestCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RestResponse response = sendSync(request);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(request, response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }, "RestClient").start();
    }

    /** Sends the request; a refused token (401) is renewed once through the token provider. */
    public RestResponse sendSync(RestRequest request) throws Exception {
        RestResponse response = send(request);
        if (response.getStatusCode() == 401 && authTokenProvider != null) {
            String newToken = authTokenProvider.getNewAuthToken();
            if (newToken != null) {
                authToken = newToken;
                response = send(request);
            }
        }
        return response;
    }

    private RestResponse send(RestRequest request) throws Exception {
        URI uri = URI.create(clientInfo.instanceUrl.toString().replaceAll("/+$", "") + request.getPath());
        // Only the request's method and path are read here, so its body and its own headers never
        // reach the server, unlike the real SDK RestClient, which sends both.
        HttpAccess.Execution exec = httpAccessor.execute(request.getMethod().name(), uri,
                Collections.singletonMap("Authorization", "Bearer " + authToken), null, null);
        return new RestResponse(exec.statusCode, exec.body);
    }
}
