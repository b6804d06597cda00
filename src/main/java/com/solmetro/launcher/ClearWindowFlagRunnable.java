/*
 * Runnable that clears FLAG_NOT_TOUCHABLE from the button's activity window so the window takes
 * touches again; with no activity it does nothing.
 */
package com.solmetro.launcher;

import android.view.WindowManager;

class ClearWindowFlagRunnable implements Runnable {
  final LauncherButton.TouchHandler owner;

  ClearWindowFlagRunnable(LauncherButton.TouchHandler touchHandler){
    this.owner = touchHandler;
  }

  public void run(){
    if(this.owner.button.activity!= null) {
      this.owner.button.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
  }
}
