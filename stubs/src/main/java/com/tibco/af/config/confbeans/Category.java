/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Category {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String description;
	@XmlAttribute
	private Visibility visibility;
	private List<ConfValue> confValue = new ArrayList<>();

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public List<ConfValue> getConfValue() {
		return confValue;
	}
}
