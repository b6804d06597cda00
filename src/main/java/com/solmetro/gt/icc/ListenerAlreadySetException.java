package com.solmetro.gt.icc;

/**
 * Raised when a listener is set a second time.
 */
public class ListenerAlreadySetException extends RegistrationException {
}
