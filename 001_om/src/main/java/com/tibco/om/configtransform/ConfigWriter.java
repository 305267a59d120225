/*
 * Interface for writing configurator properties to a destination and reading them back per
 * application. Implementations must provide only writeConfig and getCategory. The other methods
 * have defaults that return null or do nothing, so callers receive null from an implementation
 * that does not override them.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;
import com.tibco.om.configtransform.dataobject.GetCategoryResponse;
import com.tibco.om.configtransform.dataobject.GetConfigValueResponse;

import java.util.List;
import java.util.Map;

/**
 * ConfigWriter writes the configuration into the corresponding destination.
 *
 */
public interface ConfigWriter {

	public void writeConfig();


	public List<GetCategoryResponse> getCategory(String appName);

	default List<GetConfigValueResponse> getConfigValue(String appName, String categoryName) {
		return null;
	}

	/**
	 * The default ignores every argument, so updates and deletes are lost unless an implementation
	 * overrides it.
	 */
	default void saveConfigValue(ConfiguratorProperties configuratorProperties,
			Map<String, String> updateProperties, List<String> deleteProperties, String appName) {
	}

	default List<GetConfigValueResponse> searchConfigValues(String searchText, String appName) {
		return null;
	}

	default List<GetAvailableAppResponse> getAvailableApps() {
		return null;
	}

	default ConfiguratorProperties getConfiguratorProperties() {
		return null;
	}

	default Map<String, ConfiguratorProperty> fetchTenantProperties(String tenantID) {
		return null;
	}

	default String getAppDescription(String appName) {
		return null;
	}
}
