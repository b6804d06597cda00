/*
 * Forwards every InterDeviceControl call to a wearable implementation that is loaded by reflection
 * through the app's class loader, and is kept as a single process-wide instance. Linking is tried
 * in the constructor, and again from isWearableFrameworkSupported while unlinked; a failed link
 * only logs and leaves the delegate null. Each forwarding method calls ensureLinked first, which
 * throws an Error while the delegate is null, so callers should check isWearableFrameworkSupported
 * before using the control methods.
 */
package com.solmetro.gt.interdevice_icc;

import android.content.Context;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class InterDeviceHardwareAdaptor extends InterDeviceControl {

	private static final String logTag = InterDeviceHardwareAdaptor.class.getSimpleName();
	private static InterDeviceHardwareAdaptor instance;

	private Context context;
	private Class wearableClass;
	private InterDeviceControl delegate;

	/**
	 * Created on first call; the context from that call is kept, and later context arguments are
	 * ignored.
	 */
	public static InterDeviceHardwareAdaptor getInstance(Context context) {
		if (instance == null)
			instance = new InterDeviceHardwareAdaptor(context);
		return instance;
	}

	private InterDeviceHardwareAdaptor(Context context) {

		GTLog.log(16, logTag, "InterDeviceHardwareAdaptor()");

		this.context = context;
		linkWearableLibrary(context);
	}

	private void linkWearableLibrary(Context context) {
		GTLog.log(16, logTag, "attemptToLinkWearableLibrary()");
		try {
			String impl = "com.solmetro.gt.wearsupport.GTWearInterDeviceControl";
			ClassLoader classLoader = context.getClassLoader();
			// The implementation class must be on the given class loader and must extend
			// InterDeviceControl, or the cast below throws and the generic Exception branch logs
			// it.
			wearableClass = classLoader.loadClass(impl);

			Method createMethod = wearableClass.getMethod("createInstance");
			// createInstance must be a public static no-argument method, because it is invoked
			// with a null receiver.
			delegate = (InterDeviceControl) createMethod.invoke(null);

			GTLog.log(16, logTag, "attemptToLinkWearableLibrary() SUCCESS");
			return;
		}
		catch (ClassNotFoundException e) {
			GTLog.log(12, logTag, "ClassNotFoundException()");
		}
		catch (IllegalAccessException e) {
			GTLog.log(12, logTag, "IllegalAccessException()");
		}
		catch (NoSuchMethodException e) {
			GTLog.log(12, logTag, "NoSuchMethodException()");
		}
		catch (InvocationTargetException e) {
			GTLog.log(12, logTag, "InvocationTargetException()");
		}
		catch (Exception e) {
			GTLog.log(12, logTag, "Exception()" + e.toString());
		}
		catch (Error e) {
			GTLog.log(12, logTag, "Error()" + e.toString());
		}

		// Linking failed; the delegate stays null and is not reported by throwing here
		GTLog.log(16, logTag, "attemptToLinkWearableLibrary() FAILURE");
	}

	private void ensureLinked() {
		if (delegate == null) {
			GTLog.log(12, logTag, "Wearable Interface is NULL");
			// An Error rather than an Exception, so a plain catch of Exception will not stop it.
			throw new Error("Error - GD Wearable Support Library not linked");
		}
	}

	// If not linked yet, retries linking but still reports false for this call
	public final boolean isWearableFrameworkSupported() {
		if (delegate == null) {
			// This retry may succeed, so a later call can return true even though this one returns
			// false.
			linkWearableLibrary(context);
			GTLog.log(14, logTag, "isWearableFrameworkSupported() false");
			return false;
		}
		else {
			GTLog.log(14, logTag, "isWearableFrameworkSupported() true");
			return true;
		}
	}

	@Override
	public void registerCallbackInterface(InterDeviceControlCallbackInterface interDeviceControlCallbackInterface) {
		ensureLinked();
		delegate.registerCallbackInterface(interDeviceControlCallbackInterface);
	}

	@Override
	public void registerDeviceConnectedCallbackInterface(InterDeviceConnectedCallbackInterface interDeviceConnectedCallbackInterface) {
		ensureLinked();
		delegate.registerDeviceConnectedCallbackInterface(interDeviceConnectedCallbackInterface);
	}

	@Override
	public int connect(Context context) {
		// The context passed here goes to the delegate, separate from the one stored at
		// construction.
		ensureLinked();
		return delegate.connect(context);
	}

	@Override
	public void disconnect() {
		ensureLinked();
		delegate.disconnect();
	}

	@Override
	public InterDeviceObject getLocalNode(Context context) {
		ensureLinked();
		return delegate.getLocalNode(context);
	}

	@Override
	public Collection<InterDeviceObject> getConnectedNodes() {
		ensureLinked();
		return delegate.getConnectedNodes();
	}

	@Override
	public int sendMessageToNode(String destination, String action, Bundle params) {
		ensureLinked();
		return delegate.sendMessageToNode(destination, action, params);
	}

	@Override
	public int sendMessageToNode(String destination, String sourcePkgId, String targetDeviceId, String targetApplication, String targetService) {
		ensureLinked();
		return delegate.sendMessageToNode(destination, sourcePkgId, targetDeviceId, targetApplication, targetService);
	}

	@Override
	public int sendMessage(String destinationNode, String action,
						   String content, String dataName) {
		ensureLinked();
		return delegate.sendMessage(destinationNode, action, content, dataName);
	}

	@Override
	public int sendMessage(String destinationNode, Bundle serializedBundle) {
		ensureLinked();
		return delegate.sendMessage(destinationNode, serializedBundle);
	}
}
