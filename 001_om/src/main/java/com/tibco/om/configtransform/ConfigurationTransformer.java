package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

import java.util.List;

/**
 * ConfigurationTransformer is used to transformer any form of configuration
 * into the ConfiguratorProperties.
 *
 */
public interface ConfigurationTransformer {

    /**
     * Converts the configuration in a given format(xml, json, java.util.Properties)
     * into a ConfiguraorProperties.
     * <p>
     * Note: Any implementation of this interface should read the configuration and
     * return the ConfiguratorProperties.
     *
     * @return ConfiguratorProperties - An Instance of ConfiguratorProperties.
     */
    ConfiguratorProperties transform();

    /**
     * Returns the category and property name of each tenant-specific property, without expanding
     * the per-tenant values.
     */
    List<ConfigurationPath> transformTenant();
}
