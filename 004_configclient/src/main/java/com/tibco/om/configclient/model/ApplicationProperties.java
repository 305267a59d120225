package com.tibco.om.configclient.model;

/**
 * One property as the configuration server sends it. The names match the server's JSON (key,
 * value, application, istenantproperty); other names it sends are ignored.
 */
public class ApplicationProperties {

    private String key;
    private String value;
    private String application;
    private boolean istenantproperty;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public boolean isIstenantproperty() {
        return istenantproperty;
    }
}
