/*
 * Runnable that calls the launcher button's updateLayout when run.
 */
package com.solmetro.launcher;

class ButtonLayoutRunnable implements Runnable {
  final LauncherButton button;

  ButtonLayoutRunnable(LauncherButton button){
    this.button=button;
  }

  public void run(){
    this.button.updateLayout();
  }
}
