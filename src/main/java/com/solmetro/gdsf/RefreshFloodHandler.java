/*
 * Detects refresh bursts: each handleRefresh call within two seconds of the previous call raises a
 * counter, and once the counter passes three it is reset and the handler runs. handleRefresh
 * returns true only on that call.
 */
package com.solmetro.gdsf;

import com.solmetro.gdsf.logging.Log;

public class RefreshFloodHandler {
	final static int REFRESH_INTERVAL =  2 * 1000;
	final static int REPEAT_TIME_LIMIT = 3;

	final static String TAG = "RefreshFloodHandler";
	
	private IRefreshHandler handler;
	public RefreshFloodHandler(IRefreshHandler handler){
		this.handler = handler;
	}

	long lastRefresh = 0;
	long refreshTimesInShort = 0;
	long refreshTime = 0;

	public boolean handleRefresh(){
		boolean handled = false;
		refreshTime = System.currentTimeMillis();
		
		if(refreshTime - lastRefresh < REFRESH_INTERVAL){
			Log.i(TAG,"RefreshTime:"+refreshTime);
			refreshTimesInShort++;
		}
		lastRefresh = refreshTime;
		if(refreshTimesInShort > REPEAT_TIME_LIMIT){
			refreshTimesInShort = 0;
			Log.i(TAG, "RefreshFlood");
			handler.handle();
			handled = true;
		}
		return handled;
	}
}
