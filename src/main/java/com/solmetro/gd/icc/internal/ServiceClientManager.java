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
import com.solmetro.gt.icc.ICCClient;
import com.solmetro.gt.icc.ICCException;
import com.solmetro.gt.icc.ICCTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public final class ServiceClientManager {
    private static ServiceClientManager instance = null;
    private boolean initialized = false;
    GDServiceClientListener listener;
    
    ServiceClientConnection connection;
    
    private ServiceClientManager(){}
    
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
    
    
    public final String sendTo(String destinationAppID,String destinationService,String groupId,String businessLogicId, Object payload, String[] files, GDICCForegroundOptions options) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
        if(initialized == false){
         throw new GDServiceErrorHandler().GDServiceException(GDServiceErrorCode.GDServicesErrorGeneral, "GDServiceClientListener not set");
        }
	
        ICCClient client = connection.getClient();

        if(destinationAppID == null){
            throw new GDServiceErrorHandler().GDServiceException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        if(!(payload == null ||payload instanceof Boolean || payload instanceof Double || payload instanceof Integer || payload instanceof Map || payload instanceof ArrayList || payload instanceof String || payload instanceof byte[])){
            throw new GDServiceErrorHandler().GDServiceException(GDServiceErrorCode.GDServicesErrorInvalidParams, null);
        }
        
        Bundle vBundle = new Bundle();
        vBundle.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeObject");
        vBundle.putSerializable("GDBundlePayLoad", (Serializable)payload);

        try {
            return client.sendTo(destinationAppID, destinationService, groupId, businessLogicId, vBundle, files, ICCTypes.ForegroundOption.fromOrdinal(options.ordinal()));
        } catch (ICCException ex) {
	    GDLog.log(12, "Exception = " + ex.getMessage()+" error = " + ex.toString());
	    throw new GDServiceErrorHandler().GDServiceException(ex);
        } 

    }
    
    public final void bringToFront(String destinationAppID) throws GDServiceException, GDNotAuthorizedError{
	if(connection == null){
	    AuthorizationUtils.checkAuthorized();
	}
	connection.connect();
	
	ICCClient client = connection.getClient();
        
	try {
            client.bringToFront(destinationAppID);
	} catch (ICCException ex) {
            throw new GDServiceErrorHandler().GDServiceException(ex);
        }
    }

    
    public final void setListener(GDServiceClientListener l) throws GDServiceException, GDNotAuthorizedError{
	if(connection != null){
	    connection.setListener(l);
	}else{
	    this.listener = l;
	}
	this.initialized = true;
	
    }
}
