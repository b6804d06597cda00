package com.solmetro.gt.common;

import java.util.Map;

/**
 * An ICC side-channel message taken out of its intent: the sender's address, package and receiving component, the
 * protocol version, the message type and its parameters.
 */
public final class ApiIntent {
    public String serviceId;
    public String channelId;
    public String timeStamp;
    public String applicationId;
    public String signature;
    public String nonce;
    public Map<String, Object> rawJsonData;
}
