/*
 * Pairs a configuration property with a JSON object in one holder whose two references are fixed
 * at construction; neither is checked for null.
 */
package com.tibco.om.configtransform.dataobject;

import org.json.JSONObject;

public class ConfiguratorPropertyJsonObjectContainer {

  private final ConfiguratorProperty property;
  private final JSONObject jsonObject;

  public ConfiguratorProperty getProperty() {
    return property;
  }

  public JSONObject getJsonObject() {
    return jsonObject;
  }

  public ConfiguratorPropertyJsonObjectContainer(final ConfiguratorProperty property, final JSONObject jsonObject) {
    this.property = property;
    this.jsonObject = jsonObject;
  }
}
