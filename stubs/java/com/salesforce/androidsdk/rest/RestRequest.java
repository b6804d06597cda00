// Stands in for the Salesforce Mobile SDK fork: RestRequest, one call to the Salesforce REST API.
package com.salesforce.androidsdk.rest;

public class RestRequest {

    /**
     * PATCH is not defined in this stub, unlike the SDK, whose record update requests use it.
     */
    public enum RestMethod { GET, POST, PUT, DELETE, HEAD }

    private final RestMethod method;
    private final String path;

    /** path is relative to the instance URL and may carry a query. */
    public RestRequest(RestMethod method, String path) {
        this.method = method;
        this.path = path;
    }

    public RestMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }
}
