package com.tibco.om.configclient.prop;

import com.tibco.om.configclient.model.ApplicationProperties;

import java.util.Collection;
import java.util.Properties;

/**
 * This class is a store for application related init properties, runtime properties and raw files
 * It also gives an application property value, resolving system and environment overrides
 */
public class ApplicationPropertiesStore {

    Properties initProperties;
    Collection<ApplicationProperties> runtimeProperties;
    byte[] rawFiles;

    private String resolvePattern = "^\\$\\{(.*)\\}$";

    public Properties getInitProperties() {
        return initProperties;
    }

    /**
     * Get the closet available value in order
     * By default the order is
     * 1. sysVal first
     * 2. envVal second
     * 3. updatedEnVal third
     * 4. property file value
     * if not found return null
     */
    public String getPropertyValueWithOverride(String key) {

        String updatedEnvKey = null;
        String updatedEnvVal = null;
        // Dots are not valid in most shell variable names, so "security.key" is also looked up as
        // the environment variable "security_key". A null key throws NullPointerException here.
        if(key.contains(".")) {
            updatedEnvKey = key.replace(".","_");
        }
        String sysVal = System.getProperty(key);
        String envVal = System.getenv(key);
        if(updatedEnvKey != null) {
            updatedEnvVal = System.getenv(updatedEnvKey);
        }
        // setInitProperties must be called before any lookup, or this throws NullPointerException.
        String val = initProperties.getProperty(key);

        // Precedence: system property, exact environment variable, underscored environment
        // variable, then file value; null if none is set.
        if(sysVal!=null)
            return sysVal;

        if (envVal != null) {
            return envVal;
        }

        if (updatedEnvVal != null) {
            return updatedEnvVal;
        }

        if(val != null) {
            return val;
        }

        return null;
    }

    /**
     * Property to store in ApplicationPropertiesStore object and to be fetched by ConfigurationClient
     * @param initProperties
     */
    public void setInitProperties(Properties initProperties) {
        this.initProperties = initProperties;
    }

    /**
     * Application specific runtime properties fetched from database
     * @return
     */
    public Collection<ApplicationProperties> getRuntimeProperties() {
        return runtimeProperties;
    }

    /**
     * Set method for fetching the application specific runtime properties from database
     * @param runtimeProperties
     */
    public void setRuntimeProperties(Collection<ApplicationProperties> runtimeProperties) {
        this.runtimeProperties = runtimeProperties;
    }

    public byte[] getRawFiles() {
        return rawFiles;
    }

    public void setRawFiles(byte[] rawFiles) {
        this.rawFiles = rawFiles;
    }
}
