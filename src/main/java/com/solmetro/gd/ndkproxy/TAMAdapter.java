/*
 * Keeps one process-wide listener behind synchronized static accessors; installing it also
 * registers this class with the runtime UI, and activation tasks go to it.
 */
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.GDTAMListener;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.ui.UiManager;

public class TAMAdapter {
	
	private static GDTAMListener listener;

	public static void doActivationTask(String ticket){
		GDTAMListener li = getListener();
		if (li != null)
		{
			li.doActivationTask(UiManager.getInstance().getCurrentActivity(), ticket);
			// Retries TEE setup afterwards, which TEELoader skips when its last attempt succeeded.
			TEELoader.retryTEE();
		}
	}
	
	public static synchronized void setListener(GDTAMListener l) {
		setAdapterClass();
		TAMAdapter.listener = l;
	}

	public static synchronized GDTAMListener getListener() {
		return listener;
	}
	
	private static void setAdapterClass() { GDRuntimeUI.getInstance().setTAMAdapter(TAMAdapter.class); }
}
