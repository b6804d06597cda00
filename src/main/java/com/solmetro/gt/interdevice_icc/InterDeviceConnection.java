/*
 * Holds per-peer state for an authenticated inter-device link: a DH key container, the remote
 * device id, the auth sequence id, the client version, the message being received, and the send
 * and receive keys. createDhContainer must come first, since signing, verifying, key derivation
 * and encryption all go through that container. Values are signed with a shared link key. Once
 * setDhRemotePublicKey succeeds the connection counts as connected, and a container signature
 * keyed by the DH shared secret lets each side check the other holds the same secret. Traffic keys
 * are derived lazily from both public keys, in opposite order per direction, and each outgoing
 * message takes a counter-based nonce.
 */
package com.solmetro.gt.interdevice_icc;

import com.solmetro.gt.interdevice_icc.messaging.ParsedMessage;
import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.IccMessageHelper;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InterDeviceConnection {

	private static final String logTag = InterDeviceConnection.class.getSimpleName();
	
	/**
	 * Null until createDhContainer, so every method that reads it needs that call first.
	 */
	private GTContainerCrypto containerCrypto = null;
	private String packageName = null;
	private String remoteDeviceId = null;
	private boolean enabled = false;
	/**
	 * Stays -1 until setAuthSequenceId is called.
	 */
	private int authSequenceId = -1;
	private int nonceCounter = -1;
	/**
	 * Derived on the first encrypt or decrypt and then reused for the life of this object.
	 */
	private byte[] sendKey = null;
	private byte[] receiveKey = null;
	String gdClientVersion = null;

	private ParsedMessage currentRxMessage = null;

	private boolean connected = false;

	public InterDeviceConnection(String pkgName, boolean enabled) {

		GTLog.log(16, logTag, " GDWearInterDeviceConnection( ) packageName = " + pkgName);

		sendKey = null;
		receiveKey = null;
		packageName = pkgName;
		this.enabled = enabled;
		// Nonces start at 0 for each new connection, overriding the field's initial -1.
		nonceCounter = 0;

	}

	public synchronized final void createDhContainer() {
		GTLog.log(16, logTag, " createDHContainer( )");
		// Replaces any earlier container; send and receive keys already derived from the old one
		// stay cached.
		containerCrypto = new GTContainerCrypto();
	}

	public synchronized final byte[] getDhContainer() {
		GTLog.log(16, logTag, " getDHContainer( )");
		return containerCrypto.getLocalPublicKey();
	}

	public synchronized final String getDhLocalPublicKeySignature(
			String linkKey) {
		GTLog.log(16, logTag, " getDHLocalPublicKeySigniture( )");
		return IccMessageHelper.toContainerString(containerCrypto,
				linkKey);
	}

	public synchronized final String getSequenceNumberSignature(
			String linkKey, int nextAuthSequenceId) {
		GTLog.log(16, logTag, " getSequenceNumberSignature( )");
		// Signed as 4 big-endian bytes so both sides sign identical input for the same number.
		byte[] seqByteArray = intToBytes(nextAuthSequenceId);
		return containerCrypto.computeSignature(linkKey, seqByteArray);

	}

	private static byte[] intToBytes(int integer) {
		byte[] byteArray = null;
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteArrayStream);

		try {
			// DataOutputStream writes big-endian, so 258 becomes {0x00, 0x00, 0x01, 0x02}; if the
			// write fails the method returns null.
			outputStream.writeInt(integer);
			outputStream.close();
			byteArray = byteArrayStream.toByteArray();
			byteArrayStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	public synchronized final boolean verifySequenceNumberSignature(
			int nextAuthSequenceId, String remoteSignature, String linkKey) {
		GTLog.log(16, logTag, " verifySequenceNumberSignature( )");
		boolean seqResult = false;
		// A null or empty signature or link key gives false without touching the container.
		if ((null != remoteSignature) && (!"".equals(remoteSignature)) && (null != linkKey) && (!"".equals(linkKey))) {
			byte[] seqNoByteArray = intToBytes(nextAuthSequenceId);
			seqResult = containerCrypto.verifySignature(remoteSignature, seqNoByteArray, linkKey);
		} else {
			GTLog.log(16, logTag, " verifySequenceNumberSignature( ) cant validate signature");
		}
		return seqResult;
	}

	public synchronized final String getGdClientLibraryVersionSignature(String linkKey, String clientVersion) {
		GTLog.log(16, logTag, " getGDClientLibraryVersionSignature( )");
		// String.getBytes uses the platform default charset, so both ends must encode the version
		// string the same way.
		return containerCrypto.computeSignature(linkKey, clientVersion.getBytes());
	}

	public synchronized final boolean verifyGdClientLibraryVersion(
			String libraryVersion, String signature, String linkKey) {
		GTLog.log(16, logTag, " verifyGDClientLibraryVersion( )");
		boolean seqResult = false;

		if ((null != signature) && (!"".equals(signature)) && (null != linkKey)
				&& (!"".equals(linkKey))) {
			byte[] cliVerByteArray = libraryVersion.getBytes();
			seqResult = containerCrypto.verifySignature(signature, cliVerByteArray,
					linkKey);
		} else {
			GTLog.log(16, logTag,
					" verifyGDClientLibraryVersion( ) cant validate signature");
		}
		return seqResult;
	}

	public synchronized final boolean setDhRemotePublicKey(byte[] serverPublic) {
		GTLog.log(16, logTag, " setDHRemotePublicKey( )");

		boolean result = true;
		try {
			// Any exception from the container yields false and leaves connected unchanged.
			containerCrypto.setRemotePublicKey(serverPublic);
		} catch (Exception e) {
			GTLog.log(12, logTag, "processConReq(): "
					+ e.getMessage() + "\n");
			return false;
		}

		// Set only here, after the remote key is accepted, and never cleared in this class.
		connected = true;
		return result;
	}

	public synchronized final boolean isConnected() {
		return connected;
	}

	public synchronized final boolean verifyRemotePublicKeySignature(
			String remoteHash, byte[] remotePublicKey, String linkKey) {
		GTLog.log(16, logTag, " verifyRemotePublicKeySignature( )");
		return containerCrypto.verifySignature(remoteHash, remotePublicKey, linkKey);
	}

	public synchronized final byte[] encryptDataToSend(byte[] dataToEncrypt) {
		GTLog.log(16, logTag, " encryptDataToSend( )");
		if (sendKey == null) {
			// The first send derives the key, which needs both public keys present; otherwise null
			// is returned and the nonce counter does not advance.
			sendKey = generateDerivedKey(true);
			if (sendKey == null) {
				return null;
			}
		}

		// Advanced once per call that reaches this point, even if the CCM encryption itself then
		// fails.
		String nonce = nextNonce(); 

		return containerCrypto.encryptDataUsingCCM(dataToEncrypt, sendKey, nonce);
	}

	public synchronized final byte[] decryptReceivedData(byte[] encryptedData) {
		GTLog.log(16, logTag, " decryptReceivedData( )");
		if (receiveKey == null) {
			receiveKey = generateDerivedKey(false);
			if (receiveKey == null) {
				return null;
			}
		}
		return containerCrypto.decryptDataUsingCCM(encryptedData, receiveKey);
	}

	private String nextNonce() {
		GTLog.log(16, logTag, " getNonce( )");
		// Zero-padded to nine digits: counter 0 gives "000000000" and 42 gives "000000042"; values
		// of 1000000000 or more print ten digits.
		String nonce = String.format("%09d",nonceCounter);
		nonceCounter = nonceCounter + 1;
		return nonce;
	}

	// The sending side uses local+remote key order, the receiving side remote+local
	private byte[] generateDerivedKey(boolean forSending) {
		GTLog.log(16, logTag, " generateDerivedKey( )");
		// Null if either public key is missing. With local key A and remote key B, the sender
		// derives from "AB"; the peer, whose local key is B, derives its receive key from
		// remote+local, also "AB", so the two keys match.
		byte[] ephA = containerCrypto.getLocalPublicKey();
		byte[] ephB = containerCrypto.getRemotePublicKey();
		
		if ((ephA != null) && (ephB != null)) {
			String paddingString = "";
			if (forSending) {
				paddingString = new String(ephA) + new String(ephB);
				return containerCrypto.deriveKey(paddingString);
			}
			else {
				paddingString = new String(ephB) + new String(ephA);
				return containerCrypto.deriveKey(paddingString);
			}
			
		} else
			return null;
	}

	public synchronized final String getContainerSignature() {

		
		// Signs "container_id" + local key + remote key, keyed by the DH shared secret; the peer
		// checks it with remote + local on its side, which is the same byte sequence.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] zeroLabel = "container_id".getBytes();
		byte[] ephA, ephB;
		byte[] messageData;
		String result;
		ephA = containerCrypto.getLocalPublicKey();
		ephB = containerCrypto.getRemotePublicKey();
		
		if ((ephA != null) && (ephB != null)) {
			outputStream.write(zeroLabel, 0, zeroLabel.length);
			outputStream
					.write(ephA, 0, containerCrypto.getLocalPublicKey().length);
			outputStream
					.write(ephB, 0, containerCrypto.getRemotePublicKey().length);
			messageData = outputStream.toByteArray();

			result = containerCrypto.computeSignature(containerCrypto.getSharedSecret(),
					messageData);
			
		}
		
		else{
			result = null;
		}

		return result;
	}

	public synchronized final boolean verifyRemoteContainerSignature(
			String remoteSignature) {
		GTLog.log(16, logTag, " verifyRemoteContainerSignature( )");
		boolean result = false;
		// A null or empty signature gives false; otherwise the message is rebuilt in the peer's
		// order, remote key then local key, to match how the peer signed it.
		if ((null != remoteSignature) && (!"".equals(remoteSignature))) {

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] zeroLabel = "container_id".getBytes();
			outputStream.write(zeroLabel, 0, zeroLabel.length);
			outputStream.write(containerCrypto.getRemotePublicKey(), 0, containerCrypto
					.getRemotePublicKey().length);
			outputStream.write(containerCrypto.getLocalPublicKey(), 0,
					containerCrypto.getLocalPublicKey().length);
			byte[] messageData = outputStream.toByteArray();
			result = containerCrypto.verifySignature(remoteSignature, messageData,
					containerCrypto.getSharedSecret());
			GTLog.log(16, logTag,
					" verifyRemoteContainerSignature( ) match = " + result);
		} else {
			GTLog.log(16, logTag,
					" verifyRemoteContainerSignature( ) Remote Signature invalid");
		}
		return result;
	}

	public synchronized final void setRemoteDeviceId(String remoteDeviceID) {

		GTLog.log(16, logTag,
				" setRemoteDeviceID( ) remote Device ID = " + remoteDeviceID);
		remoteDeviceId = remoteDeviceID;
	}

	public synchronized final String getRemoteDeviceId() {
		GTLog.log(16, logTag, " getRemoteDeviceID( )");
		return remoteDeviceId;
	}

	public synchronized final void setAuthSequenceId(int sequenceId) {

		GTLog.log(16, logTag,
				" setAuthSequenceID( ) sequence ID = " + sequenceId);
		authSequenceId = sequenceId;
	}

	public synchronized final int getAuthSequenceId() {
		GTLog.log(16, logTag, " getAuthSequenceID( )");
		return authSequenceId;
	}

	public synchronized final void setGdClientVersion(
			String GDClientAPIVersionArg) {

		GTLog.log(16, logTag,
				" setGDClientVersion( ) GDClientLibraryVersion = "
						+ GDClientAPIVersionArg);
		gdClientVersion = GDClientAPIVersionArg;
	}

	public synchronized final String getGdClientVersion() {
		GTLog.log(16, logTag, " getGDClientVersion( )");
		return gdClientVersion;
	}

	public synchronized final void setCurrentRxMessage(ParsedMessage message) {
		GTLog.log(16, logTag, " setCurrentRXDataMessage( )");
		currentRxMessage = message;

	}

	public synchronized final ParsedMessage getCurrentRxMessage() {
		GTLog.log(16, logTag, " getCurrentRXDataMessage( )");
		return currentRxMessage;
	}

	public synchronized final void setCurrentRxMessageAttachment(String key, String value) {
		GTLog.log(16, logTag,
				" setCurrentRXDataMessageFileAttachment( )");

		// Ignored when no message is currently being received.
		if (currentRxMessage != null) {
			currentRxMessage.putParam(key, value);
		}
	}

	public synchronized final String getCurrentRxMessageAttachment(String key) {
		GTLog.log(16, logTag,
				" getCurrentRXDataMessageFileAttachment( )");
		String result = null;

		// Null when no message is currently being received.
		if (currentRxMessage != null) {
			result = currentRxMessage.getParam(key);
		}
		return result;
	}

	public synchronized final String getPackageName() {
		return packageName;
	}

}
