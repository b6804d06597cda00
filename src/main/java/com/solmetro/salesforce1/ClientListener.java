/*
 * Logs the outcome of inter-app service requests made through GDServiceClient: one line when a
 * request goes out and one when a response comes back, with the response payload turned into
 * readable text by asString. Attachment callbacks are accepted but do nothing.
 */
package com.solmetro.salesforce1;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceError;
import com.solmetro.gdsf.logging.Log;

public class ClientListener implements GDServiceClientListener {
   /**
    * Returns "null" for a null payload. For a GDServiceError it returns "ERROR: " plus the
    * message, then "; " and the details when details exist. Any other object is returned as its
    * toString().
    */
   private static String asString(Object params) {
      String paramsAsString;
      if (params == null) {
         paramsAsString = "null";
      } else {
         paramsAsString = params.toString();
         if (params instanceof GDServiceError) {
            GDServiceError error = (GDServiceError)params;
            paramsAsString = "ERROR: " + error.getMessage();
            if (error.getDetails() != null) {
               paramsAsString = paramsAsString + "; " + error.getDetails().toString();
            }
         }
      }

      return paramsAsString;
   }

   @Override
   public void onMessageSent(String application, String requestID, String[] attachments) {
      String info = String.format("Send request to application '%s', requestID '%s'.", application, requestID);
      Log.i("onMessage ICC Sent", info);
   }

   @Override
   public void onReceiveMessage(String application, Object params, String[] attachments, String requestID) {
      // Only the sending application and payload are logged here; the request ID and attachments
      // are ignored.
      String info = String.format("Response from from application '%s', params '%s'.", application, asString(params));
      Log.i("onReceive ICC Message", info);
   }

   @Override
   public void onReceivingAttachments(String application, int numberOfAttachments, String requestID) {
   }

   @Override
   public void onReceivingAttachmentFile(String application, String path, long size, String requestID) {
   }
}
