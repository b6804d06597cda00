/*
 * Holds one process-wide GDStatus value and relays local broadcasts that change it.
 * addGDStatusListener registers a receiver whose actions are the enum names in lower case. When a
 * broadcast arrives, the receiver upper-cases the action back into a GDStatus, stores it through
 * setGDStatus, and then passes it to each handler added with addObserver. Nothing replays the
 * current status to an observer added later; that observer only hears of the next broadcast.
 */
package com.solmetro.gdsf.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.util.ArrayList;
import java.util.List;

public class GDStatusMonitor {
	/**
	 * Until a matching broadcast arrives, getGDStatus reports the most restrictive state.
	 */
	private static GDStatus _status = GDStatus.GD_NOT_AUTHORIZED_PERMANENT;
	
	public static synchronized void setGDStatus(GDStatus status){
		_status = status;
	}
	
	public static GDStatus getGDStatus(){
		return _status;
	}
	
	public enum GDStatus{
		GD_AUTHORIZED,
		GD_NOT_AUTHORIZED_TEMPORARY,
		GD_CONFIG_CHANGED,
		GD_POLICY_CHANGED,
		GD_SERVICES_CHANGED,
		GD_NOT_AUTHORIZED_PERMANENT
	}
	
	/**
	 * Each call registers another receiver, so calling this twice stores each status twice and
	 * notifies every handler twice.
	 */
	public static void addGDStatusListener(){
		IntentFilter gdStatusFilter = new IntentFilter();
		for(GDStatus status : GDStatus.values()){
			// Each enum name becomes a lower-case action, e.g. GD_AUTHORIZED becomes
			// "gd_authorized"; onReceive upper-cases it to map it back.
			gdStatusFilter.addAction(status.name().toLowerCase());
		}
		LocalBroadcastManager.getInstance(SalesforceSDKManager.getInstance().getAppContext()).registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					// An action that matches no constant makes valueOf throw
					// IllegalArgumentException, which is caught below, so the stored status and
					// the handlers are left untouched.
					setGDStatus(GDStatus.valueOf(intent.getAction().toUpperCase()));
					for (IGDStatusHandler handler:statusChangeListeners){
						handler.handle(GDStatus.valueOf(intent.getAction().toUpperCase()));
					}
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}, gdStatusFilter);
	}
	
	
	/**
	 * Handlers are notified in the order they were added, and they are never removed.
	 */
	private static List<IGDStatusHandler> statusChangeListeners = new ArrayList<IGDStatusHandler>();
	public static void addObserver(IGDStatusHandler observer){
		statusChangeListeners.add(observer);
	}
}
