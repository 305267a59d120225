/*
 * Wraps a list of ApplicationProperties so it can be passed as one object under the name
 * collection.
 */
package com.tibco.om.config.server.relational.model;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPropertiesList {

	private List<ApplicationProperties> collection;

	public List<ApplicationProperties> getCollection() {
		return collection;
	}

	public void setCollection(List<ApplicationProperties> collection) {

		if (this.collection == null) {
			this.collection = new ArrayList<ApplicationProperties>();
		}
		// The caller's list itself is stored, not a copy, so later changes to it show through
		// getCollection.
		this.collection = collection;
	}

}
