/*
 * Maps one row of the app_properties table: a property value stored for one application, with
 * description, category and visibility text and a flag marking tenant properties. A row is
 * identified by the pair of key and application, declared through
 * ApplicationPropertiesCompositeKey, so the same key can appear once for each application. The
 * class is also bound to JSON, where the value and the tenant flag are read under the names set on
 * their fields and setters.
 */
package com.tibco.om.config.server.relational.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "app_properties")
@IdClass(ApplicationPropertiesCompositeKey.class)
public class ApplicationProperties {

	/**
	 * Together with application this forms the primary key, so JPA needs
	 * ApplicationPropertiesCompositeKey to carry fields with the same names and types.
	 */
	@Id
	@Column
	private String key;

	@Column
	@JsonProperty(value = "value")
	private String value;

	@Id
	@Column(name = "application")
	private String application;

	@Column
	private String appDescription;

	@Column
	private String description;

	@Column
	private String categoryName;

	@Column
	private String categoryDescription;

	@Column
	private String categoryVisibility;

	@Column
	private String propertyVisibility;

	/**
	 * A primitive boolean, so JSON input that leaves out istenantproperty gives false.
	 */
	@Column
	@JsonProperty(value = "istenantproperty")
	private boolean isTenantProperty;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getApplication() {
		return application;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public String getCategoryVisibility() {
		return categoryVisibility;
	}

	public String getPropertyVisibility() {
		return propertyVisibility;
	}

	public boolean isTenantProperty() {
		return isTenantProperty;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	@JsonProperty(value = "value")
	public void setValue(final String value) {
		this.value = value;
	}

	public void setApplication(final String application) {
		this.application = application;
	}

	public void setAppDescription(final String appDescription) {
		this.appDescription = appDescription;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setCategoryName(final String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategoryDescription(final String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public void setCategoryVisibility(final String categoryVisibility) {
		this.categoryVisibility = categoryVisibility;
	}

	public void setPropertyVisibility(final String propertyVisibility) {
		this.propertyVisibility = propertyVisibility;
	}

	/**
	 * The setter name drops the "is" prefix, so the annotation ties JSON input to the name
	 * istenantproperty.
	 */
	@JsonProperty(value = "istenantproperty")
	public void setTenantProperty(final boolean isTenantProperty) {
		this.isTenantProperty = isTenantProperty;
	}
}
