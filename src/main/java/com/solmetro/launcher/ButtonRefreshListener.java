/*
 * Event-bus listener that recomputes the launcher button's visibility on any event it receives;
 * the event object itself is not read.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

class ButtonRefreshListener implements EventBus.EventListener<EventBus.Event> {
  final LauncherButton button;

  ButtonRefreshListener(LauncherButton launcherButton){
    this.button=launcherButton;
  }

  @Override
  public void onEvent(EventBus.Event refreshEvent){
    this.button.updateVisibility();
  }
}
