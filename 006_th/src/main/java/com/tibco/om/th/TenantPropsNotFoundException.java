package com.tibco.om.th;

/**
 * The Class TenantPropsNotFoundException.
 *
 */

public class TenantPropsNotFoundException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible across recompiles.
	 */
	private static final long serialVersionUID = 5855844118688825512L;
	
	/**
	 * Instantiates a new tenant props not found exception.
	 * @param msg the msg
	 */

	public TenantPropsNotFoundException(String msg) {
		super(msg);
	}

}
