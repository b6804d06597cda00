package com.solmetro.gd.error;

/**
 * Base class for all GD errors.
 *
 */
public class GDError extends Error {

    /**
     * Extends Error, not Exception, so callers need not catch or declare any GD error.
     */
    public GDError (String detailMessage)
    {
        super(detailMessage);
    }
}
