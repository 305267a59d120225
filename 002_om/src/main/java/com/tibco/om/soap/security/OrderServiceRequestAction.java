/*
 * Holds, per thread, the operation name taken from the SOAPAction header when CXF has not bound an
 * operation.
 */
package com.tibco.om.soap.security;

public class OrderServiceRequestAction {

	private static final ThreadLocal<String> REQUEST_ACTION = new ThreadLocal<String>();

	public static ThreadLocal<String> getRequestAction() {
		return REQUEST_ACTION;
	}

	public static void setRequestAction(String requestAction) {
		REQUEST_ACTION.set(requestAction);
	}

}
