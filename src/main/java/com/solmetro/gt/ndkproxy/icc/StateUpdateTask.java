/*
 * Delivers one IccState to a StateListener when run, but only if IccManager still has that
 * listener at that moment, so a listener removed after the task was created receives nothing.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.IccState;
import com.solmetro.gt.icc.StateListener;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class StateUpdateTask implements Runnable {
    StateUpdateTask(StateListener listener, IccState state) {
        this.state = state;
        this.listener = listener;
    }

    IccState state;

    StateListener listener;

    @Override
    public final void run() {
        GTLog.write(16, "IccManagerStateUpdateTask", "run() IN\n");
        if (IccManager.getInstance().hasStateListener(listener)) {
            listener.onStateUpdate(state);
        }
        GTLog.write(16, "IccManagerStateUpdateTask", "run() OUT\n");
    }
}
