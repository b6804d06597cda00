/*
 * Stores launcher settings in a private shared-preferences file named launcher_config. Coach marks
 * seen are kept as a JSON array of integers, section policies as one JSON object of booleans per
 * caching policy, and position and container size as separate numeric keys. Each call fetches the
 * preferences through the hosting app's context, so HostingApp must already hold a context.
 */
package com.solmetro.launcher.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;

import com.solmetro.launcher.HostingApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The launcher's saved settings: button position, coach marks seen, cached section policies.
 */
public class LauncherConfig {

    public enum CachingPolicy { INTERNAL, EXTERNAL }

    private static SharedPreferences prefs() {
        return HostingApp.getInstance().getContext().getSharedPreferences("launcher_config", Context.MODE_PRIVATE);
    }

    public static HashSet getCoachMarksSeen() {
        try {
            JSONArray array = new JSONArray(prefs().getString("coach_marks", "[]"));
            HashSet seen = new HashSet();
            for (int i = 0; i < array.length(); i++) seen.add(array.getInt(i));
            return seen;
        } catch (JSONException e) {
            // One stored element that is not an integer makes the whole read return null, not a
            // partial set.
            return null;
        }
    }

    /**
     * Writes synchronously with commit and returns whether the write succeeded; the other setters
     * use apply and report nothing.
     */
    public static boolean setCoachMarksSeen(HashSet seen) {
        return prefs().edit().putString("coach_marks", new JSONArray(seen).toString()).commit();
    }

    public static PointF getPosition() {
        SharedPreferences p = prefs();
        // -1 is returned for an axis that was never saved.
        return new PointF(p.getFloat("position_x", -1), p.getFloat("position_y", -1));
    }

    public static void setPosition(PointF position) {
        prefs().edit().putFloat("position_x", position.x).putFloat("position_y", position.y).apply();
    }

    public static Point getContainerSize() {
        SharedPreferences p = prefs();
        // 0 is returned for a dimension that was never saved.
        return new Point(p.getInt("container_width", 0), p.getInt("container_height", 0));
    }

    public static void setContainerSize(int width, int height) {
        prefs().edit().putInt("container_width", width).putInt("container_height", height).apply();
    }

    public static HashMap getPolicyPages(CachingPolicy policy) {
        // The key uses the enum constant's name, so INTERNAL reads policies_INTERNAL; a key never
        // written gives null, as do malformed JSON and any non-boolean value.
        String stored = prefs().getString("policies_" + policy, null);
        if (stored == null) return null;
        try {
            JSONObject object = new JSONObject(stored);
            HashMap policies = new HashMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                policies.put(key, object.getBoolean(key));
            }
            return policies;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setPolicyPages(CachingPolicy policy, HashMap policies) {
        prefs().edit().putString("policies_" + policy, new JSONObject(policies).toString()).apply();
    }
}
