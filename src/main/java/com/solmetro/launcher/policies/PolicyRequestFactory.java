/*
 * Builds requests against the launcher's jsonstore record on the configured server: a GET for all
 * stored policies and a PUT carrying one package's policies. Each request is tagged with its
 * PolicyRequestType name, which PolicySyncService.onResponse turns back into the type with valueOf
 * to choose how to handle the response.
 */
package com.solmetro.launcher.policies;

import com.solmetro.launcher.comms.MediaType;
import com.solmetro.launcher.comms.RequestBody;
import com.solmetro.launcher.comms.ServiceRequest;

import org.json.JSONObject;

class PolicyRequestFactory {
    private final String baseUrl, authToken;

    enum PolicyRequestType {REQUEST_POLICIES_ALL, REQUEST_POLICIES_PACKAGE, REQUEST_STORE_PACKAGE_POLICIES, REQUEST_UPDATE_PACKAGE_POLICIES}

    PolicyRequestFactory(String serverUrl, String token) {
        baseUrl = serverUrl;
        authToken = token;
    }

    public ServiceRequest buildPutRequest(JSONObject body) {
        return new ServiceRequest(PolicyRequestType.REQUEST_UPDATE_PACKAGE_POLICIES.toString(),
                ServiceRequest.HttpMethod.PUT,
                String.format("%s/jsonstore/launcher%s",  baseUrl, ""),
                authHeaders(),
                new RequestBody(MediaType.JSON, body));
    }

    /**
     * Every request carries the auth token found during configuration and a USER scope header.
     */
    protected ServiceRequest.RequestHeader[] authHeaders() {
        return new ServiceRequest.RequestHeader[] { new ServiceRequest.RequestHeader("X-Good-GD-AuthToken", authToken), new ServiceRequest.RequestHeader("X-Good-GEMS-Scope", "USER") };
    }

    public ServiceRequest buildGetRequest() {
        return new ServiceRequest(PolicyRequestType.REQUEST_POLICIES_ALL.toString(), ServiceRequest.HttpMethod.GET, String.format("%s/jsonstore/launcher%s", baseUrl, ""), authHeaders(), null);
    }
}
