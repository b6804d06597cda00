// Stands in for the Salesforce Mobile SDK fork: RestResponse, the answer to a RestRequest.
package com.salesforce.androidsdk.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class RestResponse {

    private final int statusCode;
    private final String body;

    public RestResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject asJSONObject() throws JSONException {
        return new JSONObject(body);
    }
}
