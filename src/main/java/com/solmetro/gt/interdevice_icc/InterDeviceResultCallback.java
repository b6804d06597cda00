/*
 * Receives the outcome of an inter-device command: the command string and the integer result from
 * sending it.
 */
package com.solmetro.gt.interdevice_icc;

public interface InterDeviceResultCallback {

    void onCommandResult(String command, int result);
}
