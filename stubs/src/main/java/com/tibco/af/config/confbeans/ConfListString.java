/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConfListString {

	@XmlValue
	private String value;

	public String getValue() {
		return value;
	}
}
