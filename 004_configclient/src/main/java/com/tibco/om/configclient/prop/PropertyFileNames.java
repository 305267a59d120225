/*
 * Maps each application name, used as the constant name, to the class-path property file that
 * AppPropertyManager loads for it.
 */
package com.tibco.om.configclient.prop;

/**
 * This Enum represents the property file name corresponding to each application
 */
public enum PropertyFileNames {

    orch("application.properties"),
    aopd("application.properties"),
    auth("application.properties"),
    dataservice("application.properties"),
    tmf("application.properties"),
    catalog("application.properties"),
    /**
     * The only application that reads a different file; every other constant shares
     * application.properties.
     */
    config("configDBrepo.properties"),
    archival("application.properties"),
    omsui("application.properties"),
    migration("application.properties"),
    shoppingcart("application.properties"),
    opes("application.properties"),
    offersearchindex("application.properties"),
    jeopardy("application.properties");

    /**
     * Fixed at construction, so each constant always returns the file name given in its
     * declaration.
     */
    private String propertyFileName;

    PropertyFileNames(String fileName) {
        this.propertyFileName = fileName;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

}
