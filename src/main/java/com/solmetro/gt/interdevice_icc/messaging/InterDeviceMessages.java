/*
 * Holds the mutable record that one inter-device message is parsed into, or parked in before
 * sending, plus the three kinds a message can be. An error code other than Integer.MIN_VALUE and
 * an empty command are the markers that ParsedMessage and ReceiveTask read to tell errors,
 * responses and requests apart.
 */
package com.solmetro.gt.interdevice_icc.messaging;

import android.os.Bundle;

import com.solmetro.gt.buffer.CharArrayBuffer;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.UserNumberHolder;

import java.util.ArrayList;

public final class InterDeviceMessages {

    public enum MessageType {
        ERequest,
        EResponse,
        EError
    }

    public static final class MessagePayload {
        public CharArrayBuffer requestId = new CharArrayBuffer(32);
        public CharArrayBuffer command;
        public UserNumberHolder errorCode;
        public ArrayList<Object> payloadObjects;
        public CharArrayBuffer service;
        public CharArrayBuffer operation;
        public CharArrayBuffer errorMessage;
        public String destinationAddress;
        public Bundle bundle;
        public String[] files;
        public ReplyPreference.ForegroundPreference preference;

        public MessagePayload() {
            this.command = new CharArrayBuffer(32);
            // Integer.MIN_VALUE means no error code was received; any other value makes the
            // message an error.
            this.errorCode = new UserNumberHolder(Integer.MIN_VALUE);
            this.payloadObjects = new ArrayList<>(1);
            this.service = new CharArrayBuffer(32);
            this.operation = new CharArrayBuffer(32);
            this.errorMessage = new CharArrayBuffer(256);
        }
    }
}
