package com.solmetro.gt.interdevice_icc;

/**
 * A node of the wearable link.
 */
public interface InterDeviceObject {
    String getId();
}
