/*
 * Mutable holder for one configuration property: its key and value, descriptive text, owning
 * application, category and visibility settings, and a tenant flag. It is filled through setters
 * or copied field by field from another instance, and RedisConfigWriter converts it to and from
 * the stored AppProperties JSON.
 */
package com.tibco.om.configtransform.dataobject;

public class ConfiguratorProperty {

	/**
	 * For tenant properties the key has the form tenant##name, which RedisConfigWriter splits on
	 * "##" when fetching one tenant's properties.
	 */
	private String key;
	private String value;
	private String description;
	private String application;
	private String appDescription;
	private String categoryName;
	private String categoryDescription;
	private String categoryVisibility;
	private String propertyVisibility;
	/**
	 * RedisConfigWriter does not store this flag as given; when saving, it sets the stored flag
	 * from whether the key contains "##".
	 */
	private boolean isTenantProperty;
	
    /**
     * Copies all ten fields; the strings are shared with the source, which must not be null.
     */
    public ConfiguratorProperty(ConfiguratorProperty property) {
		key = property.getKey();
	    	value = property.getValue();
	    	description = property.getDescription();
	    	application = property.getApplication();
	    	appDescription = property.getAppDescription();
	    	categoryName = property.getCategoryName();
	    	categoryDescription = property.getCategoryDescription();
	    	categoryVisibility = property.getCategoryVisibility();
	    	propertyVisibility = property.getPropertyVisibility();
	    	isTenantProperty = property.isTenantProperty();
	}
    
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getApplication() {
		return application;
	}
	
	public String getAppDescription() {
		return appDescription;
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
	
	public void setValue(final String value) {
		this.value = value;
	}
	
	public void setDescription(final String description) {
		this.description = description;
	}
	
	public void setApplication(final String application) {
		this.application = application;
	}
	
	public void setAppDescription(final String appDescription) {
		this.appDescription = appDescription;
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
	
	public void setTenantProperty(final boolean isTenantProperty) {
		this.isTenantProperty = isTenantProperty;
	}
	
	/**
	 * Leaves every string null and the tenant flag false, ready for filling through the setters.
	 */
	public ConfiguratorProperty() {
	}
	
	
}
