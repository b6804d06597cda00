package com.solmetro.gt.icc;

/**
 * Raised when a listener or container cannot be registered.
 */
public class RegistrationException extends Exception {
}
