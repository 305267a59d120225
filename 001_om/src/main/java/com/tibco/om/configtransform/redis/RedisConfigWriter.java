/*
 * Stores and reads application configuration properties in a repository holding one map per
 * application, keyed by AppPropertiesKeyGenerator, where each entry maps a property key to the
 * Gson JSON of an AppProperties. Writes go through saveAppProperty, either for a whole
 * configuration pushed by writeConfig after the setters have run, or through saveConfigValue,
 * which adds, updates and deletes in that order. Reads load one application's map, decode every
 * value with Gson and filter or map the results into response objects. Tenant properties are
 * recognized by "##" in the key, tenant first and property name second.
 */
package com.tibco.om.configtransform.redis;

import com.google.gson.Gson;
import com.tibco.fos.configurator.model.AppProperties;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.AppPropertiesKeyGenerator;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;
import com.tibco.om.configtransform.dataobject.GetCategoryResponse;
import com.tibco.om.configtransform.dataobject.GetConfigValueResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RedisConfigWriter implements ConfigWriter {

    private static final Logger logger = LoggerFactory.getLogger(RedisConfigWriter.class);
	private final ConfiguratorContentRepository configuratorContentRepository;


	/**
	 * State used by writeConfig, which needs all three setters called first and throws
	 * NullPointerException on a null configuration; appName also appears in saveAppProperty's
	 * error log, including on the saveConfigValue path.
	 */
	private ConfiguratorProperties configuration;
	private String appName;
	private String appDescription;


	public RedisConfigWriter(ConfiguratorContentRepository configuratorContentRepository) {
		this.configuratorContentRepository = configuratorContentRepository;
	}

	public void setConfiguration(ConfiguratorProperties configuration) {
		this.configuration = configuration;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}


	@Override
	public void writeConfig() {
		Map<String, List<String>> categoryToPropertyMap = new HashMap<>();
		int totalCount = configuration.getConfiguratorPropertySet().size();
		// A one-element array lets the lambda increment the error count, since captured locals
		// must be effectively final.
		int[] errorCount = {0};
		configuration
				.getConfiguratorPropertySet().forEach(property -> {
					// Each property is stamped with this writer's application name and
					// description, replacing its own values, so all of them land in the same
					// application's map.
					property.setApplication(appName);
					property.setAppDescription(appDescription);
					saveAppProperty(property, errorCount);
					addPropertyInCategoryMap(property, categoryToPropertyMap);
				});
		logResult(totalCount, errorCount[0]);
		// The application is registered as available even when every save failed.
		configuratorContentRepository.saveAvailableApplications(appName, appDescription);
	}

	/**
	 * Appends the key to its category's list, creating the list when the category is absent or its
	 * list is empty; keys a then b in category X give {X=[a, b]}.
	 */
	private void addPropertyInCategoryMap(ConfiguratorProperty property, Map<String, List<String>> categoryToPropertyMap) {
		  String categoryName = property.getCategoryName();
		  String key = property.getKey();
		  List<String> keys = categoryToPropertyMap.get(categoryName);
		  if (CollectionUtils.isEmpty(keys)) {
			  keys = new ArrayList<>();
		  }
		keys.add(key);
		categoryToPropertyMap.put(categoryName, keys);
	}

	@Override
	public List<GetCategoryResponse> getCategory(String appName) {
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(appName);
		ConfiguratorContent configuratorContent = configuratorContentRepository
				.getCacheItemById(appPropertiesKeyGenerator.generateKey());
		// An application with no stored map yields an empty list rather than null.
		if (configuratorContent == null) {
			return new ArrayList<>();
		}
		Map<String, String> dataMap = configuratorContent.getMap();
		// Several properties share a category, so distinct drops repeated category responses as
		// judged by GetCategoryResponse equality.
		return dataMap.values().stream()
				.map(this::convertToAppProperties)
				.map(property -> {
					GetCategoryResponse getCategoryResponse = new GetCategoryResponse();
					getCategoryResponse.setCategoryName(property.getCategoryName());
					getCategoryResponse.setCategoryDescription(property.getCategoryDescription());
					getCategoryResponse.setCategoryVisibility(property.getCategoryVisibility());
					return getCategoryResponse;
				})
				.distinct()
				.collect(Collectors.toList());
	}

	@Override
	public List<GetConfigValueResponse> getConfigValue(String appName, String categoryName) {
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(appName);
		ConfiguratorContent configuratorContent = configuratorContentRepository
				.getCacheItemById(appPropertiesKeyGenerator.generateKey());
		if (configuratorContent == null) {
			return new ArrayList<>();
		}
		Map<String, String> dataMap = configuratorContent.getMap();
		return dataMap.values().stream()
				.map(this::convertToAppProperties)
				.filter(appProperties -> appProperties.getCategoryName().equalsIgnoreCase(categoryName))
				.map(this::convertToResponse)
				.collect(Collectors.toList());
	}

	@Override
	public void saveConfigValue(final ConfiguratorProperties configuratorProperties, final Map<String, String> updateProperties,
								final List<String> deleteProperties, final String appName) {
		// Each step runs only for a non-null, non-empty collection, in the order add, update,
		// delete, so a key both updated and deleted ends up deleted.
		if (!CollectionUtils.isEmpty(configuratorProperties.getConfiguratorPropertySet())) {
			// Added properties go to the map of their own application field, not to that of the
			// appName argument used by update and delete.
			addConfigValue(configuratorProperties.getConfiguratorPropertySet());
		}
		if (!CollectionUtils.isEmpty(updateProperties)) {
			updateConfigValue(updateProperties, appName);
		}
		if (!CollectionUtils.isEmpty(deleteProperties)) {
			deleteConfigValues(deleteProperties, appName);
		}
	}

	private void addConfigValue(Set<ConfiguratorProperty> configuratorPropertySet) {
		int totalCount = configuratorPropertySet.size();
		int[] errorCount = {0};
		configuratorPropertySet
				.forEach(configuratorProperty -> saveAppProperty(configuratorProperty, errorCount));
		// Five properties with one failure log "4 out of 5 configurations added".
		logger.info("{} out of {} configurations added", totalCount - errorCount[0], totalCount);
	}

	/**
	 * Saves one property into its application's map: the map id comes from the property's
	 * application, the field is its key, and the value is the JSON of an AppProperties copy.
	 */
	private void saveAppProperty(ConfiguratorProperty property, int[] errorCount) {
		AppProperties appProperties = new AppProperties();
		ConfiguratorContent appPropertiesContent = new ConfiguratorContent();
		// Key generation sits outside the try, so a failure there propagates instead of being
		// counted.
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(property.getApplication());
		appPropertiesContent.setId(appPropertiesKeyGenerator.generateKey());
		try {
			appProperties.setKey(property.getKey());
			appProperties.setValue(property.getValue());
			appProperties.setApplication(property.getApplication());
			appProperties.setAppDescription(property.getAppDescription());
			appProperties.setDescription(property.getDescription());
			appProperties.setCategoryName(property.getCategoryName());
			appProperties.setCategoryDescription(property.getCategoryDescription());
			appProperties.setCategoryVisibility(property.getCategoryVisibility());
			appProperties.setPropertyVisibility(property.getPropertyVisibility());
			// The stored tenant flag is true exactly when the key contains "##", as in
			// "t1##timeout", whatever the incoming property said.
			appProperties.setTenantProperty(false);
			if (property.getKey().contains("##")) {
				appProperties.setTenantProperty(true);
			}
			Gson gson = new Gson();
			String data = gson.toJson(appProperties);
			appPropertiesContent.setKeyId(property.getKey());
			appPropertiesContent.setData(data);
			configuratorContentRepository.saveCache(appPropertiesContent);
		} catch (Exception e) {
			errorCount[0]++;
			logger.error("Error occurred during saving property {}:{}:{}", property.getKey(), property.getValue(), appName);
		}
	}

	/**
	 * Fetches only the stored entries named in the map, replaces each value and writes the JSON
	 * back; names not found in the store are not created.
	 */
	private void updateConfigValue(Map<String, String> updateProperties, String appName) {
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(appName);
		String key = appPropertiesKeyGenerator.generateKey();
		List<String> fields = new ArrayList<>(updateProperties.keySet());
		List<ConfiguratorContent> contentList = configuratorContentRepository.getPartialContent(key, fields);
		// One content object is reused: its id stays fixed while the key id and data are
		// overwritten before each saveCache call.
		ConfiguratorContent appPropertiesContent = new ConfiguratorContent();
		appPropertiesContent.setId(key);
		contentList.stream()
				.map(content -> convertToAppProperties(content.getData()))
				.forEach(property -> {
					property.setValue(updateProperties.get(property.getKey()));
					Gson gson = new Gson();
					String data = gson.toJson(property);
					appPropertiesContent.setKeyId(property.getKey());
					appPropertiesContent.setData(data);
					configuratorContentRepository.saveCache(appPropertiesContent);
				});
		// The logged count is the number of requested updates, not the number of entries found.
		logger.info("{} configurations are updated.", updateProperties.size());
	}

	private void deleteConfigValues(List<String> deleteProperties, String appName) {
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(appName);
		String key = appPropertiesKeyGenerator.generateKey();
		configuratorContentRepository.removeFields(key, deleteProperties);
		logger.info("{} configurations are deleted.", deleteProperties.size());
	}


	@Override
	public List<GetConfigValueResponse> searchConfigValues(String searchText, String appName) {
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(appName);
		ConfiguratorContent configuratorContent = configuratorContentRepository
				.getCacheItemById(appPropertiesKeyGenerator.generateKey());
		if (configuratorContent == null) {
			return new ArrayList<>();
		}
		Map<String, String> dataMap = configuratorContent.getMap();
		return dataMap.values().stream()
				.map(this::convertToAppProperties)
				.filter(appProperties -> containsSearchText(searchText, appProperties))
				.map(this::convertToResponse)
				.collect(Collectors.toList());
	}

	private GetConfigValueResponse convertToResponse(AppProperties property) {
		GetConfigValueResponse response = new GetConfigValueResponse();
		response.setKey(property.getKey());
		response.setValue(property.getValue());
		response.setDescription(property.getDescription());
		response.setCategoryName(property.getCategoryName());
		response.setPropertyVisibility(property.getPropertyVisibility());
		response.setTenantProperty(property.isTenantProperty());
		return response;
	}

	/**
	 * Case-sensitive substring match on description or key; StringUtils.contains gives false for a
	 * null description instead of throwing.
	 */
	private boolean containsSearchText(String searchText, AppProperties appProperties) {
		return StringUtils.contains(appProperties.getDescription(), searchText)
				|| appProperties.getKey().contains(searchText);
	}

	@Override
	public List<GetAvailableAppResponse> getAvailableApps() {
		Set<String> availableApps = configuratorContentRepository.getAvailableApps();
		return availableApps.stream().map(GetAvailableAppResponse::new).collect(Collectors.toList());
	}

	@Override
	public ConfiguratorProperties getConfiguratorProperties() {
		// Reads the fixed application "common" and copies only key and value of each entry; the
		// other fields stay null.
		AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator("common");
		ConfiguratorContent configuratorContent = configuratorContentRepository
				.getCacheItemById(appPropertiesKeyGenerator.generateKey());
		ConfiguratorProperties configuratorProperties = new ConfiguratorProperties();
		if (configuratorContent != null) {
			Map<String, String> dataMap = configuratorContent.getMap();
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				AppProperties appProperties = convertToAppProperties(entry.getValue());
				ConfiguratorProperty property = new ConfiguratorProperty();
				property.setKey(appProperties.getKey());
				property.setValue(appProperties.getValue());
				configuratorProperties.addProperty(property);
			}
		}
		return configuratorProperties;
	}

	@Override
	public Map <String,ConfiguratorProperty> fetchTenantProperties(String tenantID) {
		// Scans every stored property returned by getAllProperties, not one application's map.
		Set<String> properties = configuratorContentRepository.getAllProperties();
		Map <String, ConfiguratorProperty> tenantProperties = new HashMap<>();
		for (String property: properties) {
			AppProperties appProperties =  convertToAppProperties(property);
			if (appProperties.isTenantProperty()) {
				// Key "t1##timeout" splits into tenant "t1" and name "timeout"; the tenant is
				// matched to tenantID ignoring case, and the result is keyed by the bare name,
				// which also replaces the key, so a later property with the same bare name
				// overwrites an earlier one.
				String [] keyArr = appProperties.getKey().split("##");
				if (keyArr[0].equalsIgnoreCase(tenantID)) {
					appProperties.setKey(keyArr[1]);
					tenantProperties.put(keyArr[1], convertToConfiguratorProperties(appProperties));
				}
			}
		}
		return tenantProperties;
	}

	/**
	 * Copies every field but appDescription, which stays null.
	 */
	private ConfiguratorProperty convertToConfiguratorProperties(AppProperties appProperties) {
		ConfiguratorProperty configuratorProperty = new ConfiguratorProperty();
		configuratorProperty.setKey(appProperties.getKey());
		configuratorProperty.setValue(appProperties.getValue());
		configuratorProperty.setDescription(appProperties.getDescription());
		configuratorProperty.setApplication(appProperties.getApplication());
		configuratorProperty.setCategoryName(appProperties.getCategoryName());
		configuratorProperty.setCategoryDescription(appProperties.getCategoryDescription());
		configuratorProperty.setCategoryVisibility(appProperties.getCategoryVisibility());
		configuratorProperty.setPropertyVisibility(appProperties.getPropertyVisibility());
		configuratorProperty.setTenantProperty(appProperties.isTenantProperty());
		return configuratorProperty;
	}


	@Override
	public String getAppDescription(String appName) {
		// Returns the description of the first "name|description" entry whose name matches
		// ignoring case, or null when none does.
		Set<String> availableApps = configuratorContentRepository.getAvailableApps();
		String appDescription = null;
		for (String availableApp : availableApps) {
			String[] array = availableApp.split("\\|");
			if (array[0].equalsIgnoreCase(appName)) {
				appDescription = array[1];
				break;
			}
		}
		return appDescription;
	}

	/**
	 * Malformed JSON makes Gson throw JsonSyntaxException, which no caller here catches.
	 */
	private AppProperties convertToAppProperties(String value) {
		Gson gson = new Gson();
		return gson.fromJson(value, AppProperties.class);
	}



	/**
	 * Zero saves out of zero also logs failure, since 0 == 0; ten properties with three errors log
	 * "7 configurations are saved".
	 */
	private void logResult(int totalCount, int errorCount) {
		if (totalCount == errorCount) {
			logFailure();
		} else if (errorCount > 0) {
			logPartialSuccess(totalCount - errorCount);
		} else {
			logSuccess();
		}
	}

	private void logFailure() {
		logger.error("Unable to save configuration for {}", appName);
	}

	private void logPartialSuccess(int successCount) {
		logger.info("{} configurations are saved for {}", successCount, appName);
	}

	private void logSuccess() {
		logger.info("Configuration saved for {}", appName);
	}


}
