/*
 * Asks a launcher button to update its layout each time the view it listens to changes size.
 */
package com.solmetro.launcher;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final LauncherButton button;

    LayoutChangeListener(LauncherButton button) {
        this.button = button;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of width or height counts; a pure move, where opposite edges shift by the
        // same amount, is ignored.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            this.button.updateLayout();
        }
    }
}
