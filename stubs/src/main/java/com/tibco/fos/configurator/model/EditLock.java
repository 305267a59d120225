/*
 * Stand-in for the Redis configurator repository, which no registry serves: only the members that
 * this project calls, storing in a real Redis through Spring Data Redis.
 */
package com.tibco.fos.configurator.model;

/**
 * Who holds the configuration edit lock, stored as JSON.
 */
public class EditLock {

	private String lockowner;
	private String sessionid;
	private String tenantid;

	public String getLockowner() {
		return lockowner;
	}

	public void setLockowner(String lockowner) {
		this.lockowner = lockowner;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getTenantid() {
		return tenantid;
	}

	public void setTenantid(String tenantid) {
		this.tenantid = tenantid;
	}
}
