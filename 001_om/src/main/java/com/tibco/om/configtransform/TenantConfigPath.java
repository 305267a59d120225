/*
 * Holds a path string plus two integer positions, labelled category and value, that callers read
 * and change through getters and setters.
 */
package com.tibco.om.configtransform;

public class TenantConfigPath {
    private String mainPath;
    private int categoryIndex;
    private int valueIndex;

    /**
     * Stores the three values as given, without checking ranges or null.
     */
    public TenantConfigPath(String mainPath, int categoryIndex, int valueIndex) {
        this.mainPath = mainPath;
        this.categoryIndex = categoryIndex;
        this.valueIndex = valueIndex;
    }

    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }
}
