/*
 * Mutable bean carrying one configuration value: its key, value, description, category and
 * visibility, plus a flag for tenant-specific entries. It defines no equals or hashCode, so
 * instances compare by identity.
 */
package com.tibco.om.configtransform.dataobject;

/**
 * One configuration value as browsed or searched.
 */
public class GetConfigValueResponse {

	private String key;
	private String value;
	private String description;
	private String categoryName;
	private String propertyVisibility;
	/**
	 * Defaults to false, so a response whose setter is never called reads as a non-tenant value.
	 * The tests expect tenant keys such as t1##db.schema to carry true.
	 */
	private boolean tenantProperty;

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(final String categoryName) {
		this.categoryName = categoryName;
	}

	public String getPropertyVisibility() {
		return propertyVisibility;
	}

	public void setPropertyVisibility(final String propertyVisibility) {
		this.propertyVisibility = propertyVisibility;
	}

	public boolean isTenantProperty() {
		return tenantProperty;
	}

	public void setTenantProperty(final boolean tenantProperty) {
		this.tenantProperty = tenantProperty;
	}
}
