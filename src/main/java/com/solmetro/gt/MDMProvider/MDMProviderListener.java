package com.solmetro.gt.MDMProvider;

/**
 * Called from MDMProvider while it serves binder requests from other apps.
 */
public interface MDMProviderListener 
{ 
    /**
     * Callback method to validate MDM status.
     * @return true if in MDM domain
     */
    public boolean onStatusRequest();
    /**
     * Enrollment Key callback. Data passed out of process from Mobile Device 
     * Management application to application.
     * @param enrollmentString as per MDM implementation
     * @param cert specific public key cert if applicable
     * @param eccdata ECC technique used if applicable
     */
    public void onEnrollmentKey(String enrollmentString,String cert,String eccdata);
}
