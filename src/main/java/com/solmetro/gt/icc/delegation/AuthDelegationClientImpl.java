/*
 * Client end of authentication delegation. It keeps the single ErrorCallback and hands it to the
 * IccManager once both exist. It starts a request by sending a connection request to the delegate.
 */
package com.solmetro.gt.icc.delegation;

import com.solmetro.gt.icc.AuthDelegationClient;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccManager;

final class AuthDelegationClientImpl implements AuthDelegationClient {
    private IccManager iccManager;
    private ErrorCallback listener;

    final void setIccManager(IccManager iccManager) {
        this.iccManager = iccManager;
        if (listener != null) {
            try {
                iccManager.setClientAuthDelegationListener(listener);
            } catch (RegistrationException e) {
                // already passed on
            }
        }
    }

    @Override
    public final synchronized void setListener(ErrorCallback listener) throws RegistrationException {
        // Registration happens once; any later call fails, whether or not the manager has been
        // set.
        if (this.listener != null) {
            throw new RegistrationException();
        }
        this.listener = listener;
        if (iccManager != null) {
            iccManager.setClientAuthDelegationListener(listener);
        }
    }

    @Override
    public final void sendAuthRequest(String delegateApplication) throws ServicesException {
        // Sends a connection request to the delegate with fixed flags and two null arguments. A
        // null iccManager makes this throw NullPointerException.
        iccManager.sendConnectionRequest(delegateApplication, false, true, true, null, null);
    }
}
