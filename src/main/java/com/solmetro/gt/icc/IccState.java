package com.solmetro.gt.icc;

/**
 * State of the ICC manager: 0 idle, 1 done, 2 processing, 3 sending, 4 awaiting response, 5 done with more
 * queued, 6 FRONT queued, 7 STREAM_PUSH queued, 8 CON_REQ queued.
 */
public final class IccState {
    private int state;

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }
}
