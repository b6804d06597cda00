/*
 * Forwards activation delegation requests to an IccManager and keeps the one listener allowed. The
 * listener and the manager may arrive in either order. Whichever comes second hooks the listener
 * into the manager, so an early registration is not lost.
 */
package com.solmetro.gt.icc.delegation;

import com.solmetro.gt.icc.ActivationDelegationClient;
import com.solmetro.gt.icc.ActivationClientListener;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccManager;

final class ActivationDelegationClientImpl implements ActivationDelegationClient {
    private IccManager iccManager;
    private ActivationClientListener listener;

    final void setIccManager(IccManager iccManager) {
        this.iccManager = iccManager;
        // Replays a listener that was registered before any manager existed.
        if (listener != null) {
            try {
                iccManager.setActivationDelegationClientListener(listener);
            } catch (RegistrationException e) {
                // already passed on
            }
        }
    }

    @Override
    public final synchronized void setListener(ActivationClientListener listener) throws RegistrationException {
        if (this.listener != null) {
            throw new RegistrationException();
        }
        // The listener is stored before the manager call, so even if that call throws, later
        // setListener calls are refused.
        this.listener = listener;
        if (iccManager != null) {
            iccManager.setActivationDelegationClientListener(listener);
        }
    }

    @Override
    public final void sendActivationRequest(String delegateApplication, String appID, String appName, String appVersion,
            String appLocalAddress, String nonce) throws ServicesException {
        // Needs setIccManager first; before that iccManager is null and this throws
        // NullPointerException.
        iccManager.sendActivationRequest(delegateApplication, appID, appName, appVersion, appLocalAddress, nonce);
    }
}
