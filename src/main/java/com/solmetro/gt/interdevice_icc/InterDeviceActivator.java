/*
 * Runs one side of a device pairing handshake as a state machine, acting as either initiator or
 * responder. Steps are posted as "!interd_act" command tasks with message IDs 0 to 3, for DH
 * public key, commitment, nonce and DH commitment, and ID 4 for errors. onCommandResult moves a
 * SENDING state to SENT once a send is confirmed. onMessageReceived stores remote values in the
 * shared protocol object and then advances the state. Every transition goes through setState, then
 * processState, which picks this role's next send. After the validation code is computed, the user
 * must confirm it before DH commitments are exchanged; the listener finally receives the link key
 * or an error code.
 */
package com.solmetro.gt.interdevice_icc;

import android.os.Messenger;

import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.policy.ActivationPolicy;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.protocol.ActivationMessage;

import java.util.HashMap;
import java.util.Map;

public final class InterDeviceActivator implements InterDeviceResultCallback {
    private static final String TAG = UserValidationCallback.class.getSimpleName();

    private InterDeviceManager listener;
    private MessageSender identityProvider;
    private Messenger messenger;

    /**
     * Target of every task. startActivation sets it; otherwise it is set when message 0 arrives.
     */
    private String nodeAddress;
    private InterDeviceSSPProtocol protocol;
    /**
     * Filled only when message 0 arrives, so the initiator reports it with those fields unset.
     */
    private ActivationPolicy nodeInfo;
    enum ActivationState {
        GDWEAR_ACTIVATE_STATE_IDLE,				//0
        GDWEAR_ACTIVATE_STATE_INITIATE,			//1
        GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY,	//2
        GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY,		//3
        GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY,	//4
        GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT,		//5
        GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT,			//6
        GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT,		//7
        GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE,		//8
        GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE,			//9
        GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE,			//10
        GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED, //11
        GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION,	//12
        GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT,		//13
        GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT,		//14
        GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT, //15
        GDWEAR_ACTIVATE_COMPLETE,							    //16
        GDWEAR_ACTIVATE_ERROR
    }


    private ActivationState state;
    /**
     * Lets RECEIVED_REMOTE_DHCOMMITMENT tell whether this side's own DH commitment send was still
     * pending.
     */
    private ActivationState previousState;
    private boolean isInitiator;
    /**
     * Set once the user accepted the code; decides whether a remote DH commitment can be checked
     * at once.
     */
    private boolean userValidated;

    /**
     * reset runs first because it nulls protocol and nodeInfo, which are created only here.
     */
    InterDeviceActivator(Messenger messenger, MessageSender identityProvider, InterDeviceManager listener, boolean isInitiator)
    {
        reset();
        this.isInitiator = isInitiator;
        this.messenger = messenger;
        this.identityProvider = identityProvider;
        this.listener = listener;
        protocol = new InterDeviceSSPProtocol();
        nodeInfo = new ActivationPolicy();

    }


    /**
     * Wipes the protocol's values, then drops both protocol and nodeInfo. Only the constructor
     * creates new ones.
     */
    public final void reset()
    {
        nodeAddress = null;
        userValidated = false;

        if(protocol != null)
            protocol.clearValues();

        protocol = null;
        nodeInfo = null;
    }




    /**
     * Keeps the old state in previousState before overwriting it; the DH commitment branches rely
     * on this.
     */
    private synchronized void setState(ActivationState newState)
    {
        GTLog.log(16, TAG, "setActivationState current State = " + state + " new State = " + newState + " current previous State = " + previousState);
        previousState = state;
        state = newState;
    }


    /**
     * Initiator: INITIATE sends the key, RECEIVED_COMMITMENT sends the nonce, and RECEIVED_NONCE
     * checks the commitment and computes the code. Responder: RECEIVED_REMOTE_DH_PUBLIC_KEY
     * replies with its key, SENT_DH_PUBLIC_KEY sends the commitment, RECEIVED_NONCE replies with a
     * nonce, and SENT_LOCAL_NONCE computes the code. Other states wait.
     */
    private synchronized void processState()
    {
        GTLog.log(16, TAG, "processState current State = " + state);

        switch (state) {
            case GDWEAR_ACTIVATE_STATE_INITIATE: {
                // send Diffie-Hellman Public Key
                sendDHPublicKey();
                protocol.initLocalRandomNonce();
                break;
            }
            case GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY: {
                // send commitment
                if(!isInitiator)
                    sendCommitment();
                break;
            }
            case GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY: {
                if(!isInitiator) {
                    sendDHPublicKey();
                    protocol.initLocalRandomNonce();
                }
                break;
            }
            case GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT: {
                // Send the Nonce to other side
                if (isInitiator) {
                    sendLocalNonce();
                }
                break;
            }
            case GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE: {
                // Send the Nonce to other side
                if(!isInitiator)
                {
                    sendLocalNonce();
                }
                else
                {
                    // If confirmCommitment returns false, error 106 ends the activation before any
                    // code is shown.
                    if(!protocol.confirmCommitment()) {
                        GTLog.log(12, TAG,"Commitment not confirmed");
                        reportError(106);
                        break;
                    }

                    // calculate the user validation code.
                    calculateValidation();
                }
                break;
            }
            case GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE: {
                // calculate the user validation code.
                if(!isInitiator)
                {
                    calculateValidation();
                }
                break;
            }
            case GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION:
            {
                // Send the DH commitment to other side
                userValidated = true;
                sendDHCommitment();
                break;
            }
            // A commitment arriving while this side's own send is pending is confirmed later, via
            // onCommandResult and SENT_DHCOMMITMENT. Without user validation nothing happens here.
            // In either case confirmation runs only once.
            case GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT:
            {
                if(userValidated)
                {
                    if(previousState != ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT) {
                        confirmRemoteDHCommitment();
                    }
                }
                else
                {
                    if(previousState == ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT)
                        break;

                    if(previousState == ActivationState.GDWEAR_ACTIVATE_ERROR)
                    {
                        // we got an error before we got user validation
                        break;
                    }

                }

                break;
            }
            case GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT:
            {
                // confirm only once the remote DH commitment has arrived
                if(protocol.hasRemoteDHCommitment())
                {
                    confirmRemoteDHCommitment();
                }
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * Only "!interd_act" results are handled. Any result other than 1 is passed to reportError.
     */
    @Override
    public final void onCommandResult(String type, int result) {

        GTLog.log(16, TAG, "onMessageSentResult result = " + result);

        if(!type.equals("!interd_act"))
        {
            GTLog.log(12, TAG, "onMessageSentResult Error, incorrect Type = " + type);
            return;
        }

        if(result != 1)
        {
            reportError(result);
            return;
        }

        switch (state)
        {
            case GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY:
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY);
                processState();
                break;

            case GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT:
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT);
                processState();
                break;

            case GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE:
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE);
                processState();
                break;

            // The remote commitment arrived while this send was pending, so the send result is the
            // point where it gets confirmed.
            case GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT:
            case GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT:
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT);
                processState();
                break;
            default:
                break;
        }
    }

    private void sendDHPublicKey()
    {
        GTLog.log(16, TAG, "activateDHSendPublicKey application = " + nodeAddress);
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY);
		Map<String, Object> map = new HashMap<>(1);
		map.put("interd_activation_messID", 0);
		InterDeviceCommandTask task = new InterDeviceCommandTask(nodeAddress, "!interd_act", false, false, map, identityProvider, null, this, protocol, null);
		MessengerTaskSender.postTask(messenger, task);
    }

    private void sendCommitment()
    {
        GTLog.log(16, TAG, "sendCommitment");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT);
		Map<String, Object> map = new HashMap<>(1);
		map.put("interd_activation_messID", 1);
		InterDeviceCommandTask task = new InterDeviceCommandTask(nodeAddress, "!interd_act", false, false, map, identityProvider, null, this, protocol, null);
		MessengerTaskSender.postTask(messenger, task);
    }

    private void sendLocalNonce()
    {
        GTLog.log(16, TAG, "sendLocalRandomNonce");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE);
		Map<String, Object> map = new HashMap<>(1);

		map.put("interd_activation_messID", 2);
		InterDeviceCommandTask task = new InterDeviceCommandTask(nodeAddress, "!interd_act", false, false, map, identityProvider, null, this, protocol, null);
		MessengerTaskSender.postTask(messenger, task);
    }

    private void sendDHCommitment()
    {
        GTLog.log(16, TAG, "sendDHCommitment");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT);
		Map<String, Object> map = new HashMap<>(1);
		map.put("interd_activation_messID", 3);
		InterDeviceCommandTask task = new InterDeviceCommandTask(nodeAddress, "!interd_act", false, false, map, identityProvider, null, this, protocol, null);
		MessengerTaskSender.postTask(messenger, task);
    }

    /**
     * On success, the link key is computed for this role, the state becomes COMPLETE, and the
     * listener gets the key, error 0 and nodeInfo; otherwise it gets error 106.
     */
    private void confirmRemoteDHCommitment()
    {
        GTLog.log(16, TAG, "confirmRemoteDHCommitment");

        if(protocol.confirmDHCommitment())
        {
            protocol.calculateLinkKey(isInitiator);
            String linkKey = protocol.getLinkKey();
            setState(ActivationState.GDWEAR_ACTIVATE_COMPLETE);
            listener.activationResult(true, linkKey, 0, nodeInfo);
        }
        else
        {
            GTLog.log(12, TAG, "confirmRemoteDHCommitment - Remote commitment failed");
            reportError(106);
        }
    }

    /**
     * Initiator entry point. For example, "abc" becomes "!!GDWEAR!!abc", with no node segment,
     * unlike the address built when message 0 arrives.
     */
    public final void startActivation(String address)
    {
        nodeAddress = InterDeviceUtils.GD_WEAR_ADDRESS_PREFIX + address;
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_INITIATE);
        processState();
    }

    public final void onUserValidation(String validationCode, UserValidationCallback.ValidationResult result)
    {
        // Requires Success and an exact match with the protocol's code; otherwise error 107 ends
        // the activation.
        if(result != UserValidationCallback.ValidationResult.Success || !validationCode.equals(protocol.getValidationCode()))
        {
            //error
            GTLog.log(12, TAG, "confirmRemoteDHCommitment - user validation code failed");
            reportError(107);
            return;
        }
        else
        {
            setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION);
        }

        processState();
    }

    /**
     * Computes the code for this role and asks the listener to show it. The handshake then waits
     * for onUserValidation.
     */
    private void calculateValidation()
    {
        GTLog.log(16, TAG, "calculateValidation");
        setState(ActivationState.GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED);

        protocol.calculateValidationCode(isInitiator);
        listener.promptUserToAcceptValidationCode(protocol.getValidationCode());
    }



    /**
     * Always returns true; unknown message IDs are ignored. Only message 0 adopts the
     * node-specific address built from application and sendingNode.
     */
    public final boolean onMessageReceived(String application, String sourceApplication, Map<String, Object> map) {

        GTLog.log(16, TAG, "processSubContainerActivation(" + application + ")\n");
        ActivationMessage message = ActivationMessage.fromMap(map);

        GTLog.log(16, TAG, "processSubContainerActivation messageID = " + message.activationMessageId + "\n");

        String newAddress = InterDeviceUtils.createSpecificNodeGDWearAddress(application, message.sendingNode);

        switch (message.activationMessageId) {
            case 0: {

                nodeAddress = newAddress;

				// The policy check runs before any remote value is stored. A rejection sends error
				// 109 to the new address.
				if(!listener.isSubContainerPermitted())
				{
					GTLog.log(16, TAG, "processSubContainerActivation() subContainers Not Allowed by Policy");
					reportError(109);
					break;
				}

                protocol.setRemoteDHPublicKey(message.serverPublic);
                protocol.setRemoteDeviceId(message.sendingNode);

                protocol.setLocalDeviceId(identityProvider.getUID());

                GTLog.log(16, TAG, "processSubContainerActivation NodeName = " + message.sendingNodeName + "\n");
                nodeInfo.nodeId = message.sendingNode;
                nodeInfo.nodeName =  message.sendingNodeName;
                nodeInfo.gdAppId = message.gdAppId;
                nodeInfo.gdAppVersion =  message.gdAppVersion;
                nodeInfo.sourceApplication = sourceApplication;
                setState(ActivationState.GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY);
                processState();
                break;
            }
            case 1: {
                protocol.setRemoteCommitment(message.commitment);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT);
                processState();
                break;
            }
            case 2: {
                protocol.setRemoteRandomNonce(message.nonce);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE);
                processState();
                break;
            }

            case 3: {

                protocol.setRemoteDHCommitment(message.dhCommitment);
                setState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT);
                processState();
                break;
            }

            case 4: {
                // The state becomes ERROR first, so reportError does not send the error back to
                // the remote.
                setState(ActivationState.GDWEAR_ACTIVATE_ERROR);
                reportError(message.error);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Sends message 4 with the code unless the state is already ERROR or the code is 103. It then
     * always marks ERROR and reports failure with a null key and null nodeInfo.
     */
    private void reportError(int error)
    {
        if(state != ActivationState.GDWEAR_ACTIVATE_ERROR && error != 103)
        {
            GTLog.log(16, TAG, "onActivationError() - Sending remote Error");
			Map<String, Object> map = new HashMap<>(1);
			map.put("interd_activation_messID", 4);
			map.put("interd_error", error);
			InterDeviceCommandTask task = new InterDeviceCommandTask(nodeAddress, "!interd_act", false, false, map, identityProvider, null, this, protocol, null);
			MessengerTaskSender.postTask(messenger, task);
        }

        setState(ActivationState.GDWEAR_ACTIVATE_ERROR);
        listener.activationResult(false, null, error, null);
    }

}
