/*
 * Holds the category name and property name of a tenant-specific string property found by
 * transformTenant. The two indexes are set only through their setters, so until then categoryIndex
 * is null and valueIndex is 0.
 */
package com.tibco.om.configtransform;

public class ConfigurationPath {

    private int[] categoryIndex;
    private int valueIndex;
    private String categoryName;
    private String propName;

    public ConfigurationPath(String categoryName, String propName) {
        this.categoryName = categoryName;
        this.propName = propName;
    }

    public int[] getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(int[] categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getPropName() {
        return propName;
    }
}
