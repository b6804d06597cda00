package com.solmetro.gt.policy;

/**
 * The node and application a sub-container activation is for.
 */
public final class ActivationPolicy {
    public String activationId;
    public String nodeId;
    public String nodeName;
    public String gdAppId;
    public String gdAppVersion;
    public String sourceApplication;
}
