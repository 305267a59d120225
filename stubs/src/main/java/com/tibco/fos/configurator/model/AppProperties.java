/*
 * Stand-in for the Redis configurator repository, which no registry serves: only the members that
 * this project calls, storing in a real Redis through Spring Data Redis.
 */
package com.tibco.fos.configurator.model;

/**
 * One stored property. The field names match the server's ApplicationProperties, which reads this
 * object's JSON back.
 */
public class AppProperties {

	private String key;
	private String value;
	private String application;
	private String appDescription;
	private String description;
	private String categoryName;
	private String categoryDescription;
	private String categoryVisibility;
	private String propertyVisibility;
	private boolean isTenantProperty;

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

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public String getCategoryVisibility() {
		return categoryVisibility;
	}

	public void setCategoryVisibility(String categoryVisibility) {
		this.categoryVisibility = categoryVisibility;
	}

	public String getPropertyVisibility() {
		return propertyVisibility;
	}

	public void setPropertyVisibility(String propertyVisibility) {
		this.propertyVisibility = propertyVisibility;
	}

	public boolean isTenantProperty() {
		return isTenantProperty;
	}

	public void setTenantProperty(boolean isTenantProperty) {
		this.isTenantProperty = isTenantProperty;
	}
}
