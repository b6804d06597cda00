package com.solmetro.gt.icc;

import java.util.Map;

/**
 * An ICC request intent's caller, protocol version (contentType), message type (path) and parameters.
 */
public final class IccRequest {
    public String callerName;
    public String contentType;
    public String path;
    public Map<String, Object> params;
}
