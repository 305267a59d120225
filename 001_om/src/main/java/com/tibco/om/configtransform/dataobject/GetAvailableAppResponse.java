/*
 * Immutable name and description of one available application.
 */
package com.tibco.om.configtransform.dataobject;

public class GetAvailableAppResponse {

	private final String appName;
	private final String appDescription;
	/**
	 * Parses "name|description": "orders|Order entry" gives "orders" and "Order entry"; parts
	 * after a second pipe are ignored, and input with no non-empty text after a pipe throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public GetAvailableAppResponse(String availableApp) {
		String [] availableAppArray = availableApp.split("\\|");
		appName = availableAppArray[0];
		appDescription = availableAppArray[1];
	}
	public GetAvailableAppResponse(final String appName, final String appDescription) {
		super();
		this.appName = appName;
		this.appDescription = appDescription;
	}

	public String getAppName() {
		return appName;
	}
	public String getAppDescription() {
		return appDescription;
	}
}
