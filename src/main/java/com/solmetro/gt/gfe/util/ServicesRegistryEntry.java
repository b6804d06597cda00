package com.solmetro.gt.gfe.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an application that registers itself as providing one or more services to other applications.
 * 
 * Services are matched by the serviceId and the optional serviceVersion of the contained {@link ServiceItem}s.
 * If a client does not specify a version, any version of the service matches.
 *
 * The entry also carries the application name and the address (activity) that handles the services.
 */

public class ServicesRegistryEntry implements Serializable, Cloneable {

	/**
	 * Keep fixed so that stored entries still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String appId; // set when the entry is registered 
	private String appName;
	private final String appAddress;
	private final String appVersion;
	
	private List<ServiceItem> serviceItems;

	public ServicesRegistryEntry(final String appName, final String appVersion, final String appAddress) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.appAddress = appAddress;
		this.serviceItems = new ArrayList<ServiceItem>();
	}
		
	public String getAppId() {
		return appId;
	}

	public void setAppId(final String appId) {
		this.appId = appId;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	public void updateAppName(final String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppAddress() {
		return appAddress;
	}
	
	/**
	 * Returns a read-only view. Changes must go through the add, remove and update methods.
	 */
	public synchronized List<ServiceItem> getServiceItems() {
		if (serviceItems == null) {
			serviceItems = new ArrayList<ServiceItem>(); 
		}
		return Collections.unmodifiableList(serviceItems);
	}

	/**
	 * An item equal to one already held is ignored. The same serviceId with a different version is
	 * kept as a separate item.
	 */
	public synchronized void addServiceItem(ServiceItem serviceItem) {
		if (serviceItem != null) {
			if (serviceItems == null) {
				serviceItems = new ArrayList<ServiceItem>();
			}
			if (!serviceItems.contains(serviceItem)) {
				serviceItems.add(serviceItem);
			}
		}
	}
	
	public synchronized boolean removeServiceItem(ServiceItem serviceItem) {
		boolean removed = false;
		if (serviceItems != null && serviceItem != null) { 
			removed = serviceItems.remove(serviceItem);
		}
		
		return removed;
	}
	
	/**
	 * Matches on serviceId only, so the supplied version replaces the stored one. Only the first
	 * item with that id is replaced.
	 */
	public synchronized boolean updateServiceItem(ServiceItem serviceItem) {
		boolean updated = false;
		if (serviceItems != null && serviceItem != null) {
			// replace the item with the same serviceId by the supplied serviceItem 
			String serviceId = serviceItem.getServiceId();
			for (int i=0; i<serviceItems.size(); i++) {
				if (serviceId.equals(serviceItems.get(i).getServiceId())) {
					serviceItems.set(i, serviceItem);
					updated = true;
					break;
				}
			}
		}
		
		return updated;
	}
	
    /**
     * Items are cloned, so changing the clone's list leaves this entry untouched.
     */
    public Object clone() {
        ServicesRegistryEntry clone = new ServicesRegistryEntry(appName, appVersion, appAddress);

        clone.appId = appId;
        
        if (serviceItems != null) {
        	// Must stay an ArrayList, the only list class WhitelistObjectInputStream accepts.
        	List<ServiceItem> newList = new ArrayList<ServiceItem>();
        	for (ServiceItem i : serviceItems) {
        		newList.add((ServiceItem) i.clone());
        	}
        	clone.serviceItems = newList;
        }
        return clone;
    }
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServicesRegistryEntry: ");
    	
    	sb.append("appId=").append(appId);
    	sb.append(", appVersion=").append(appVersion);
    	sb.append(", appName=").append(appName);
    	sb.append(", appAddress=").append(appAddress);
    	sb.append(", serviceItems=").append(serviceItems);
    	
    	return sb.toString();
    }
}
