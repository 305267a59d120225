package com.tibco.om.th;

/**
 * The Class Consts.
 */

public enum Consts {

	/**
	 * Each constant wraps one fixed string, read back through constValue().
	 */
	AOPDURI("/generatePlan"), TENANTConstantKey("TENANTID");


	/** The constant values. */
	private String constantValues;

	/**
	 * Instantiates a new consts.
	 *
	 * @param constantValues the constant values
	 */
	Consts(String constantValues) {
		this.constantValues = constantValues;
	}

	/**
	 * Const value.
	 *
	 * @return the string
	 */
	public String constValue() {
		// Only the constructor assigns this, so the value never changes.
		return constantValues;
	}
}
