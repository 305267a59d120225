/*
 * Implements the property and file operations on two relational repositories received through the
 * constructor. Every method but updateAppConfig is a single repository call, and updateAppConfig
 * issues one update per key inside one transaction.
 */
package com.tibco.om.config.server.relational;

import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.aff.logclient.FOSLogger;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.config.server.relational.repository.AppConfigRepository;
import com.tibco.om.config.server.relational.repository.ConfigurationFileRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public class DbConfigServerDaoRelationalImpl implements DbConfigServerDao {

	private static final FOSLogger LOGGER = AFFLoggerFactory.getFosLogger(DbConfigServerDaoRelationalImpl.class);

    AppConfigRepository appConfigRepository;	
    ConfigurationFileRepository configurationFileRepository;

    public DbConfigServerDaoRelationalImpl(final AppConfigRepository appConfigRepository,
            final  ConfigurationFileRepository configurationFileRepository) {

        this.appConfigRepository = appConfigRepository;
        this.configurationFileRepository = configurationFileRepository;

    }

	@Override
	public Optional<List<ApplicationProperties>> getAppConfigByApplication(final String applicationid) {
		return this.appConfigRepository.findByApplication(applicationid);
	}

	@Override
	public Optional<List<ConfigurationFile>> getConfigFilesByApplication(final String applicationId) {
		return this.configurationFileRepository.findByAppName(applicationId);
	}

	@Override
	public void addAppConfig(final List<ApplicationProperties> applicationPropertiesList) {

		// Saves the list as given, so each property keeps its own application rather than sharing
		// the first element's group.
		this.appConfigRepository.saveAll(applicationPropertiesList);
	}

	@Override
	@Transactional
	public void updateAppConfig(final Map<String, String> updateProperties, final String applicationName) {

		// update properties in our Database
		updateProperties.forEach((key, value) -> {
			// A key whose update throws is logged with its value and skipped, so the remaining
			// keys are still attempted within the same transaction.
			try {
				this.appConfigRepository.updateAppProperties(value, key, applicationName);
			} catch (final Exception e) {

				LOGGER.error("updateAppConfig", "Error while updating key {} with value {}", key, value, e);

			}
		});
	}

	@Override
	@Transactional
	public void deleteAppConfig(final List<String> keys, final String applicationId) {
		this.appConfigRepository.deleteAppProperties(applicationId, keys);
	}

	@Override
	public void uploadConfigFile(final ConfigurationFile configurationFile) {
		this.configurationFileRepository.save(configurationFile);
	}

	@Override
	public Optional<List<ApplicationProperties>> fetchTenantProperties(final String tenantId) {
		// Matches by key prefix of tenant id plus "##", for example "acme##", together with the
		// stored tenant flag. Case handling depends on the repository query rather than on an
		// in-memory comparison.
		return this.appConfigRepository.findByKeyStartsWithAndIsTenantProperty(tenantId + "##", true);
	}

}
