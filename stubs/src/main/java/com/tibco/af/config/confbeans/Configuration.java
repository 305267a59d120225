/*
 * Stand-in for the XML configuration beans, which no registry serves: plain JAXB beans with only
 * the members that BasicXMLConfigurationTransformer calls.
 */
package com.tibco.af.config.confbeans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element: one cluster and any number of servers.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration {

	private Cluster cluster;
	private List<Server> server;

	public Cluster getCluster() {
		return cluster;
	}

	public List<Server> getServer() {
		return server;
	}
}
