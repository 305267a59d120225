/*
 * Collects configuration properties in a hash set; the getter returns the live set, so callers can
 * read and change it directly.
 */
package com.tibco.om.configtransform.dataobject;

import java.util.HashSet;
import java.util.Set;

public class ConfiguratorProperties {

	private Set <ConfiguratorProperty> configuratorPropertySet = new HashSet<>();

	public void  addProperty(ConfiguratorProperty property) {
		configuratorPropertySet.add(property);
	}

	public Set<ConfiguratorProperty> getConfiguratorPropertySet() {
		return configuratorPropertySet;
	}
}
