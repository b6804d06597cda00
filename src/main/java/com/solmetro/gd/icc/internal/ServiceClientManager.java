/*
 * Routes a client app's outgoing messages and bring-to-front requests through one shared
 * ServiceClientConnection supplied by setConnection. A listener set before any connection exists
 * is stored and handed over by setConnection; after that, listeners go straight to the connection.
 * sendTo checks the destination and payload, wraps the payload in a Bundle, and turns library
 * ServicesException failures into GDServiceException.
 */
package com.solmetro.gd.icc.internal;

import android.os.Bundle;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceErrorCode;
import com.solmetro.gd.icc.GDServiceErrorHandler;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.utils.AuthorizationUtils;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.ReplyPreference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public final class ServiceClientManager {
    private static ServiceClientManager instance = null;
    /**
     * Records that setListener has run; sendTo throws a general error until it is true, while
     * bringToFront does not check it.
     */
    private boolean initialized = false;
    /**
     * Holds a listener only while no connection exists, so that setConnection can hand it over.
     */
    GDServiceClientListener listener;
    
    ServiceClientConnection connection;
    
    private ServiceClientManager(){}
    
    /**
     * Creates the single instance on the first call; being synchronized, racing first calls cannot
     * create two.
     */
    public static synchronized ServiceClientManager getInstance(){
	if(instance == null){
	    instance  = new ServiceClientManager();
	}
	
	return instance;
    }
    
    public final void setConnection(ServiceClientConnection connection){
	this.connection = connection;
	
	if(listener != null){
	    this.connection.setListener(listener);
	}
    }
    
    
    public final String sendTo(String destinationAppID,String destinationService,String version,String method, Object payload, String[] files, GDICCForegroundOptions options) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
        if(!initialized){
         throw new GDServiceErrorHandler().newException(GDServiceErrorCode.GDServicesErrorGeneral, "GDServiceClientListener not set");
        }
	
        ServiceClient client = connection.getClient();

        if(destinationAppID == null){
            throw new GDServiceErrorHandler().newException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        // Accepts only null, Boolean, Double, Integer, Map, ArrayList or its subclasses, String
        // and byte[]; a Long, Float or LinkedList fails with InvalidParams.
        if(!(payload == null ||payload instanceof Boolean || payload instanceof Double || payload instanceof Integer || payload instanceof Map || payload instanceof ArrayList || payload instanceof String || payload instanceof byte[])){
            throw new GDServiceErrorHandler().newException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeObject");
        // The cast also requires a Map payload to be Serializable, which the type check above does
        // not ensure.
        bundle.putSerializable("GDBundlePayLoad", (Serializable)payload);

        try {
            // The foreground option is passed by ordinal, for example 1 for
            // PreferPeerInForeground, so both enums must declare their constants in the same
            // order.
            return client.sendTo(destinationAppID, destinationService, version, method, bundle, files, ReplyPreference.ForegroundPreference.fromOrdinal(options.ordinal()));
        } catch (ServicesException ex) {
	    GDLog.log(12, "Exception = " + ex.getMessage()+" error = " + ex.toString());
	    throw new GDServiceErrorHandler().newException(ex);
        } 

    }
    
    public final void bringToFront(String destinationAppID) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
	ServiceClient client = connection.getClient();
        
	try {
            client.bringToFront(destinationAppID);
	} catch (ServicesException ex) {
            throw new GDServiceErrorHandler().newException(ex);
        }
    }

    
    public final void setListener(GDServiceClientListener l) throws GDServiceException, GDNotAuthorizedError{
	if(connection != null){
	    connection.setListener(l);
	}else{
	    this.listener = l;
	}
	// Set even for a null listener, so the check in sendTo only shows that this method was called.
	this.initialized = true;
	
    }
}
