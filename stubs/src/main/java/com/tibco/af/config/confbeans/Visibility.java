/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Visibility of a category or value; value() gives its text.
 */
@XmlEnum
public enum Visibility {
	visible, hidden;

	public String value() {
		return name();
	}
}
