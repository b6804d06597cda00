/*
 * Immutable pair of an installed application's info and the address from its registry entry; only
 * code in this package can create one.
 */
package com.solmetro.gt.gfe.util;

import android.content.pm.ApplicationInfo;

public final class SupportingApp {
	
	public final ApplicationInfo application;
	public final String          appAddress;
	
	
	/*package*/ SupportingApp(ApplicationInfo application, String appAddress) {
		this.application = application;
		this.appAddress  = appAddress;
	}
	
	
    public final String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServicesRegistryEntry: ");
    	
    	sb.append("packageName=").append(application == null ? "null" : application.packageName);
    	sb.append(", appAddress=").append(appAddress);
    	
    	return sb.toString();
    }		
}
