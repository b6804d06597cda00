/*
 * Bound service that answers status requests by signing the caller's nonce followed by the status
 * bytes, using the key held in the MDMProviderControl singleton. It also forwards enrollment data
 * to the registered listener. That singleton's listener, key, foreground id and notification are
 * read on each call, so they must be set before clients call in.
 */
package com.solmetro.gt.MDMProvider;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.solmetro.gt.crypto.CryptoUtils;

public class MDMProvider extends Service
{
    private final MDMProviderService.Stub binder = new MDMProviderService.Stub()
    {
	@Override
	public final Bundle requestStatus(byte[] nonce) throws RemoteException
	{
	    // callback to application to validate MDM status; the listener and key are the ones last initialized
	    final MDMProviderListener listener = MDMProviderControl.getInstance().getListener();
	    // A missing listener counts as off, so status is always one of the two constants.
	    final String status = (listener != null && listener.onStatusRequest()) ? 
		    MDMConstants.MDM_STATUS_ON : MDMConstants.MDM_STATUS_OFF;

	    // generate signed token
	    final byte[] data = new byte[nonce.length + status.getBytes().length];
	    System.arraycopy(nonce, 0, data, 0, nonce.length);
	    System.arraycopy(status.getBytes(), 0, data, nonce.length, status.getBytes().length);
	    final byte[] signature = CryptoUtils.sign(data, MDMProviderControl.getInstance().getKey());

	    final Bundle bundle = new Bundle();
	    bundle.putByteArray(MDMConstants.MDM_NONCE, nonce);
	    bundle.putString(MDMConstants.MDM_STATUS, status);
	    bundle.putByteArray(MDMConstants.MDM_SIGNATURE, signature);

	    return bundle;
	}

	@Override
	public final void sendEnrollmentKey(String id, String key, String code)
		throws RemoteException
	{
	    final MDMProviderListener listener = MDMProviderControl.getInstance().getListener();
	    if (listener != null)
	    {
		listener.onEnrollmentKey(id, key, code);
	    }
	}
    };

    @Override
    public void onCreate()
    {
	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	// -1 is the unset value, so the service stays in the background.
	final int id = MDMProviderControl.getInstance().getForegroundId();
	if (id != -1)
	{
	    // move to foreground
	    startForeground(id, MDMProviderControl.getInstance().getNotification());
	}
	// START_STICKY asks the system to recreate the service after it is killed.
	return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
	return binder;
    }
}
