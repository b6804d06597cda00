/*
 * Dismisses the launcher button's coach mark when its item view is clicked, animating the removal
 * and then showing the button again.
 */
package com.solmetro.launcher;

import android.view.View;

class ButtonDismissListener implements View.OnClickListener {
  final LauncherButton button;
  final View itemView;

  ButtonDismissListener(LauncherButton button, View itemView){
    this.button = button;
    this.itemView = itemView;
  }


  public void onClick(View view){
    // The field is null after the first dismissal, so repeat clicks do nothing; it is cleared only
    // after both views are detached.
    if (this.button.coachMarkView != null) {
      CoachMarks.markShown(1);
      this.button.coachMarkView.setLayoutTransition(this.button.new ButtonLayoutTransition());
      this.button.coachMarkView.removeView(this.itemView);
      this.button.containerView.removeView(this.button.coachMarkView);
      this.button.coachMarkView = null;
      this.button.setShowButton(true);
    }
  }
}
