package com.solmetro.gt.consumer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.solmetro.gt.MDMProvider.MDMConstants;
import com.solmetro.gt.MDMProvider.MDMProviderService;
import com.solmetro.gt.crypto.CryptoUtils;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Arrays;

/**
 * Process-wide singleton that binds to an agent's MDMProvider to check the status or pass
 * enrollment data. Results arrive later through MDMConsumerListener.
 */
public class MDMConsumer 
{
    private static MDMConsumer instance = null;

    private ServiceConnection statusConnection = null;
    private ServiceConnection enrollConnection = null;
    private MDMProviderService mdmProvider;
    private byte[] nonce;
    private byte[][] certificates;
    private MDMConsumerListener listener;
    private String enrollmentCode;
    private String enrollmentId;
    private String enrollmentSecret;
    private Context context;

    private static final String tag = MDMConsumer.class.getSimpleName();

    public static synchronized MDMConsumer getInstance()
    {
	if (instance == null)
	{
	    instance = new MDMConsumer();
	}
	return instance;
    }

    /**
     * Sets the context used for binding to the MDM Agent. Call this method before calling checkStatus
     */
    public final void setContext(Context context)
    {
	this.context = context;
    }

    /**
     * Creates a service connection object that binds to the agent service. When the 
     * binding is established, the enrollment data is passed to the agent.
     * @return instance of ServiceConnection
     */
    private ServiceConnection createEnrollConnection()
    {
	return new ServiceConnection()
	{
	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	    }

	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder binder)
	    {
		// This uses a local proxy, so the mdmProvider field used by the status connection is left
		// unchanged.
		MDMProviderService mdmProvider = MDMProviderService.Stub.asInterface(binder);
		try
		{
		    // Failures are only logged, and no callback reports them to the caller.
		    mdmProvider.sendEnrollmentKey(MDMConsumer.this.enrollmentId,
			    MDMConsumer.this.enrollmentSecret, MDMConsumer.this.enrollmentCode);
		} 
		catch (RemoteException e)
		{
		    GTLog.log(12, "MDMConsumer::onEnrolServiceConnected Exception " + e.toString());
		    StackTraceElement[] elems = e.getStackTrace();
		    for (int i = 0, len = elems.length ; i < len ; ++i)
		    {
			GTLog.log(12, "MDMConsumer::Exception " + elems[i] + "\n");
		    }
		}

	    }
	};
    }

    /**
     * Creates a service connection object that binds to the agent service. The 
     * service object's code executes when the binding is established. The code creates
     * a random nonce and sends it to the agent to sign, then calls callback code 
     * to validate current MDM status.
     * @return instance of ServiceConnection
     */
    private ServiceConnection createStatusConnection()
    {
	return new ServiceConnection()
	{
	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	    }

	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder binder)
	    {
		mdmProvider = MDMProviderService.Stub.asInterface(binder);
		try
		{
		    boolean valid = false;
		    byte[] signature;
		    String status;
		    // A fresh nonce for each request ties the signed reply to this request, so an earlier
		    // reply cannot be reused.
		    MDMConsumer.this.nonce = CryptoUtils.generateNonce();
		    Bundle result = mdmProvider.requestStatus(MDMConsumer.this.nonce);
		    // A null reply Bundle throws here, and the catch reports onResult(false, -1, true).
		    byte[] reqNonce = result.getByteArray(MDMConstants.MDM_NONCE);
		    int token = -1;
		    
		    status = result.getString(MDMConstants.MDM_STATUS);
		    signature = result.getByteArray(MDMConstants.MDM_SIGNATURE);

		    // check result data
		    if (reqNonce != null && reqNonce.length > 0 && status != null && 
			    status.length() > 0 && signature != null && signature.length > 0)
		    {
			// verify nonce matches
			final boolean matches = Arrays.equals(MDMConsumer.this.nonce, reqNonce);
			// determine if MDM status is on
			final boolean mdmState = status.equals(MDMConstants.MDM_STATUS_ON);
			// check all certs until a match is found
			for (int i = 0; i < MDMConsumer.this.certificates.length && !valid; i++)
			{
			    // This mirrors the provider's layout: nonce bytes first, then status bytes.
			    final byte[] data = new byte[MDMConsumer.this.nonce.length + status.length()];
			    System.arraycopy(MDMConsumer.this.nonce, 0, data, 0, MDMConsumer.this.nonce.length);
			    System.arraycopy(status.getBytes(), 0, data, MDMConsumer.this.nonce.length, 
				    status.getBytes().length);

			    byte[] pubKey = CryptoUtils.getPublicKey(MDMConsumer.this.certificates[i]);
			    if (pubKey != null)
			    {
				valid = CryptoUtils.verify(data, signature, pubKey);
				if (valid)
				{
				    token = i;
				}
			    }
			}
			// combine results
			valid = (matches && mdmState && valid);
		    }
		    MDMConsumer.this.listener.onResult(valid, token, false);
		}
		catch (Exception e)
		{
		    GTLog.log(12, "MDMConsumer::onServiceConnected Exception " + e.toString());
		    StackTraceElement[] elems = e.getStackTrace();
		    for (int i = 0, len = elems.length ; i < len ; ++i)
		    {
			GTLog.log(12, "MDMConsumer::Exception " + elems[i] + "\n");
		    }
		    // The third argument is true only on this path, where the exchange threw.
		    MDMConsumer.this.listener.onResult(false, -1, true); 
		}
	    }
	};
    }

    /**
     * Attempts MDM provider binding using ServiceConnection object. Binding operation is 
     * asynchronous, so MDM status is reported via callback to MDMConsumerListener.
     *
     * @param certs as per provider implementation
     * @param listener MDMConsumerListener object
     * @param agent MDM agent package name
     * @return bind result
     */
    public final boolean checkStatus(byte[][] certs, MDMConsumerListener listener, String agent)
    {
	boolean bound = false;
	// This is checked before the inputs, so a missing context throws even when the arguments are
	// invalid.
	if (this.context == null)
	{
	    throw new RuntimeException("context not set");
	}
	// verify inputs
	if (listener != null && agent != null && agent.length() > 0)
	{
	    // save listener and certs
	    this.listener = listener;
	    // Stored by reference, because the status connection reads them later once binding
	    // completes.
	    this.certificates = certs;
	    
	    // create intent and bind as per android documentation
	    final Intent service = new Intent();
	    // Binds by explicit component, so the agent package must contain MDMProvider under this
	    // class name.
	    service.setClassName(agent, "com.solmetro.gt.MDMProvider.MDMProvider");
	    // Releases the previous status binding so that only one is held at a time.
	    if (this.statusConnection != null)
	    {
		context.unbindService(this.statusConnection);
	    }
	    this.statusConnection = createStatusConnection();
	    bound = context.bindService(service, this.statusConnection, Context.BIND_AUTO_CREATE);
	    if (!bound)
	    {
		GTLog.log(12, tag, "bindService failed\n");
		// Cleared so the next call does not unbind a connection that never bound.
		this.statusConnection = null;
	    }
	    else
	    {
		GTLog.log(16, tag, "bindService sucess\n");
	    }
	}
	else
	{
	    if (certs == null || certs.length <= 0)
	    {
		GTLog.log(12, tag, "No certificates\n");
	    }
	    else if (listener == null)
	    {
		GTLog.log(12, tag, "MDMConsumerListener not available\n");
	    }
	    else if (agent == null || agent.length() <= 0)
	    {
		GTLog.log(12, tag, "No MDM agent package name\n");
	    }
	    else
	    {
		GTLog.log(12, tag, "Unknown error in MDM consumer\n");
	    }
	}
	return bound;
    }

    /**
     * Binds to MDM library and passes enrollment info. Status to be determined via
     * subsequent checkStatus results
     * @param agent MDM agent package name
     */
    public final void enroll(String enrollmentId, String enrollmentSecret, String enrollmentCode, String agent)
    {
	// verify inputs
	if (enrollmentSecret.length() > 0)
	{
	    // An empty secret makes enroll do nothing. setContext must have been called before
	    // binding.
	    this.enrollmentSecret = enrollmentSecret;
	    this.enrollmentId = enrollmentId;
	    this.enrollmentCode = enrollmentCode;
	    // clear old connection
	    if (this.enrollConnection != null)
	    {
		context.unbindService(this.enrollConnection);
	    }
	    this.enrollConnection = createEnrollConnection();
	    final Intent service = new Intent();
	    service.setClassName(agent, "com.solmetro.gt.MDMProvider.MDMProvider");
	    // The bind result is not checked. The data is sent only once the connection is
	    // established.
	    context.bindService(service, this.enrollConnection, Context.BIND_AUTO_CREATE);
	}
    }
}
