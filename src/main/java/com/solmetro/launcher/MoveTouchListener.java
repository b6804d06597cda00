/*
 * Touch listener that consumes move events and passes every other action on, so the view it is set
 * on does not handle drags itself.
 */
package com.solmetro.launcher;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchListener implements View.OnTouchListener {
    final LaunchpadAppsFragment fragment;

    MoveTouchListener(LaunchpadAppsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
    }
}
