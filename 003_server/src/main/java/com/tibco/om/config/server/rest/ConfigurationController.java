/*
 * Answers two GET requests for an application by reading from the DAO: one returns its properties
 * wrapped in an ApplicationPropertiesList, the other packs the application's stored files into a
 * zip built in memory. An absent DAO result becomes an empty list, so an unknown application gets
 * an empty collection or an empty zip, not an error.
 */
package com.tibco.om.config.server.rest;

import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationPropertiesList;
import com.tibco.om.config.server.relational.model.ConfigurationFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves an application's properties and configuration files to the configuration client.
 */
@RestController
public class ConfigurationController {

	private final DbConfigServerDao dbConfigServerDao;

	public ConfigurationController(final DbConfigServerDao dbConfigServerDao) {
		this.dbConfigServerDao = dbConfigServerDao;
	}

	@GetMapping("/v1/configuration/{appName}")
	public ApplicationPropertiesList getConfiguration(@PathVariable final String appName) {
		ApplicationPropertiesList applicationPropertiesList = new ApplicationPropertiesList();
		applicationPropertiesList.setCollection(
				dbConfigServerDao.getAppConfigByApplication(appName).orElseGet(ArrayList::new));
		return applicationPropertiesList;
	}

	/**
	 * A zip with one entry per file of the application, named by the file name.
	 */
	@GetMapping(value = "/v1/configfiles/{appName}", produces = "application/zip")
	public byte[] getConfigFiles(@PathVariable final String appName) throws IOException {
		List<ConfigurationFile> files = dbConfigServerDao.getConfigFilesByApplication(appName)
				.orElseGet(ArrayList::new);
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		// The try block closes the zip before toByteArray runs, because closing writes the
		// archive's central directory; bytes taken before that would not form a readable zip.
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			for (ConfigurationFile file : files) {
				// Two files with the same name would make putNextEntry throw a ZipException for a
				// duplicate entry, so the request would fail.
				zip.putNextEntry(new ZipEntry(file.getFileName()));
				zip.write(file.getContent());
				zip.closeEntry();
			}
		}
		return zipBytes.toByteArray();
	}
}
