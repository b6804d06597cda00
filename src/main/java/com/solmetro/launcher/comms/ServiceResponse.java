/*
 * Classifies a completed HTTP exchange by status code and carries its headers and, for 2xx
 * replies, the body as text. HttpFetchHandler uses fromHttp; failure covers caught exceptions and
 * any status code without its own mapping. isSuccessful is true only in the 2xx case, and every
 * other status carries no body.
 */
package com.solmetro.launcher.comms;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class ServiceResponse {
    private final ResponseStatus status;
    /**
     * The HTTP code as received, or -1 for a response built by failure.
     */
    private final int httpStatus;
    /**
     * Header names mapped to lists of values, lower-case when built by HttpFetchHandler; null for
     * failures.
     */
    private final Map headers;
    /**
     * RequestBody is reused here to hold the reply's media type and text.
     */
    private final RequestBody body;
    private final String errorMessage;
    private static ServiceResponse cachedFailure = null;

    private ServiceResponse(ResponseStatus status, int httpStatus, Map headers, RequestBody body, String errorMessage) {
        this.status = status;
        this.httpStatus = httpStatus;
        this.headers = headers;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public static ServiceResponse fromHttp(int httpStatus, Map headers, byte[] rawBody) {
        ServiceResponse serviceResponse;
        if (ServiceResponse.isSuccessStatus(httpStatus)) {
            String bodyStr;
            MediaType mType;
            // Looks up the lower-case key, so the map must arrive with lower-cased names; only the
            // first Content-Type value counts, and a missing header or an unknown type leaves the
            // media type null.
            List typeHeader = (List)headers.get("content-type");
            if (typeHeader != null && !typeHeader.isEmpty()){
                mType = MediaType.fromString((String)typeHeader.get(0));
            } else {
                mType = null;
            }

            try {
                // The bytes are always decoded as UTF-8, whatever charset the Content-Type names.
                bodyStr = new String(rawBody, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                bodyStr = null;
            }

            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_STATUS_SUCCESSFUL, httpStatus, headers, new RequestBody(mType, bodyStr), null);
        } else if (httpStatus == 404) {
            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_NOT_FOUND, httpStatus, headers, null, null);
        } else if (httpStatus == 422) {
            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_UNPROCESSABLE_ENTITY, httpStatus, headers, null, null);
        } else if (httpStatus == 500) {
            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_INTERNAL_SERVICE_ERROR, httpStatus, headers, null, null);
        } else if (httpStatus == 502) {
            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_BAD_GATEWAY, httpStatus, headers, null, null);
        } else if (httpStatus == 503) {
            serviceResponse = new ServiceResponse(ResponseStatus.HTTP_SERVICE_NOT_AVAILABLE, httpStatus, headers, null, null);
        } else {
            serviceResponse = ServiceResponse.failure(new StringBuilder().append("makeServerResponse: bad status ").append(httpStatus).toString());
        }
        return serviceResponse;
    }

    // The first failure is cached and returned for every later failure
    public static ServiceResponse failure(String errorMessage) {
        // So failure("timeout") followed by failure("bad status 301") returns the same object,
        // which still holds "timeout".
        if (cachedFailure == null){
            cachedFailure = new ServiceResponse(ResponseStatus.REQUEST_FAILED, -1, null, null, errorMessage);
        }
        return cachedFailure;
    }

    private static boolean isSuccessStatus(int httpStatus) {
        // 200 and 299 count as success; 300 does not.
        return httpStatus >= 200 && httpStatus < 300;
    }

    public boolean isSuccessful() {
        return this.status == ResponseStatus.HTTP_STATUS_SUCCESSFUL;
    }

    public int getHttpStatus() {
        return this.httpStatus;
    }

    public RequestBody getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("status: ").append(this.status).append(", httpStatus: ").append(this.httpStatus).toString();
    }

    enum ResponseStatus {
        HTTP_STATUS_SUCCESSFUL,
        HTTP_STATUS_UNSUCCESSFUL,
        HTTP_NOT_FOUND,
        HTTP_UNPROCESSABLE_ENTITY,
        HTTP_INTERNAL_SERVICE_ERROR,
        HTTP_BAD_GATEWAY,
        HTTP_SERVICE_NOT_AVAILABLE,
        RESPONSE_INVALID,
        REQUEST_FAILED
    }

}
