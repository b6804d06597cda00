/*
 * Implements the client side of the ICC service API by delegating to two managers given at
 * construction. Outgoing sends go only through the IccManager. The callback listener is installed
 * on both the local IccManager and the InterDeviceManager, so replies arriving on either path
 * reach the same listener.
 */
package com.solmetro.gt.icc.delegation;

import android.os.Bundle;

import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class AuthRelayClient implements ServiceClient
{
    private IccManager iccManager;
    private InterDeviceManager interDeviceIcc;

    public AuthRelayClient(IccManager iccManager, InterDeviceManager interDeviceIcc)
    {
        this.iccManager = iccManager;
        this.interDeviceIcc = interDeviceIcc;
    }

    @Override
    public final String sendTo(String callerContainerName, String path, String contentType, String schemeSpecificPart, Bundle extra, 
            String[] targetContainers, ReplyPreference.ForegroundPreference authorizationMethod) throws ServicesException
    {
        // Passes every argument through unchanged and returns the manager's result.
        return iccManager.sendTo(callerContainerName, path, contentType, schemeSpecificPart, extra, targetContainers, authorizationMethod);
    }
    
    @Override
    public final void bringToFront(String containerName) throws ServicesException
    {
        // Uses the IccManager singleton accessor rather than the stored field.
        IccManager.getInstance().bringToFront(containerName);
    }
    
    @Override
    public final void setListener(InfoProvider callbackListener) throws RegistrationException
    {
        // The listener must reach both managers; registering it only locally would leave replies
        // arriving from other devices undelivered.
        iccManager.setClientListener(callbackListener);
        interDeviceIcc.setServiceClientListener(callbackListener);
    }
}
