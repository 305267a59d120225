/*
 * Unchecked exception for failed SOAP authentication, turned into a 401 fault.
 */
package com.tibco.om.soap.security;

public class OMSAuthenticationException extends RuntimeException {
	private static final long serialVersionUID = 3993446406495468008L;

	public OMSAuthenticationException(String msg) {
		super(msg);
	}
}
