/*
 * Event-bus listener that resumes the launcher button only when the Boolean payload is true; a
 * false payload is ignored.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

class ButtonResumeListener implements EventBus.EventListener<Boolean> {
  final LauncherButton button;

  ButtonResumeListener(LauncherButton launcherButton){
    this.button=launcherButton;
  }

  @Override
  public void onEvent(Boolean authorized){
    if (authorized.booleanValue()) {
      this.button.onResume();
    }
  }
}
