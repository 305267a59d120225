/*
 * Declares storage operations for application properties and configuration files, keyed by
 * application. File upload and tenant lookup have no-op defaults that implementations may
 * override.
 */
package com.tibco.om.config.server.dao;

import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DbConfigServerDao {

	// app properties CRUD operations
	Optional<List<ApplicationProperties>> getAppConfigByApplication(String applicationid);

	Optional<List<ConfigurationFile>> getConfigFilesByApplication(String applicationName);

	void addAppConfig(List<ApplicationProperties> applicationPropertiesList);

	void updateAppConfig(Map<String, String> updateProperties, String applicationName);

	void deleteAppConfig(List<String> keys, String applicationId);

	/**
	 * The default does nothing, so an implementation that doesn't override it discards the
	 * uploaded file.
	 */
	default public void uploadConfigFile(ConfigurationFile configurationFile) {
	}

	default Optional<List<ApplicationProperties>> fetchTenantProperties(String tenantId) {
		return Optional.empty();
	}

}
