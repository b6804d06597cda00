/*
 * Builds GDServiceException and GDServiceError values, either from an explicit code and text or by
 * wrapping a library ServicesException in a GDServiceError to take its code and message.
 */
package com.solmetro.gd.icc;

import com.solmetro.gt.icc.ServicesException;

public final class GDServiceErrorHandler {

	public final GDServiceException newException(ServicesException error) {
		GDServiceError er = new GDServiceError(error);
		return new GDServiceException(er.getErrorCode(), er.getMessage());
	}
	
	public final GDServiceException newException(GDServiceErrorCode error, String description){
		return new GDServiceException(error, description);
	}
	
	public final GDServiceError newError(GDServiceErrorCode code, String description){
		return new GDServiceError(code, description);
	}
}
