/*
 * Routes a server app's replies and bring-to-front requests through one shared ServiceConnection
 * supplied by setConnection. A listener set before any connection exists is stored and handed over
 * by setConnection; after that, listeners go straight to the connection. replyTo checks the
 * message identifier and payload, packs either a plain object or a GDServiceError into a Bundle,
 * and turns library ServicesException failures into GDServiceException.
 */
package com.solmetro.gd.icc.internal;

import android.os.Bundle;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceError;
import com.solmetro.gd.icc.GDServiceErrorCode;
import com.solmetro.gd.icc.GDServiceErrorHandler;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gd.utils.AuthorizationUtils;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.ReplyPreference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public final class ServiceManager {

    private static ServiceManager instance = null;
    
    ServiceConnection connection;
    /**
     * Holds a listener only while no connection exists, so that setConnection can forward it.
     */
    GDServiceListener listener;
    
    private ServiceManager(){}
    
    public static synchronized ServiceManager getInstance(){
	if(instance == null){
	    instance  = new ServiceManager();
	}
	return instance;
    }
    
    public final void setConnection(ServiceConnection connection){
	this.connection = connection;
	
	if(listener != null){
	    this.connection.setListener(listener);
	}
    }

    
    /**
     * Unlike the client-side sendTo, no listener has to be set before replying.
     */
    public final void replyTo(String sourceMessageID, Object payload, GDICCForegroundOptions options, String[] attPaths, String correlationId) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
	ServiceServer service = connection.getService();
	
	if(sourceMessageID == null){
            throw new GDServiceErrorHandler().newException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        // Accepts the same types as the client-side sendTo, plus GDServiceError, which gets its
        // own Bundle layout below.
        if(!(payload == null ||payload instanceof Boolean || payload instanceof Double || payload instanceof Integer || payload instanceof Map || payload instanceof ArrayList || payload instanceof String || payload instanceof byte[] || payload instanceof GDServiceError)){
            throw new GDServiceErrorHandler().newException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        Bundle bundle = new Bundle();
        // An object payload goes under one key with an object tag; an error gets a separate tag so
        // that its code, message and details travel under their own keys.
        if(!(payload instanceof GDServiceError)){
            bundle.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeObject");
            bundle.putSerializable("GDBundlePayLoad", (Serializable)payload);
        }else {
            
            GDServiceError er = (GDServiceError)payload;
            bundle.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeError");
            bundle.putSerializable("GDBundleErrorCode", er.getCustomErrorCode());
            bundle.putSerializable("GDServicesErrorMessageKey", er.getMessage());
            // The details are cast to Serializable, so they must be null or serializable.
            bundle.putSerializable("GDBundlePayLoad", (Serializable)er.getDetails());
        }
	try {
	    // The foreground option is passed by ordinal, so both enums must declare their constants
	    // in the same order.
	    service.replyTo(sourceMessageID, bundle, ReplyPreference.ForegroundPreference.fromOrdinal(options.ordinal()), attPaths, correlationId);
	} catch (ServicesException e) {
	    throw new GDServiceErrorHandler().newException(e);
	}
    }
    
    
    public final void bringToFront(String app) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
	ServiceServer service = connection.getService();
	
	try {
	    service.bringToFront(app);
	} catch (ServicesException e) {
	    throw new GDServiceErrorHandler().newException(e);
	}
	
    }
    
    
    
    /**
     * Unlike the client-side manager, sets no ready flag.
     */
    public final void setListener(GDServiceListener l) throws GDServiceException, GDNotAuthorizedError{
	if(connection != null){
	    connection.setListener(l);
	}else{
	    this.listener = l;
	}
    }
}
