package com.solmetro.gt.gfe.util;

import java.io.Serializable;

/**
 * Represents a single service offered by an application, identified by a serviceId
 * and an optional serviceVersion. Instances are held by {@link ServicesRegistryEntry}
 * and are used by clients for service discovery.
 */
public class ServiceItem implements Serializable, Cloneable {

	/**
	 * Keep fixed so that stored entries still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Identifier for the service
	 */
    private String serviceId;
	
	/**
	 * Service version can be any string combination.  
	 * Optional but it must be the same on both client and server side if specified.
	 */
	private String serviceVersion; 
	
	
	/**
	 * Creates a service item; serviceID must not be null.
	 * @throws ServicesRegistryException if serviceID is null
	 */
	public ServiceItem(String serviceID, String serviceVersion) throws ServicesRegistryException {
		
		if (serviceID == null)
		{
			throw new ServicesRegistryException("Null input parameter");
		}
		
		this.serviceId      = serviceID;
		this.serviceVersion = serviceVersion;
	}
	
	/**
	 * Leaves serviceId null; clone() fills the fields directly.
	 */
	public ServiceItem()
	{
	}
	
	/**
	 * This method returns the serviceId for the current instance
	 * @return serviceId value
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * This method returns the serviceVersion for the current instance
	 * @return serviceVersion value
	 */
	public String getServiceVersion() {
		return serviceVersion;
	}

	/**
	 * Changing the version of an item held in a list changes which items it equals.
	 */
	public void setServiceVersion(String version) {
		this.serviceVersion = version;
	}

	/**
	 * Both serviceId and serviceVersion must match, with null equal to null. So removal and
	 * duplicate checks need the exact version.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj != null) {
			if (getClass() == obj.getClass()) {
				final ServiceItem other = (ServiceItem) obj;
				isEquals = (this.serviceId == other.serviceId || (this.serviceId != null && this.serviceId.equals(other.serviceId)));
				// check if the serviceVersions are equal as well
				isEquals = isEquals && (this.serviceVersion == other.serviceVersion || (this.serviceVersion != null && this.serviceVersion.equals(other.serviceVersion))); 

			}
		}
		return isEquals;
	}

	/**
	 * Uses the same two fields as equals, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 89 * hash + (this.serviceId != null ? this.serviceId.hashCode() : 0);
		hash = 89 * hash + (this.serviceVersion != null ? this.serviceVersion.hashCode() : 0);
		return hash;
	}

    /**
     * The fields are Strings, so copying the references gives an independent item.
     */
    @Override
    public Object clone() {
        ServiceItem clone = new ServiceItem();

        clone.serviceId = serviceId;
        clone.serviceVersion = serviceVersion;
        
        return clone;
    	
    }
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServiceItem: ");
    	
    	sb.append("serviceId=").append(serviceId);
    	sb.append(", serviceVersion=").append(serviceVersion);
    	
    	return sb.toString();
    }
}
