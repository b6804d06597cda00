/*
 * Keeps the parameter block of a multi-block receive between ReceiveTask runs, together with its
 * kind and a string map whose values later become the attachment list.
 */
package com.solmetro.gt.interdevice_icc.messaging;

import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages.MessagePayload;
import com.solmetro.gt.interdevice_icc.messaging.InterDeviceMessages.MessageType;

import java.util.Collection;
import java.util.HashMap;

public final class ParsedMessage {
    private MessagePayload message;
    private String requestId;
    private HashMap<String, String> params = new HashMap<String, String>();
    private MessageType type;

    /**
     * Classifies the message once, when it is set: an error code other than MIN_VALUE wins, then
     * an empty command means response, and anything else is a request. The message must not be
     * null.
     */
    public final void setMessage(MessagePayload message) {
        this.message = message;
        if (message.errorCode.getValue() != Integer.MIN_VALUE) {
            this.type = MessageType.EError;
        } else if (message.command.isEmpty()) {
            this.type = MessageType.EResponse;
        } else {
            this.type = MessageType.ERequest;
        }

    }

    public final MessagePayload getMessage() {
        return this.message;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final void putParam(String key, String value) {
        this.params.put(key, value);
    }

    public final String getParam(String key) {
        return this.params.get(key);
    }

    /**
     * Values come back in HashMap order, not in insertion order.
     */
    public final Collection<String> getParamValues() {
        return this.params.values();
    }

    public final MessageType getType() {
        return this.type;
    }
}
