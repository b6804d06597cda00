package com.solmetro.gt.MDMProvider;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.solmetro.gt.crypto.CryptoUtils;
import com.solmetro.gt.ndkproxy.util.DeviceIdProvider;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Process-wide holder for the listener, signing key and foreground settings that MDMProvider reads
 * on every binder call.
 */
public class MDMProviderControl
{
    private static MDMProviderControl instance = null;
    private MDMProviderListener listener;
    private byte[] key;
    private int foregroundId = -1;
    private Notification notification = null;

    public static synchronized MDMProviderControl getInstance()
    {
	if (instance == null) instance = new MDMProviderControl();
	return instance;
    }

    /**
     * Returns null unless both keys and the certificate are non-empty. keys[0] is stored as the
     * public key and keys[1] as the private key.
     */
    public HashMap generateKeyPairAndCert(Context context)
    {
	HashMap result = null;

	// create key material
	byte[][] keys = CryptoUtils.generateKeyPair();

	// create self-signed cert
	byte[] cert = CryptoUtils.createCertificate(keys, context);

	// verify all data present
	if (keys.length >= 2 && keys[0] != null && keys[1] != null && 
		keys[0].length != 0 && keys[1].length != 0 && cert != null && cert.length != 0)
	{
	    result = new HashMap();
	    result.put(MDMConstants.PUBLIC_KEY, keys[0]);
	    result.put(MDMConstants.PRIVATE_KEY, keys[1]);
	    result.put(MDMConstants.CERT_B64, cert);
	}
	return result;
    }

    /**
     * Initialize MDM support and run the MDM service in the foreground.
     * @param key key used to sign MDM tokens
     * @param id foreground service ID
     */
    public void initialize(Context context, MDMProviderListener listener, byte[] key, 
	    Notification notification, int id)
    {
	// Set before the service starts so that onStartCommand sees the id and notification.
	foregroundId = id;
	this.notification = notification;
	initialize(context, listener, key);
    }

    /**
     * Initialize MDM support.
     * @param key key used to sign MDM tokens
     */
    public void initialize(Context context, MDMProviderListener listener, byte[] key)
    {
	// The array is kept by reference, and shutdown zeroes this same array.
	this.key = key;
	this.listener = listener;
	// start the MDM service
	final Intent intent = new Intent(context.getApplicationContext(), 
		MDMProvider.class);
	context.getApplicationContext().startService(intent);
    }

    /**
     * Stops the MDM service if it runs in the foreground and clears listener, id value and
     * key material (key material will be overriden with zeros before being released)
     */
    public void shutdown(Context context)
    {
	// if the service is configured to run as in a foreground
	if (foregroundId != -1)
	{
	    // stop the MDM service and clear the value
	    final Intent intent = new Intent(context.getApplicationContext(), 
		    MDMProvider.class);
	    // The service is only stopped here when a foreground id was set. shutdown does not stop it
	    // otherwise.
	    context.getApplicationContext().stopService(intent);
	    foregroundId = -1;
	    notification = null;
	}
	// delete key material from memory
	if (key != null)
	{
	    // Zeroing also clears the contents for any caller still holding the same array.
	    java.util.Arrays.fill(key, (byte)0);
	    key = null;
	}
	// clear listener
	listener = null;
    }

    /**
     * Returns the device ID.
     */
    public static String getGDDeviceID(Context context) throws Exception 
    {
	return DeviceIdProvider.getDeviceId(context);
    }

    final MDMProviderListener getListener()
    {
	return listener;
    }

    final byte[] getKey()
    {
	return key;
    }

    final int getForegroundId()
    {
	return foregroundId;
    }

    final Notification getNotification()
    {
	return notification;
    }
}
