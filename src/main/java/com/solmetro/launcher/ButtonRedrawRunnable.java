/*
 * Runnable that calls the launcher button's refreshButton when run.
 */
package com.solmetro.launcher;

class ButtonRedrawRunnable implements Runnable {
    final LauncherButton button;

    ButtonRedrawRunnable(LauncherButton button) {
        this.button = button;
    }

    public void run(){
        this.button.refreshButton();
    }
}
