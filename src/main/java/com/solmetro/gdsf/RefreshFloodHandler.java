package com.solmetro.gdsf;

import com.solmetro.gdsf.logging.Log;

public class RefreshFloodHandler {
	final static int REFRESH_INTERVAL =  2 * 1000;
	final static int REPEAT_TIME_LIMIT = 3;

	final static String TAG = "RefreshFloodHandler";
	
	private IRefreshHandler handler;
	public RefreshFloodHandler(IRefreshHandler _handler){
		handler = _handler;
	}

	long lastRefreh = 0;
	long refreshTimesInshort = 0;
	long refreshTime = 0;

	public boolean handleRefresh(){
		boolean handled = false;
		refreshTime = System.currentTimeMillis();
		
		if(refreshTime - lastRefreh < REFRESH_INTERVAL){
			Log.i(TAG,"RefreshTime:"+refreshTime);
			refreshTimesInshort++;
		}
		lastRefreh = refreshTime;
		if(refreshTimesInshort > REPEAT_TIME_LIMIT){
			refreshTimesInshort = 0;
			Log.i(TAG, "RefreshFlood");
			handler.handle();
			handled = true;
		}
		return handled;
	}
}
