/*
 * Applies tracker updates to the launcher button: the margins move only for a valid position,
 * while visibility is recomputed and the update is logged each time.
 */
package com.solmetro.launcher;

import android.graphics.Point;

import com.solmetro.launcher.utils.Logger;

class PositionUpdateListener implements PositionTracker.PositionListener {

  final LauncherButton button;

  PositionUpdateListener(LauncherButton button){
    this.button = button;
  }

  @Override
  public void onPositionUpdated(Point point, boolean isPositionSet){
    if (isPositionSet) {
      this.button.setButtonMargins(point.x, point.y);
    }
    this.button.updateVisibility();
    Logger.debug(LauncherButton.class, "LAUNCHER_LIB", "onPositionUpdated pos: " + point + ", valid: " + isPositionSet);
  }
}
