package com.solmetro.gd.icc;

import com.solmetro.gd.icc.internal.ServiceClientManager;

/**
 * The GDServiceClient class is an API for a client to send messages to a server app.
 *
 */
public final class GDServiceClient {

    /**
     * Static facade over the ServiceClientManager singleton, so no instances.
     */
    private GDServiceClient(){}
    /**
     * Sends a message to the peer server.
     *
     * @param application            Address of the application you want to communicate with.
     * @param service                Name of the service you want to communicate with.
     * @param version                Version of the service.
     * @param method                     Name of a function on the server you want to invoke.
     * @param payload                   Parameters of the call: a string, an integer, a double, a Boolean, a map, a list or a byte array.
     * @param filePaths                  Array of paths to attachments for the message. Can be <code>null</code>.
     * @param foreground                 <code>GDICCForegroundOptions</code> preference for the processing of this message.
     * @return String containing a returned message identifier.
     *
     * @exception GDServiceException Thrown if an error occurs while sending the message.
     */
    public static String sendTo(String application, String service, String version, String method,
                                Object payload, String[] filePaths, GDICCForegroundOptions foreground) throws GDServiceException {
        // setServiceClientListener must have been called first, or this throws
        // GDServicesErrorGeneral. A null payload is accepted; a List other than ArrayList is
        // rejected with GDServicesErrorInvalidParams.
        return ServiceClientManager.getInstance().sendTo(application, service, version, method, payload, filePaths, foreground);
    }


    /**
     * Brings this application to the front.
     *
     * @param appId Identifier of the application you want to communicate with.
     *
     * @exception GDServiceException Thrown if an error occurs.
     */
    public static void bringToFront(String appId) throws GDServiceException {
        // Unlike sendTo, this does not require a listener to be set first.
        ServiceClientManager.getInstance().bringToFront(appId);
    }

    /**
     * Sets a <code>GDServiceClientListener</code> instance to handle notifications.
     *
     * @param l A <code>GDServiceClientListener</code> object.
     *
     * @exception GDServiceException Thrown if an error occurs.
     */
    public static void setServiceClientListener(GDServiceClientListener l) throws GDServiceException {
        // Calling this is what allows sendTo to proceed, even when the listener passed is null.
        ServiceClientManager.getInstance().setListener(l);
    }


}
