/*
 * Names the one supported content type and maps a Content-Type value to it by substring, so
 * "application/json; charset=utf-8" gives JSON, while null or anything else gives null.
 */
package com.solmetro.launcher.comms;

public enum MediaType {
    JSON("application/json");

    public final String mimeType;

    private MediaType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static MediaType fromString(String typeString) {
        return typeString != null && typeString.contains(JSON.mimeType) ? JSON : null;
    }
}
