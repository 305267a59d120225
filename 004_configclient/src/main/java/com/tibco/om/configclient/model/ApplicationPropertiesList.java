package com.tibco.om.configclient.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the list of ApplicationProperties
 *
 * Sample JSON
 * {
 * "collection":
 *   [
 *    { "propertyName":"dbUrl", "propertyValue":"{cipherAlgorithm:AES,cipherKey:<CIPHER_KEY>,masterKey:config, cipherText:<CIPHER_TEXT>}) }" }
 * ]
 * }
 */
public class ApplicationPropertiesList {

    /**
     * Named to match the "collection" key of the JSON shown above; the getter and setter follow
     * that name.
     */
    private List<ApplicationProperties> collection;

    public List<ApplicationProperties> getCollection() {
        return collection;
    }

    /**
     * set a collection of property name and its value represented as ApplicationProperties
     *
     * @param collection
     */
    public void setCollection(List<ApplicationProperties> collection) {

        if (this.collection == null) {
            this.collection = new ArrayList<ApplicationProperties>();
        }

        // The caller's list is stored as is, so a null argument or later changes to that list show
        // up here.
        this.collection = collection;
    }
}
