/*
 * Reacts to every broadcast it is registered for by logging and asking AppPolicyManager to log the
 * user out through the held activity; the intent's contents are ignored.
 */
package com.solmetro.gdsf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.security.AppPolicyManager;

public class LoginServerChangedReceiver extends BroadcastReceiver {
	private Activity _activity;
	
	public LoginServerChangedReceiver(Activity act) {
	_activity = act;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(_activity.getClass().getSimpleName(), "onReceived logout");
		AppPolicyManager.getInstance().letLoginOut(_activity);
		 
		
	}

}
