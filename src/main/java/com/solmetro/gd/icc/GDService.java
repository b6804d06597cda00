package com.solmetro.gd.icc;

import com.solmetro.gd.icc.internal.ServiceManager;

/**
 * The GDService class is an API for replying to client messages from other applications.
 */
public final class GDService {
    /**
     * Special method name to be used to request bringing the hosting process to the foreground.
     */
    public static final String GDFrontRequestMethod = "FRONT_REQ";

    /**
     * Special service name to be used to request bringing the hosting process to the foreground.
     */
    public static final String GDFrontRequestService = "com.solmetro.gd.icc";

    
    /**
     * Sends a response to the original client.
     * 
     * @param messageTo				A string containing a message identifier. 
     * @param payload					An object containing the payload of the message: a string, an integer, a double, a Boolean, a map, a list, a byte array or a <code>GDServiceError</code>.
     * @param foreground				A <code>GDICCForegroundOptions</code> enum value indicating the foreground preference.
     * @param filePaths				An array of paths to attachments for the message. Can be <code>null</code>.
     * @param correlationId                           reference a message from client
     *
     * @exception  GDServiceException		If errors are encountered, contains a <code>GDServiceErrorCode</code> enum value. 
     */
    public static void replyTo(String messageTo, Object payload, GDICCForegroundOptions foreground,
                               String[] filePaths, String correlationId) throws GDServiceException {
	// Delegates to the single ServiceManager, so a listener must already be set through
	// setServiceListener and foreground must not be null, since its ordinal is read.
	ServiceManager.getInstance().replyTo(messageTo, payload, foreground, filePaths, correlationId);
    }
    
    
    /**
     * Brings this app to the front.
     */
    public static void bringToFront(String sourceApp) throws GDServiceException {
	// Goes through the same ServiceManager connection as replyTo; errors from the service layer
	// arrive as GDServiceException.
	ServiceManager.getInstance().bringToFront(sourceApp);
    }


    
    
    /**
     * Sets a <code>GDServiceListener</code> instance to handle notifications.
     * @param l A <code>GDServiceListener</code> object.
     */
    public static void setServiceListener(GDServiceListener l) throws GDServiceException {
	// May be called before any connection exists; the listener is then kept and handed to the
	// connection once one is set.
	ServiceManager.getInstance().setListener(l);
    }
    
    /**
     * Only static members, so no instances.
     */
    private GDService() {
    }
}
