/*
 * Implements the server side of the ICC service API on the same two managers as the client relay.
 * Replies to callers go through the IccManager. The server listener is registered with both the
 * IccManager and the InterDeviceManager, so requests from local containers and from other devices
 * reach one handler.
 */
package com.solmetro.gt.icc.delegation;

import android.os.Bundle;

import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class AuthRelayServer implements ServiceServer {
    private IccManager iccManager;
    private InterDeviceManager interDeviceIcc;

    public AuthRelayServer(IccManager iccManager, InterDeviceManager interDeviceIcc) {
        this.iccManager = iccManager;
        this.interDeviceIcc = interDeviceIcc;
    }

    @Override
    public final void replyTo(String callerContainerName, Bundle extra, ReplyPreference.ForegroundPreference authorizationMethod, 
            String[] callerPermissions, String data) throws ServicesException
    {
        // Arguments are forwarded unchanged.
        iccManager.replyTo(callerContainerName, extra, authorizationMethod, callerPermissions, data);
    }
   
    @Override
    public final void bringToFront(String containerName) throws ServicesException
    {
        // Goes through the singleton accessor, not the stored field.
        IccManager.getInstance().bringToFront(containerName);
    }
    
    @Override
    public final void setListener(ServiceListener callbackListener) throws RegistrationException
    {
        // Both registrations are needed so that inter-device requests also reach this listener.
        iccManager.setServerListener(callbackListener);
        interDeviceIcc.setServiceListener(callbackListener);
    }

}
