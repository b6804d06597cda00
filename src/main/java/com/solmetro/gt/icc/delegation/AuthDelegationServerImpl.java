/*
 * Server end of authentication delegation. It stores the one ServerAuthListener and registers it
 * with the IccManager as soon as both are present, whichever arrives first.
 */
package com.solmetro.gt.icc.delegation;

import com.solmetro.gt.icc.AuthDelegationServer;
import com.solmetro.gt.icc.ServerAuthListener;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.ndkproxy.icc.IccManager;

final class AuthDelegationServerImpl implements AuthDelegationServer {
    private IccManager iccManager;
    private ServerAuthListener listener;

    final void setIccManager(IccManager iccManager) {
        this.iccManager = iccManager;
        // Replays a listener registered before the manager arrived.
        if (listener != null) {
            try {
                iccManager.setServerAuthDelegationListener(listener);
            } catch (RegistrationException e) {
                // already passed on
            }
        }
    }

    @Override
    public final synchronized void setListener(ServerAuthListener listener) throws RegistrationException {
        // A second registration throws RegistrationException, and the first listener stays in
        // place.
        if (this.listener != null) {
            throw new RegistrationException();
        }
        this.listener = listener;
        if (iccManager != null) {
            iccManager.setServerAuthDelegationListener(listener);
        }
    }
}
