/*
 * Stand-in for the Redis configurator repository, which no registry serves: only the members that
 * this project calls, storing in a real Redis through Spring Data Redis.
 */
package com.tibco.fos.configurator.redis.repository;

import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.AppPropertiesKeyGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Each content id is a Redis hash; the available applications are one more hash, name to
 * description.
 */
public class ConfiguratorContentRepository {

	private static final String AVAILABLE_APPS = "availableApps";

	private static final Duration LOCK_EXPIRY = Duration.ofMinutes(30);

	private final StringRedisTemplate redisTemplate;

	private final HashOperations<String, String, String> hashes;

	public ConfiguratorContentRepository(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
		this.hashes = redisTemplate.opsForHash();
	}

	/**
	 * All fields of the hash, or null when nothing is stored under the id.
	 */
	public ConfiguratorContent getCacheItemById(String id) {
		Map<String, String> map = hashes.entries(id);
		if (map.isEmpty()) {
			return null;
		}
		ConfiguratorContent content = new ConfiguratorContent();
		content.setId(id);
		content.setMap(map);
		return content;
	}

	public void saveCache(ConfiguratorContent content) {
		hashes.put(content.getId(), content.getKeyId(), content.getData());
	}

	/**
	 * Saves like saveCache; the whole hash expires after a fixed time.
	 */
	public void saveCacheWithExpire(ConfiguratorContent content) {
		saveCache(content);
		redisTemplate.expire(content.getId(), LOCK_EXPIRY);
	}

	/**
	 * The given fields that are stored, each as its own content.
	 */
	public List<ConfiguratorContent> getPartialContent(String id, List<String> fields) {
		List<String> values = hashes.multiGet(id, fields);
		List<ConfiguratorContent> contents = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			if (values.get(i) != null) {
				ConfiguratorContent content = new ConfiguratorContent();
				content.setId(id);
				content.setKeyId(fields.get(i));
				content.setData(values.get(i));
				contents.add(content);
			}
		}
		return contents;
	}

	public void removeFields(String id, List<String> fields) {
		hashes.delete(id, fields.toArray());
	}

	public boolean deleteKey(String id) {
		return Boolean.TRUE.equals(redisTemplate.delete(id));
	}

	public void saveAvailableApplications(String name, String description) {
		hashes.put(AVAILABLE_APPS, name, String.valueOf(description));
	}

	/**
	 * Entries "name|description".
	 */
	public Set<String> getAvailableApps() {
		return hashes.entries(AVAILABLE_APPS).entrySet().stream()
				.map(entry -> entry.getKey() + "|" + entry.getValue())
				.collect(Collectors.toSet());
	}

	/**
	 * The JSON of every stored property of every application.
	 */
	public Set<String> getAllProperties() {
		Set<String> properties = new HashSet<>();
		for (String id : redisTemplate.keys(AppPropertiesKeyGenerator.PREFIX + "*")) {
			properties.addAll(hashes.values(id));
		}
		return properties;
	}
}
