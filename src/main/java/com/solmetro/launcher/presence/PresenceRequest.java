/*
 * A service request that also remembers the push token placed in its header, or null. Response
 * handling uses it to tell whether push was used and to invalidate exactly that token.
 */
package com.solmetro.launcher.presence;

import com.solmetro.launcher.comms.RequestBody;
import com.solmetro.launcher.comms.ServiceRequest;

class PresenceRequest extends ServiceRequest {

    private final String gnpToken;

    public PresenceRequest(String tagString, HttpMethod method, String url, RequestHeader[] requestHeaders, RequestBody requestBody, String gnpToken) {
        super(tagString, method, url, requestHeaders, requestBody);
        this.gnpToken = gnpToken;
    }

    public String getGnpToken() {
        return gnpToken;
    }

    public boolean hasGnpToken() {
        return gnpToken != null;
    }
}
