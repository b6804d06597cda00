package com.solmetro.gt.interdevice_icc;

import android.content.Context;
import android.os.Bundle;

import java.util.Collection;

/**
 * Sends and receives messages and data between connected devices.
 */
public abstract class InterDeviceControl {

    /**
     * Connects to the other devices
     *
     * @return int
     */
    public abstract int connect(Context context);

    /**
     * Disconnects from the other devices
     */
    public abstract void disconnect();

    /**
     * Get the local inter_device node (i.e. local device)
     */
    public abstract InterDeviceObject getLocalNode(Context context);

    /**
     * Get connected devices
     *
     * @return Collection of InterDeviceObject nodes
     */
    public abstract Collection<InterDeviceObject> getConnectedNodes();

    /**
     * Send a message with data to a device.
     *
     * @param nodeId     The identifier of the target device
     * @param properties Bundle items that should be sent as parameters
     *
     * @return int
     */
    public abstract int sendMessageToNode(String nodeId, String targetPath, Bundle properties);

    /**
     * Send a message to a device.
     *
     * @param nodeId     The identifier of the target device
     *
     * @return int
     */
    public abstract int sendMessageToNode(String nodeId, String targetPath, String fileName, String filePath, String fileAddress);

    /**
     * Send message to all connected devices
     *
     * @param properties Bundle items that should be sent as parameters
     *
     * @return int
     */
    public abstract int sendMessage(String targetPath, Bundle properties);

    /**
     * Send message to all connected devices
     *
     * @return int
     */
    public abstract int sendMessage(String targetPath, String nodeId, String fileName, String filePath);

    /**
     * Register for messages
     *
     * @param callbackInterface implementation of InterDeviceControlCallbackInterface to handle incoming messages and
     *                          node connectivity event
     */
    public abstract void registerCallbackInterface(InterDeviceControlCallbackInterface callbackInterface);


    /**
     * Register for device connection events
     */
    public abstract void registerDeviceConnectedCallbackInterface(InterDeviceConnectedCallbackInterface callbackInterface);

}
