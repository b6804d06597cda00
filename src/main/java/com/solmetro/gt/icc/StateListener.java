/*
 * Receives IccState updates once added through IccController.addStateListener.
 */
package com.solmetro.gt.icc;

public interface StateListener {
    void onStateUpdate(IccState state);
}
