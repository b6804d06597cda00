/*
 * A no-argument callback for a change notification.
 */
package com.solmetro.launcher.controller;

public interface UpdateListener {
    void onUpdate();
}
