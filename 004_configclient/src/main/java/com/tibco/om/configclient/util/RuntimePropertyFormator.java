/*
 * Converts configuration entries into a Properties object, decrypting each value with the supplied
 * EncrypterDecryptorUtil. convertToRuntimeProperties sends entries flagged as tenant properties to
 * a TenantPropertyHolder and keeps the rest, while convertToRuntimePropertiesWithTenant keeps
 * every non-blank entry. For each kept entry, getPropertyValueWithOverride only logs the value
 * that a system property or environment variable would supply; the returned Properties are not
 * changed by it.
 */
package com.tibco.om.configclient.util;

import com.tibco.om.configclient.model.ApplicationProperties;
import com.tibco.om.configclient.prop.TenantPropertyHolder;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimePropertyFormator {
    private Logger logger = LoggerFactory.getLogger(RuntimePropertyFormator.class);

    EncrypterDecryptorUtil cipher = null;

    public RuntimePropertyFormator(EncrypterDecryptorUtil util) {
        this.cipher = util;
    }

    public Properties convertToRuntimeProperties(Collection<ApplicationProperties> applicationPropertiesList, TenantPropertyHolder tenantPropertyHolder) throws Exception {
        Properties properties = new Properties();
        for (ApplicationProperties applicationProperties : applicationPropertiesList) {
            //treat a missing value as empty
            if(!java.util.Optional.ofNullable(applicationProperties.getValue()).isPresent()){
                // This changes the caller's entry, so a tenant entry with no value is decrypted as
                // "", and a non-tenant one is then skipped as blank.
                applicationProperties.setValue("");
            }
            if (applicationProperties.isIstenantproperty()) {
                //put the property in the tenant property store
                tenantPropertyHolder.populateTenantPropertyStore(applicationProperties.getKey(), cipher.decrypt(applicationProperties.getValue()));
            } else {
                // populate it in in memory properties
                if (applicationProperties.getValue().isBlank())
                    continue;
                // Properties.put replaces an earlier value, so when a key occurs twice the later
                // entry in the collection wins.
                properties.put(applicationProperties.getKey(), cipher.decrypt(applicationProperties.getValue()));
                // The value passed is the one received from the server, before decryption.
                getPropertyValueWithOverride(applicationProperties.getKey(), applicationProperties.getValue());
            }
        }

        return properties;
    }

    public Properties convertToRuntimePropertiesWithTenant(Collection<ApplicationProperties> applicationPropertiesList) throws Exception {
        Properties properties = new Properties();
        for (ApplicationProperties applicationProperties : applicationPropertiesList) {
            // populate it in in memory properties
            if (applicationProperties.getValue() == null || applicationProperties.getValue().isBlank())
                continue;
            properties.put(applicationProperties.getKey(), cipher.decrypt(applicationProperties.getValue()));
            getPropertyValueWithOverride(applicationProperties.getKey(), applicationProperties.getValue());
        }

        return properties;
    }

    public void getPropertyValueWithOverride(String key, String value) {
        String finalValue;
        String updatedEnvKey = null;
        String updatedEnvVal = null;
        // Every dot is replaced, so the key "db.pool.size" is also looked up as the environment
        // variable "db_pool_size"; a key without dots gets no third lookup.
        if (key.contains(".")) {
            updatedEnvKey = key.replace(".", "_");
        }
        if (updatedEnvKey != null)
            updatedEnvVal = System.getenv(updatedEnvKey);
        String sysVal = System.getProperty(key);
        String envVal = System.getenv(key);
        // precedence: system property, environment variable, environment variable with dots as underscores, given value
        if (sysVal != null) {
            finalValue = sysVal;
        } else if (envVal != null) {
            finalValue = envVal;
        } else if (updatedEnvVal != null) {
            finalValue = updatedEnvVal;
        } else {
            finalValue = value;
        }
        logger.info("Property Key [{}] Property Value [{}]", key, finalValue);
    }
}
