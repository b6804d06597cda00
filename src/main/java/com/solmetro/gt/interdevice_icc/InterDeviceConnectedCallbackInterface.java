package com.solmetro.gt.interdevice_icc;

/**
 * Told when a node of the wearable link connects.
 */
public interface InterDeviceConnectedCallbackInterface {
}
