/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Server {

	private List<Category> category = new ArrayList<>();

	public List<Category> getCategory() {
		return category;
	}
}
