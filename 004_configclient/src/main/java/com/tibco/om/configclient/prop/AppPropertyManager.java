/*
 * Finds and loads an application's init property file. The constructor takes the app name and
 * calls ServiceTerminator.shutDownApplication when the name is null. loadAppInitProperty then maps
 * the name to a file name through PropertyFileNames and reads that file from the class path with
 * PropertyReader. getAppName returns the name unchanged to callers that key their own behaviour on
 * it.
 */
package com.tibco.om.configclient.prop;

import com.tibco.om.configclient.util.ServiceTerminator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class the decides which property file to load for a specified application
 */
public class AppPropertyManager {

    /**
     * Read by getPropertyFileName's switch and returned by getAppName. It is not validated beyond
     * the null check.
     */
    String appName;
    String[] runtimeProperties;
    byte[] configFiles;

    private Logger logger = LoggerFactory.getLogger(AppPropertyManager.class);

    /**
     * Create AppPropertyManager for an application
     * @param appName
     */
    public AppPropertyManager(String appName) {
        // Assigned before the null check, so the field holds null when shutdown is requested.
        this.appName = appName;
        if(appName == null) {
            logger.error("Application Name set to NULL. Cannot load further, Shutting down service!!");
            ServiceTerminator.shutDownApplication();
        }
    }

    /**
     * Load property file for an application
     */
    public Properties loadAppInitProperty() {
        // Returns null for any name outside the switch below, which leads to the shutdown request.
        String propertyFileName = getPropertyFileName();
        if (propertyFileName == null) {
            logger.error("Could not identify the property file to load for application [{}]. Cannot load further, Shutting down service!!", appName);
            ServiceTerminator.shutDownApplication();
        }
        // Loads by class-path resource name through PropertyReader. A resource that cannot be read
        // is logged there, and its Properties object stays empty rather than failing.
        PropertyReader propertyReader = new PropertyReader(propertyFileName);
        propertyReader.loadProperties();
        return propertyReader.getProperties();
    }

    /**
     * Maintain a table corresponding to specific property file of an application
     * @return
     */
    private String getPropertyFileName() {

        // Each case name equals its enum constant's name. For example, "config" resolves to
        // configDBrepo.properties, and "orch" resolves to application.properties.
        switch (appName) {
            case "orch":
                return PropertyFileNames.orch.getPropertyFileName();
            case "dataservice":
                return PropertyFileNames.dataservice.getPropertyFileName();
            case "tmf":
                return PropertyFileNames.tmf.getPropertyFileName();
            case "aopd":
                return PropertyFileNames.aopd.getPropertyFileName();
            case "auth":
                return PropertyFileNames.auth.getPropertyFileName();
            case "catalog":
                return PropertyFileNames.catalog.getPropertyFileName();
            case "config":
                return PropertyFileNames.config.getPropertyFileName();
            case "archival":
                return PropertyFileNames.archival.getPropertyFileName();
            case "omsui":
                return PropertyFileNames.omsui.getPropertyFileName();
            case "migration":
                return PropertyFileNames.migration.getPropertyFileName();
            case "opes":
                return PropertyFileNames.opes.getPropertyFileName();
            case "shoppingcart":
                return PropertyFileNames.shoppingcart.getPropertyFileName();
            case "offersearchindex":
                return PropertyFileNames.offersearchindex.getPropertyFileName();
            case "jeopardy":
                return PropertyFileNames.jeopardy.getPropertyFileName();

            default:
                // Also reached for names that differ only in case, because the string switch
                // matches exactly.
                return null;
        }
    }

    /**
     * getter for application name
     * @return
     */
    public String getAppName() {
        return appName;
    }
}
