package com.tibco.om.configclient.prop;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads a property file into memory
 */
public class PropertyReader {
    String propertyFileName;
    Properties properties;
    private Logger logger = LoggerFactory.getLogger(PropertyReader.class);

    /**
     * Create PropertyReader object for specified property file
     * @param propertyFileName
     */
    public PropertyReader(String propertyFileName) {
        this.propertyFileName = propertyFileName;
    }

    /**
     * Read the property file from the context class loader
     * Any exception is logged and the properties stay empty
     */
    public void loadProperties() {
        // Uses the thread's context class loader, so the name is resolved on the classpath, not
        // the file system.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Created before the try, so getProperties never returns null once loadProperties has run.
        properties = new Properties();
        try {
            // A missing resource gives a null stream; load then throws NullPointerException, which
            // is caught, leaving properties empty.
            InputStream resourceStream = loader.getResourceAsStream(propertyFileName);
            properties.load(resourceStream);
            resourceStream.close();
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Exception occurred while loading application.properties", e);
            }
        }
    }

    /**
     * getter for into memory properties
     * @return
     */
    public Properties getProperties() {
        return properties;
    }
}
