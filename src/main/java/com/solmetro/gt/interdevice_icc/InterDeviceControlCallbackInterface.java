package com.solmetro.gt.interdevice_icc;

/**
 * Callback with incoming inter-device events, such as node connectivity changes, control messages, data and policy
 * messages.
 */
public interface InterDeviceControlCallbackInterface {

    /**
     * This call-back is issued on newly connected node
     *
     * @param nodeId  Unique identifier for connected node
     */
    void onNodeConnected(String nodeId);

    /**
     * This call-back is issued on disconnected node
     *
     * @param nodeId  Unique identifier for disconnected node
     */
    void onNodeDisconnected(String nodeId);

    /**
     * This callback is issued upon receiving a control message from a connected device
     *
     * @param messageID    identifier of the control message
     * @param sendingNode  Node (device) who originated this message
     */
    boolean onControlMessageReceived(int messageID, String sendingNode, String destinationApp,  boolean mayBeHandledByOtherCallbacks);

    /**
     * Issued for incoming data, as opposed to the control and policy messages delivered through
     * the other callbacks.
     */
    void onDataReceived(String SendingNode, String SendingApp, String DestinationApp, int dataType, String path, int fileLen, int chunkLen);

	/**
	 * Issued when an acknowledgement error is reported for a sent message.
	 */
	void onMessageAcknowledgementError(String message);

    /**
     * Issued upon receiving a policy message from a connected device.
     */
    void onPolicyMessageReceived(String policy, String reserved);
}
