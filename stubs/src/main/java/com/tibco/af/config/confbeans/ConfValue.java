/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * One named value; its content is exactly one of the value kinds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfValue {

	@XmlAttribute
	private String propname;
	@XmlAttribute
	private String description;
	@XmlAttribute
	private Visibility visibility;
	@XmlAttribute
	private boolean isHotDeployable;
	@XmlElements({ @XmlElement(name = "confBool", type = ConfBool.class),
			@XmlElement(name = "confString", type = ConfString.class),
			@XmlElement(name = "confEnum", type = ConfEnum.class),
			@XmlElement(name = "confNum", type = ConfNum.class),
			@XmlElement(name = "confList", type = ConfList.class) })
	private Object content;

	public String getPropname() {
		return propname;
	}

	public String getDescription() {
		return description;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public boolean isIsHotDeployable() {
		return isHotDeployable;
	}

	public Object getContent() {
		return content;
	}
}
