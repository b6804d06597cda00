/*
 * Renders a JSON object indented by two spaces, falling back to its one-line form if indenting
 * fails.
 */
package com.solmetro.launcher.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats JSON for the logs.
 */
public class JsonFormatter {
    public static String format(JSONObject object) {
        try {
            return object.toString(2);
        } catch (JSONException e) {
            return object.toString();
        }
    }
}
