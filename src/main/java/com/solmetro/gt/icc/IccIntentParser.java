/*
 * Recognizes ICC command intents by action and "sc2" data scheme. It turns them into IccRequest
 * objects by first parsing with ApiIntentParser and then moving four of its fields across.
 */
package com.solmetro.gt.icc;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.solmetro.gt.common.ApiIntent;
import com.solmetro.gt.common.ApiIntentParser;

/**
 * Reads ICC intents: action ACTION_ICC_COMMAND, data "sc2:TYPE#VERSION", the sender's address in EXTRA_CC.
 */
public final class IccIntentParser {
    public static final String ACTION = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
    public static final String SCHEME = "sc2";
    public static final String EXTRA_PACKAGE = "com.solmetro.gt.icc.package";
    public static final String EXTRA_COMPONENT = "com.solmetro.gt.icc.component";
    public static final String EXTRA_DATA = "com.solmetro.gt.icc.data";

    /**
     * Returns false for a null intent, a missing data URI, another action or another scheme, so
     * callers may pass any intent.
     */
    public static boolean isIccIntent(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction()) && intent.getData() != null
                && SCHEME.equals(intent.getData().getScheme());
    }

    /** @return the message type (CON_REQ, CON_RESP, FRONT, ...) */
    public static String getRequestId(Uri uri) {
        // For an opaque URI such as "sc2:CON_REQ#2" this gives "CON_REQ", leaving out the scheme
        // and the fragment.
        return uri.getSchemeSpecificPart();
    }

    public static IccRequest parseRequest(Intent intent, ComponentName callingActivity) {
        ApiIntent apiIntent = ApiIntentParser.parse(intent, callingActivity);
        IccRequest request = new IccRequest();
        request.callerName = apiIntent.serviceId;
        request.contentType = apiIntent.signature;
        request.path = apiIntent.nonce;
        // The map is handed over by reference, so the request and the parsed intent share one
        // parameter map.
        request.params = apiIntent.rawJsonData;
        return request;
    }
}
