/*
 * Attaches the button's coach mark view to its container at full size, with the button's layout
 * transition animating the addition.
 */
package com.solmetro.launcher;

import android.support.design.widget.CoordinatorLayout;

class ButtonReattachRunnable implements Runnable {
    final LauncherButton button;

    ButtonReattachRunnable(LauncherButton launcherButton){
        this.button = launcherButton;
    }

    public void run(){
        // Reset first, so the field is cleared even when no container exists and nothing is
        // attached.
        this.button.showCoachMarkRunnable = null;
        if (this.button.containerView != null) {
            this.button.containerView.setLayoutTransition(this.button.new ButtonLayoutTransition());
            this.button.containerView.addView(button.coachMarkView, new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
