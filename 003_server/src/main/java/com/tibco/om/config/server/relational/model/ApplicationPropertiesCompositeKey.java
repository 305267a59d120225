/*
 * Serves as the @IdClass of ApplicationProperties, holding the key and application pair that names
 * one row; JPA needs it Serializable, with field names matching that entity's @Id fields.
 */
package com.tibco.om.config.server.relational.model;

import java.io.Serializable;

public class ApplicationPropertiesCompositeKey implements Serializable {

	private static final long serialVersionUID = 1L;
	private String key;
	private String application;

  public String getKey() {
    return key;
  }

  public String getApplication() {
    return application;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public void setApplication(final String application) {
    this.application = application;
  }



}
