/*
 * Works the same way on the delegate side. The single ActivationServerListener reaches the
 * IccManager whichever of setListener and setIccManager runs last, and replies go out through
 * sendActResponse.
 */
package com.solmetro.gt.icc.delegation;

import com.solmetro.gt.icc.ActivationDelegationServer;
import com.solmetro.gt.icc.ActivationServerListener;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccManager;

final class ActivationDelegationServerImpl implements ActivationDelegationServer {
    private IccManager iccManager;
    private ActivationServerListener listener;

    final void setIccManager(IccManager iccManager) {
        this.iccManager = iccManager;
        if (listener != null) {
            try {
                iccManager.setActivationDelegationServerListener(listener);
            } catch (RegistrationException e) {
                // already passed on
            }
        }
    }

    @Override
    public final synchronized void setListener(ActivationServerListener listener) throws RegistrationException {
        // Allows one registration per instance: a second call throws RegistrationException, even
        // with the same listener.
        if (this.listener != null) {
            throw new RegistrationException();
        }
        this.listener = listener;
        if (iccManager != null) {
            iccManager.setActivationDelegationServerListener(listener);
        }
    }

    @Override
    public final void sendActResponse(String application, int code, String provID, String pin) throws ServicesException {
        // Like the other sends, this requires a manager to have been set.
        iccManager.sendActResponse(application, code, provID, pin);
    }
}
