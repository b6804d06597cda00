/*
 * Pairs an optional media type with a body object whose toString is the payload text; describeBody
 * gives a log form and pretty-prints JSON objects through JsonFormatter.
 */
package com.solmetro.launcher.comms;

import com.solmetro.launcher.utils.JsonFormatter;

import org.json.JSONObject;

public class RequestBody {
    private final MediaType mediaType;
    private final Object body;

    public RequestBody(MediaType mediaType, Object body) {
        this.mediaType = mediaType;
        this.body = body;
    }

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public Object getBody() {
        return this.body;
    }

    public String getBodyString() {
        return this.body != null ? this.body.toString() : null;
    }

    public String describeBody() {
        if (this.body instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject)this.body;
            // A JSON object with an "error" member is logged in compact form and not
            // pretty-printed.
            if (jsonObj.opt("error") != null) {
                return jsonObj.toString();
            }
            return JsonFormatter.format(jsonObj);
        }
        return this.toString();
    }

    @Override
    public String toString() {
        // Format is mediaType:body, for example "JSON:{}" for an empty JSON object, or "null:null"
        // when both are absent.
        return new StringBuilder().append(this.mediaType).append(":").append(this.getBodyString()).toString();
    }
}
