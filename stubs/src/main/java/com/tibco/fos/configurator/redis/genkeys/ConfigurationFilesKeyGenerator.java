/*
 * Stand-in for the Redis configurator repository, which no registry serves: only the members that
 * this project calls, storing in a real Redis through Spring Data Redis.
 */
package com.tibco.fos.configurator.redis.genkeys;

/**
 * Gives the Redis id of the hash of an application's configuration files.
 */
public class ConfigurationFilesKeyGenerator {

	public static final String PREFIX = "configurationFiles:";

	private final String appName;

	public ConfigurationFilesKeyGenerator(String appName) {
		this.appName = appName;
	}

	public String generateKey() {
		return PREFIX + appName;
	}
}
