/*
 * Checks that a node accepts a remote nonce only when it matches the commitment received earlier:
 * the phone rejects a third node's nonce, then accepts the watch's own.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pairing's commitment check (the whole pairing runs in IccControllerImplTest). */
@RunWith(RobolectricTestRunner.class)
public class InterDeviceSSPProtocolTest {

    /**
     * Builds a node with its DH container and random nonce both set up, the state the pairing
     * calls below read.
     */
    private static InterDeviceSSPProtocol node() {
        InterDeviceSSPProtocol node = new InterDeviceSSPProtocol();
        node.createDHContainer();
        node.initLocalRandomNonce();
        return node;
    }

    @Test
    public void aNonceOtherThanTheOneCommittedToIsCaught() {
        InterDeviceSSPProtocol phone = node();
        InterDeviceSSPProtocol watch = node();
        phone.setRemoteDHPublicKey(watch.getLocalDHPublicKey());
        watch.setRemoteDHPublicKey(phone.getLocalDHPublicKey());
        watch.computeLocalCommitment();
        phone.setRemoteCommitment(watch.getLocalCommitment());

        // A third node's fresh nonce is not the one the watch committed to, so the check must
        // fail.
        phone.setRemoteRandomNonce(node().getLocalNonce());
        assertFalse(phone.confirmCommitment());
        phone.setRemoteRandomNonce(watch.getLocalNonce());
        assertTrue(phone.confirmCommitment());
    }
}
