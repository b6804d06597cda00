/*
 * Holds the final fields of one HTTP call: method, URL, a tag, optional extra headers and an
 * optional body. HttpFetchHandler reads it to build the request, and RequestDispatcher hands it
 * back together with the response.
 */
package com.solmetro.launcher.comms;

public class ServiceRequest {
    private final HttpMethod method;
    private final String url;
    /**
     * Free-form label that toString prints in quotes.
     */
    private final String tag;
    private final RequestBody body;
    private final RequestHeader[] headers;

    /**
     * Blocks creation without arguments; any reflective use of this constructor throws a
     * RuntimeException.
     */
    private ServiceRequest() {
        throw new RuntimeException("default ctor not supported");
    }

    public ServiceRequest(String tag, HttpMethod method, String url, RequestHeader[] headers, RequestBody body) {
        this.tag = tag;
        this.method = method;
        this.url = url;
        // The caller's array is stored as given; null means no extra headers, and HttpFetchHandler
        // adds these after its own defaults.
        this.headers = headers;
        this.body = body;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    public String getUrl() {
        return this.url;
    }

    public String getTag() {
        return this.tag;
    }

    public RequestBody getBody() {
        return this.body;
    }

    public RequestHeader[] getHeaders() {
        return this.headers;
    }

    /**
     * With no body the result is "\nRequest Body:\n  Empty body".
     */
    public String describeBody() {
        StringBuilder reqBodyInfo = new StringBuilder("\nRequest Body:\n");
        if (this.body != null) {
            reqBodyInfo.append(this.body.describeBody());
        } else {
            reqBodyInfo.append("  ");
            reqBodyInfo.append("Empty body");
        }
        return reqBodyInfo.toString();
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getMethod().toString()).append("\n").append(this.getUrl()).append("\n(\"").append(this.getTag()).append("\")").toString();
    }

    public enum HttpMethod {
        POST,
        PUT,
        DELETE,
        GET
    }

    public static class RequestHeader {
        public final String name;
        public final String value;

        public RequestHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

}
