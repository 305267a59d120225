/*
 * Stores application properties and configuration files in a content repository as JSON strings.
 * Each application has one group, whose key comes from a key generator, with one field per
 * property key or file name. Reads fetch a whole group and parse each field back with Gson. Writes
 * fill a ConfiguratorContent with group id, field id and JSON and pass it to saveCache. A tenant
 * property has "##" in its key with the tenant id before it, and fetchTenantProperties scans every
 * stored property and adds descriptions from the available-apps set.
 */
package com.tibco.om.config.server.redis;

import com.google.gson.Gson;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.aff.logclient.FOSLogger;
import com.tibco.fos.configurator.model.AppProperties;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.AppPropertiesKeyGenerator;
import com.tibco.fos.configurator.redis.genkeys.ConfigurationFilesKeyGenerator;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class DbConfigServerDaoRedisImpl implements DbConfigServerDao {

    private static final FOSLogger LOGGER = AFFLoggerFactory.getFosLogger(DbConfigServerDaoRedisImpl.class);

    /**
     * Separates tenant id from property name, as in "acme##timeout", both when flagging properties
     * on save and when matching them to a tenant.
     */
    private final static String TENANT_SEPARATOR = "##";

    /**
     * Set by field injection, so it is only present when Spring creates the bean.
     */
    @Autowired
    private ConfiguratorContentRepository configuratorContentRepository;

    @Override
    public Optional<List<ApplicationProperties>> getAppConfigByApplication(String applicationid) {
        // Reads the whole group of property fields under this application's key and hands it to
        // extractApplicationPropertiesList for parsing.
        final AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(applicationid);
        final ConfiguratorContent configuratorContent = this.configuratorContentRepository
                .getCacheItemById(appPropertiesKeyGenerator.generateKey());
        return this.extractApplicationPropertiesList(configuratorContent);

    }

    private Optional<List<ApplicationProperties>> extractApplicationPropertiesList(
            final ConfiguratorContent configuratorContent) {

        // Stays null when the repository has no content for the key, so callers get an empty
        // Optional rather than an empty list, unlike the configuration file read.
        List<ApplicationProperties> applicationPropertiesList = null;
        if (configuratorContent != null) {

            final Map<String, String> map = configuratorContent.getMap();

            applicationPropertiesList = new ArrayList<>();
            final Gson gson = new Gson();

            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final String value = entry.getValue();
                // A value that fails to parse is skipped without logging, so the list can be
                // shorter than the stored map.
                try {
                    final ApplicationProperties applicationProperties = gson
                            .fromJson(value, ApplicationProperties.class);
                    applicationPropertiesList.add(applicationProperties);
                } catch (final Exception e) {

                }
            }

        }

        return Optional.ofNullable(applicationPropertiesList);
    }

    @Override
    public Optional<List<ConfigurationFile>> getConfigFilesByApplication(final String applicationName) {

        final ConfigurationFilesKeyGenerator configurationFilesKeyGenerator = new ConfigurationFilesKeyGenerator(applicationName);
        final ConfiguratorContent configuratorContent = this.configuratorContentRepository
                .getCacheItemById(configurationFilesKeyGenerator.generateKey());

        return this.extractConfigurationFileList(configuratorContent);
    }

    private Optional<List<ConfigurationFile>> extractConfigurationFileList(
            final ConfiguratorContent configuratorContent) {

        // Created before the null check, so a missing group yields Optional.of an empty list and
        // this Optional is never empty.
        final List<ConfigurationFile> configurationFileList = new ArrayList<>();

        if (configuratorContent != null) {

            final Map<String, String> map = configuratorContent.getMap();

            final Gson gson = new Gson();

            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final String value = entry.getValue();
                try {
                    final ConfigurationFile configurationFile = gson.fromJson(value,
                            ConfigurationFile.class);
                    configurationFileList.add(configurationFile);
                } catch (final Exception e) {

                }
            }

        }

        return Optional.of(configurationFileList);
    }

    @Override
    public void addAppConfig(final List<ApplicationProperties> applicationPropertiesList) {

        // A later property with the same application overwrites the earlier description, so each
        // distinct name is registered once, after all properties are saved.
        final Map<String, String> appNameToDescriptionMap = new HashMap<>();
        final AppProperties appProperties = new AppProperties();
        final ConfiguratorContent appPropertiesContent = new ConfiguratorContent();
        // The group key comes from the first element's application, so every property in the list
        // is stored under that group, and an empty list throws IndexOutOfBoundsException at
        // get(0).
        final AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(
                applicationPropertiesList.get(0).getApplication());
        appPropertiesContent.setId(appPropertiesKeyGenerator.generateKey());

        // The same AppProperties and ConfiguratorContent objects are refilled for each property
        // before being passed to saveCache.
        applicationPropertiesList.forEach(property -> {

            this.saveAppProperty(appProperties, appPropertiesContent, property);
            appNameToDescriptionMap.put(property.getApplication(), property.getAppDescription());

        });
        appNameToDescriptionMap.forEach((name, description) -> this.configuratorContentRepository
                .saveAvailableApplications(name, description));
    }

    private void saveAppProperty(final AppProperties appProperties, final ConfiguratorContent appPropertiesContent,
            final ApplicationProperties property) {
        // A failure while copying or saving one property is logged with its key and value, and the
        // loop continues, so a batch can be partly saved.
        try {
            appProperties.setKey(property.getKey());
            appProperties.setValue(property.getValue());
            appProperties.setApplication(property.getApplication());
            appProperties.setDescription(property.getDescription());
            appProperties.setCategoryName(property.getCategoryName());
            appProperties.setCategoryDescription(property.getCategoryDescription());
            appProperties.setCategoryVisibility(property.getCategoryVisibility());
            appProperties.setPropertyVisibility(property.getPropertyVisibility());
            // Reset on every call because the AppProperties instance is shared across the loop, so
            // a flag from an earlier property cannot carry over. For example, "acme##timeout" sets
            // it true, while "timeout" leaves it false.
            appProperties.setTenantProperty(false);
            if (property.getKey().contains(TENANT_SEPARATOR)) {
                appProperties.setTenantProperty(true);
            }

            // add to Gson Object and then to cache.
            final Gson gson = new Gson();
            final String data = gson.toJson(appProperties);
            appPropertiesContent.setKeyId(property.getKey());
            appPropertiesContent.setData(data);
            this.configuratorContentRepository.saveCache(appPropertiesContent);

        } catch (final Exception e) {
            LOGGER.error("Error occurred during saving property {}:{}", property.getKey(), property.getValue());
        }
    }

    @Override
    public void updateAppConfig(final Map<String, String> updateProperties, final String applicationName) {

        final AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(
                applicationName);
        final String key = appPropertiesKeyGenerator.generateKey();

        final List<String> fields = new ArrayList<>(updateProperties.keySet());

        // Requests from the application's group only the fields named by the update map's keys.
        final List<ConfiguratorContent> contentList = this.configuratorContentRepository.getPartialContent(key, fields);

        final ConfiguratorContent appPropertiesContent = new ConfiguratorContent();
        appPropertiesContent.setId(key);

        // Each fetched field is parsed to AppProperties, and its value is replaced by the map
        // entry for its key. It is then rewritten to the same group and field, so description,
        // category and tenant flag stay as stored.
        contentList.stream().map(content -> this.convertToAppProperties(content.getData())).forEach(property -> {

            property.setValue(updateProperties.get(property.getKey()));

            final Gson gson = new Gson();
            final String data = gson.toJson(property);
            appPropertiesContent.setKeyId(property.getKey());
            appPropertiesContent.setData(data);
            this.configuratorContentRepository.saveCache(appPropertiesContent);

        });

    }

    private AppProperties convertToAppProperties(final String value) {
        final Gson gson = new Gson();
        return gson.fromJson(value, AppProperties.class);
    }

    @Override
    public void deleteAppConfig(final List<String> deleteProperties, final String applicationId) {

        final AppPropertiesKeyGenerator appPropertiesKeyGenerator = new AppPropertiesKeyGenerator(
                applicationId);
        final String key = appPropertiesKeyGenerator.generateKey();

        this.configuratorContentRepository.removeFields(key, deleteProperties);

    }

    @Override
    public void uploadConfigFile(final ConfigurationFile configurationFile) {

        final Gson gson = new Gson();
        final String data = gson.toJson(configurationFile);
        final ConfigurationFilesKeyGenerator configurationFilesKeyGenerator = new ConfigurationFilesKeyGenerator(
                configurationFile.getAppName());
        final ConfiguratorContent configFileContent = new ConfiguratorContent();
        // Files are grouped by application name and keyed by file name, so uploading a file with
        // an existing name for the same application writes to the same field.
        configFileContent.setId(configurationFilesKeyGenerator.generateKey());
        configFileContent.setKeyId(configurationFile.getFileName());
        configFileContent.setData(data);

        this.configuratorContentRepository.saveCache(configFileContent);
    }

    @Override
    public Optional<List<ApplicationProperties>> fetchTenantProperties(final String tenantId) {

        // Reads every stored property of all applications as JSON, and the match to one tenant
        // happens afterwards in memory.
        final Set<String> properties = this.configuratorContentRepository.getAllProperties();

        final Set<String> availableApps = this.configuratorContentRepository.getAvailableApps();

        final Map<String, String> appNameToDescriptionMap = new HashMap<>();

        for (final String availableApp : availableApps) {

            // Each entry is "name|description". For example, "orders|Order service" gives name
            // "orders" and description "Order service". The pipe is escaped because split takes a
            // regex, and an entry without a pipe throws ArrayIndexOutOfBoundsException at index 1.
            final String[] appNameToDescriptionArray = availableApp.split("\\|");
            appNameToDescriptionMap.put(appNameToDescriptionArray[0], appNameToDescriptionArray[1]);
        }

        // Runs in parallel, and each helper creates its own Gson and only reads the shared
        // description map. The stored tenant flag is filtered first, then the key's tenant prefix
        // is compared.
        final List<ApplicationProperties> tenantProperties = properties
                .parallelStream()
                .map(property -> this.convertToApplicationProperties(property, appNameToDescriptionMap))
                .filter(ApplicationProperties::isTenantProperty)
                .filter(appProperties -> this.filterByGivenTenantId(appProperties, tenantId))
                .collect(Collectors.toList());

        return Optional.of(tenantProperties);
    }

    private ApplicationProperties convertToApplicationProperties(final String property,
            final Map<String, String> appNameToDescriptionMap) {

        final Gson gson = new Gson();
        final ApplicationProperties applicationProperties = gson.fromJson(property, ApplicationProperties.class);
        // An application absent from the available-apps set gets a null description.
        applicationProperties.setAppDescription(appNameToDescriptionMap.get(applicationProperties.getApplication()));

        return applicationProperties;
    }

    private boolean filterByGivenTenantId(final ApplicationProperties appProperties, final String tenantId) {

        if (appProperties.isTenantProperty()) {
            // For "acme##timeout", element 0 is "acme", which matches tenant id "ACME" because the
            // comparison ignores case.
            final String[] keyArr = appProperties.getKey().split(TENANT_SEPARATOR);
            return keyArr[0].equalsIgnoreCase(tenantId);
        }

        return false;
    }

}
