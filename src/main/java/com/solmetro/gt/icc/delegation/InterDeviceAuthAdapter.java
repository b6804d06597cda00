/*
 * Forwards user validation code responses to the InterDeviceManager obtained for the given context
 * at construction; it holds no other state.
 */
package com.solmetro.gt.icc.delegation;

import android.content.Context;

import com.solmetro.gt.icc.UserValidationResponder;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.interdevice_icc.UserValidationCallback;

public class InterDeviceAuthAdapter implements UserValidationResponder
{
    private static final String TAG = InterDeviceAuthAdapter.class.getSimpleName();
    
    private InterDeviceManager interDeviceIcc;
    
    public InterDeviceAuthAdapter(Context context)
    {
        interDeviceIcc = InterDeviceManager.getInstance(context);
    }
        
    @Override
    public void userValidationCodeResponse(String transitionId, UserValidationCallback.ValidationResult result)
    {       
        // Passes the transition id and result through unchanged.
        interDeviceIcc.userValidationCodeResponse(transitionId, result);
    }

}
