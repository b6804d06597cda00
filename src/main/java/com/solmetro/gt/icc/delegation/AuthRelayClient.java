package com.solmetro.gt.icc.delegation;

import android.os.Bundle;

import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.IccException;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.ServiceClientListener;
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
            String[] targetContainers, IccController.AuthorizationMethod authorizationMethod) throws IccException
    {
        return iccManager.sendTo2(callerContainerName, path, contentType, schemeSpecificPart, extra, targetContainers, authorizationMethod);
    }
    
    @Override
    public final void bringToFront(String containerName) throws IccException
    {
        IccManager.getInstance3().bringToFront(containerName);
    }
    
    @Override
    public final void setListener(ServiceClientListener callbackListener) throws RegistrationException
    {
        iccManager.setClientListener(callbackListener);
        interDeviceIcc.setServiceClientListener2(callbackListener);
    }
}
