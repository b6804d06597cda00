/*
 * Copies the fields of an ICC intent into an ApiIntent and returns null for any other intent. Each
 * ApiIntent field is filled from the extra or URI part assigned to it below.
 */
package com.solmetro.gt.common;

import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.icc.IccIntentParser;

import java.util.HashMap;
import java.util.Map;

public final class ApiIntentParser {

    /**
     * @return the message the ICC intent carries, or null if it is not an ICC intent
     */
    @SuppressWarnings("unchecked")
    public static ApiIntent parse(Intent intent, ComponentName callingActivity) {
        if (!IccIntentParser.isIccIntent(intent)) {
            return null;
        }
        ApiIntent apiIntent = new ApiIntent();
        apiIntent.serviceId = intent.getStringExtra(Intent.EXTRA_CC);
        // The calling activity's package takes precedence; the package extra is read only when no
        // calling activity is known.
        apiIntent.channelId = callingActivity != null ? callingActivity.getPackageName() : intent.getStringExtra(IccIntentParser.EXTRA_PACKAGE);
        apiIntent.timeStamp = intent.getStringExtra(IccIntentParser.EXTRA_COMPONENT);
        apiIntent.applicationId = intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
        // The intent's data URI is read without a null check, so an intent without data throws a
        // NullPointerException here.
        apiIntent.signature = intent.getData().getFragment();
        apiIntent.nonce = IccIntentParser.getRequestId(intent.getData());
        Object data = intent.getSerializableExtra(IccIntentParser.EXTRA_DATA);
        // An absent or non-Map extra becomes an empty map, so rawJsonData is never null. The cast
        // does not check the key or value types.
        apiIntent.rawJsonData = data instanceof Map ? (Map<String, Object>) data : new HashMap<String, Object>();
        return apiIntent;
    }
}
