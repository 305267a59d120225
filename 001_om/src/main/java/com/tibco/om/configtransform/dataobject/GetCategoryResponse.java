/*
 * Holds the name, description and visibility of one category as a mutable bean. Equality and
 * hashing both use all three fields, so two responses with the same values count as one in
 * hash-based collections.
 */
package com.tibco.om.configtransform.dataobject;

import java.util.Objects;

/**
 * One category of an application. Two responses with the same name, description and visibility
 * are equal.
 */
public class GetCategoryResponse {

	private String categoryName;
	private String categoryDescription;
	private String categoryVisibility;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(final String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(final String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public String getCategoryVisibility() {
		return categoryVisibility;
	}

	public void setCategoryVisibility(final String categoryVisibility) {
		this.categoryVisibility = categoryVisibility;
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof test also rejects null, so equals(null) answers false without a separate
		// null check.
		if (!(other instanceof GetCategoryResponse)) {
			return false;
		}
		GetCategoryResponse response = (GetCategoryResponse) other;
		// Objects.equals treats two null fields as equal, so two freshly built responses with
		// nothing set compare equal.
		return Objects.equals(categoryName, response.categoryName)
				&& Objects.equals(categoryDescription, response.categoryDescription)
				&& Objects.equals(categoryVisibility, response.categoryVisibility);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, and nulls are accepted. Changing a
		// field after the object is placed in a HashSet changes its hash, and the set can no
		// longer find it.
		return Objects.hash(categoryName, categoryDescription, categoryVisibility);
	}
}
