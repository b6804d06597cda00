/*
 * Hand-written binder interface for the MDM service. Stub decodes incoming transactions in
 * onTransact and dispatches them to the implementing service. Proxy encodes calls into parcels for
 * a remote binder. Both sides must write and read in the same order: interface token, then
 * arguments; on reply, an exception header and, for requestStatus, a presence flag followed by the
 * Bundle.
 */
package com.solmetro.gt.MDMProvider;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MDMProviderService extends IInterface
{
    abstract class Stub extends Binder implements MDMProviderService
    {
	/**
	 * Must match on both ends, because enforceInterface rejects parcels written with another
	 * token.
	 */
	private static final String DESCRIPTOR = "com.solmetro.gt.MDMProvider.MDMProviderService";
	static final int TRANSACTION_requestStatus = 1;
	static final int TRANSACTION_sendEnrollmentKey = 2;

	public Stub()
	{
	    attachInterface(this, DESCRIPTOR);
	}

	public static MDMProviderService asInterface(IBinder binder)
	{
	    if (binder == null)
	    {
		return null;
	    }
	    final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
	    // Same-process callers get the Stub itself and skip parceling. Others get a Proxy.
	    return (local instanceof MDMProviderService) ? (MDMProviderService)local : new Proxy(binder);
	}

	@Override
	public IBinder asBinder()
	{
	    return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException
	{
	    switch (code)
	    {
	    case TRANSACTION_requestStatus:
	    {
		data.enforceInterface(DESCRIPTOR);
		final Bundle result = requestStatus(data.createByteArray());
		reply.writeNoException();
		// A flag of 1 or 0 tells the proxy whether a Bundle follows, so a null result survives the
		// trip.
		if (result != null)
		{
		    reply.writeInt(1);
		    result.writeToParcel(reply, 1);
		} 
		else
		{
		    reply.writeInt(0);
		}
		return true;
	    }
	    case TRANSACTION_sendEnrollmentKey:
	    {
		data.enforceInterface(DESCRIPTOR);
		sendEnrollmentKey(data.readString(), data.readString(), data.readString());
		reply.writeNoException();
		return true;
	    }
	    // The framework's query for the descriptor string.
	    case INTERFACE_TRANSACTION:
	    {
		reply.writeString(DESCRIPTOR);
		return true;
	    }
	    default:
		// Unknown codes fall to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	    }
	}

	private static final class Proxy implements MDMProviderService
	{
	    private IBinder binder;

	    Proxy(IBinder remote)
	    {
		binder = remote;
	    }

	    @Override
	    public final IBinder asBinder()
	    {
		return binder;
	    }

	    /**
	     * Retrieves the MDM status and a signed token.
	     * @param nonce used to generate the signed token
	     * @return Bundle contains nonce, status and a signed token
	     */
	    @Override
	    public final Bundle requestStatus(byte[] nonce)
		    throws RemoteException
		    {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try
		{
		    data.writeInterfaceToken(Stub.DESCRIPTOR);
		    data.writeByteArray(nonce);
		    binder.transact(TRANSACTION_requestStatus, data, reply, 0);
		    reply.readException();
		    // Mirrors the stub's flag: 0 yields null, otherwise the Bundle is read from the rest
		    // of the reply.
		    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally
		{
		    reply.recycle();
		    data.recycle();
		}
		    }

	    /**
	     * Forwards enrollment data to the provider application.
	     * @param certificate Specific public key certificate if applicable
	     * @param eccData ECC technique used if applicable
	     */
	    @Override
	    public final void sendEnrollmentKey(String enrollmentString,
		    String certificate, String eccData) throws RemoteException
		    {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try
		{
		    data.writeInterfaceToken(Stub.DESCRIPTOR);
		    data.writeString(enrollmentString);
		    data.writeString(certificate);
		    data.writeString(eccData);
		    // Flags 0 make this a blocking call that waits for the reply, so remote exceptions are
		    // rethrown by readException.
		    binder.transact(TRANSACTION_sendEnrollmentKey, data, reply, 0);
		    reply.readException();
		} finally
		{
		    reply.recycle();
		    data.recycle();
		}
		    }
	}
    }

    public Bundle requestStatus(byte[] nonce) throws RemoteException;
    public void sendEnrollmentKey(String enrollmentString, String certificate, String eccData)
	    throws RemoteException;
}
