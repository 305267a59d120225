/*
 * Stand-in for the Redis configurator repository, which no registry serves: only the members that
 * this project calls, storing in a real Redis through Spring Data Redis.
 */
package com.tibco.fos.configurator.redis.content;

import java.util.Map;

/**
 * One Redis hash (id): a field in it (keyId) with its value (data) to save, or all its fields
 * (map) as read.
 */
public class ConfiguratorContent {

	private String id;
	private String keyId;
	private String data;
	private Map<String, String> map;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
