package com.solmetro.launcher.presence;

import com.solmetro.launcher.comms.RequestBody;
import com.solmetro.launcher.comms.ServiceRequest;

class PresenceRequest extends ServiceRequest {

    private final String authToken;

    public PresenceRequest(String tagString, HttpMethod method, String url, RequestHeader[] requestHeaders, RequestBody requestBody, String authToken) {
        super(tagString, method, url, requestHeaders, requestBody);
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean hasAuthToken() {
        return authToken != null;
    }
}
