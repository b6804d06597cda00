package com.solmetro.gt.api;

/**
 * A container on a paired device, activated by its main container.
 */
public interface SubContainer extends Container {
    String getRemoteDeviceId();
}
