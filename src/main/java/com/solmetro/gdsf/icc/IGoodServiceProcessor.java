/*
 * Handles one incoming service request for a client, method, payload, attachments and version, and
 * reports failure through GDServiceException.
 */
package com.solmetro.gdsf.icc;

import com.solmetro.gd.icc.GDServiceException;

public interface IGoodServiceProcessor {

    void process(String clientApplicationName, String methodName, Object data, String[] attachments, String version)
            throws GDServiceException;
}
