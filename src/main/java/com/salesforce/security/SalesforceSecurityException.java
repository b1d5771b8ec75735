package com.salesforce.security;

import java.security.ProviderException;

/**
 * A generic SalesforceSecurityException. To be used both as an exception type
 * for a missing (unavailable) implementation and a common error.
 */
public class SalesforceSecurityException extends ProviderException {

    /** A serializable class should have a serial UID. */
    private static final long serialVersionUID = -1L;

    /**
     * Constructs a security exception with an error message.
     * 
     * @param msg
     *            The error message.
     */
    public SalesforceSecurityException(final String msg) {
	// ProviderException is a RuntimeException, so this exception is unchecked and callers need not
	// declare it.
	super(msg);
    }

    /**
     * Constructs a security exception with a Throwable cause.
     * 
     * @param throwable
     *            The Throwable cause.
     */
    public SalesforceSecurityException(final Throwable throwable) {
	super(throwable);
    }

    /**
     * Constructs a security exception with an error message and a Throwable
     * cause.
     * 
     * @param msg
     *            The error message.
     * @param throwable
     *            The Throwable cause.
     */
    public SalesforceSecurityException(final String msg, final Throwable throwable) {
	super(msg, throwable);
    }
}
