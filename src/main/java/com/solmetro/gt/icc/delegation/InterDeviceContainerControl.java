/*
 * Lets a container register its authorization object and auth delegate listener with the
 * InterDeviceManager, and forwards prompts, policy updates, authorization notices and validation
 * responses to it. Each of the two registrations accepts only one non-null value per instance and
 * throws RegistrationException after that. The manager is fetched for the context in the
 * constructor and used by every method.
 */
package com.solmetro.gt.icc.delegation;

import android.content.Context;

import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.api.MainContainer;
import com.solmetro.gt.icc.ContainerControl;
import com.solmetro.gt.icc.RegistrationException;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.interdevice_icc.UserValidationCallback;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class InterDeviceContainerControl implements ContainerControl
{
    private static final String TAG = InterDeviceContainerControl.class.getSimpleName();
    MainContainer containerAuth;
    AuthDelegateListener containerPolicy;
    private InterDeviceManager interDeviceIcc;

    @Override
    public void setContainerAuthorization(MainContainer containerAuthorization) throws RegistrationException
    {
        // A second registration fails once a non-null value is held; registering null leaves the
        // slot open.
        if (containerAuth != null)
        {
            throw new RegistrationException();
        }
        containerAuth = containerAuthorization;
        interDeviceIcc.setMainContainer(containerAuth);
    }

    @Override
    public void setAuthDelegateListener(AuthDelegateListener containerPolicy) throws RegistrationException
    {
        // Uses the same single-registration rule as setContainerAuthorization.
        if (this.containerPolicy != null)
        {
            throw new RegistrationException();
        }
        this.containerPolicy = containerPolicy;
        interDeviceIcc.setAuthDelegateListener(this.containerPolicy);

    }

    @Override
    public void promptUserStartSubContainerAuth(String appName, String promptMessage)
    {
        GTLog.log(16, TAG, "promptUserStartSubContainerAuth appName ()=" + appName + "PromptMessage = " + promptMessage);
        interDeviceIcc.sendPromptUserStartSubContainerActivationMessage(appName, promptMessage);
    }
    
    @Override
    public void sendUpdatePolicy(String appName, String policyURL)
    {
        GTLog.log(16, TAG, "sendUpdatePolicy to specific device");
        // The manager takes the policy URL first and the app name second, the reverse of this
        // method's parameters.
        interDeviceIcc.sendUpdatePolicy(policyURL, appName);
    }
    
    @Override
    public void onContainerAuthorized()
    {
        GTLog.log(16, TAG, "onContainerAuthorized ()");
        interDeviceIcc.onContainerAuthorized();
    }

    public InterDeviceContainerControl(Context context)
    {
        super();
        // Obtained once per instance; every forwarding method relies on this being set.
        interDeviceIcc = InterDeviceManager.getInstance(context);
    }

    @Override
    public void userValidationCodeResponse(String transitionId, UserValidationCallback.ValidationResult result)
    {       
        interDeviceIcc.userValidationCodeResponse(transitionId, result);
    }

}
