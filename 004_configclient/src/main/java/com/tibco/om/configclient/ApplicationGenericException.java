package com.tibco.om.configclient;

/**
 * This class defines the application specific exception while loading property or configuration
 */
public class ApplicationGenericException extends Exception {

    /**
     * Fixed serial version; changing it breaks reading instances serialized before the change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates new instance with specified exception message
     *
     * @param errorMessage
     */
    public ApplicationGenericException(String errorMessage) {
        super(errorMessage);
    }
}
