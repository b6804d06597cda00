package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing of a phone (initiator) and a watch: both compute the same code and link key from what they exchange. */
@RunWith(RobolectricTestRunner.class)
public class InterDeviceSSPProtocolTest {

    private static InterDeviceSSPProtocol node(String local, String remote) {
        InterDeviceSSPProtocol node = new InterDeviceSSPProtocol();
        node.createDHContainer();
        node.setLocalDeviceId(local);
        node.setRemoteDeviceId(remote);
        assertEquals(0, node.initLocalRandomNonce());
        return node;
    }

    @Test
    public void bothNodesAgreeOnValidationCodeAndLinkKeyAndCatchANonceNotCommittedTo() {
        InterDeviceSSPProtocol phone = node("phone", "watch");
        InterDeviceSSPProtocol watch = node("watch", "phone");
        phone.setRemoteDHPublicKey(watch.getLocalDHPublicKey());
        watch.setRemoteDHPublicKey(phone.getLocalDHPublicKey());
        assertEquals(0, watch.computeLocalCommitment());
        phone.setRemoteCommitment(watch.getLocalCommitment());
        phone.setRemoteRandomNonce(watch.getLocalNonce());
        watch.setRemoteRandomNonce(phone.getLocalNonce());
        assertTrue(phone.confirmCommitment());

        assertEquals(0, phone.calculateValidationCode(true));
        assertEquals(0, watch.calculateValidationCode(false));
        assertEquals(6, phone.getValidationCode().length());
        assertEquals(phone.getValidationCode(), watch.getValidationCode());

        assertEquals(0, phone.computeDHCommitment());
        watch.setRemoteDHCommitment(phone.getLocalDHCommitment());
        assertTrue(watch.confirmDHCommitment());
        assertEquals(0, phone.calculateLinkKey(true));
        assertEquals(0, watch.calculateLinkKey(false));
        assertEquals(phone.getLinkKey(), watch.getLinkKey());

        // a nonce other than the one the watch committed to is caught
        phone.setRemoteRandomNonce(node("watch", "phone").getLocalNonce());
        assertFalse(phone.confirmCommitment());
    }
}
