/*
 * Receives each finished request with its response from RequestDispatcher.
 */
package com.solmetro.launcher.comms;

public interface ResponseCallback {

    void onResponse(ServiceRequest request, ServiceResponse response);
}
