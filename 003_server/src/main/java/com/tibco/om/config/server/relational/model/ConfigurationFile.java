/*
 * Maps a row of the configuration table: a whole file kept as raw bytes under its file name, with
 * its owning application in the application column.
 */
package com.tibco.om.config.server.relational.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "configuration")
public class ConfigurationFile {

	/**
	 * The file name alone is the primary key, so two applications cannot each store a file of the
	 * same name.
	 */
	@Id
	@Column(name = "filename")
	private String fileName;

	@Column(name = "application")
	private String appName;

	@Column
	private byte[] content;

	public String getFileName() {
		return fileName;
	}

	public String getAppName() {
		return appName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public void setAppName(final String appName) {
		this.appName = appName;
	}

	public void setContent(final byte[] content) {
		this.content = content;
	}

}
