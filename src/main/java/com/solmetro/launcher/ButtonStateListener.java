/*
 * Event-bus listener that passes its Boolean payload straight to the launcher button's
 * setShowButton, so both true and false reach the button.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.utils.EventBus;

class ButtonStateListener implements EventBus.EventListener<Boolean> {
    final LauncherButton button;

    ButtonStateListener(LauncherButton button) {
        this.button = button;
    }

    @Override
    public void onEvent(Boolean data){
        this.button.setShowButton(data);
    }
}
