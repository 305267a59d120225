/*
 * Writes a Properties object to a text file, one line per entry as key | value | appName,
 * replacing any existing content; getCategory returns null since no categories are kept.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.GetCategoryResponse;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConfigWriter implements ConfigWriter {
	
	private static final Logger logger = LoggerFactory.getLogger(FileConfigWriter.class);
	private String fileName;
	private Properties configuration;
	private String appName;
	
	public FileConfigWriter(String fileName, Properties configuration, String appName) {
		this.fileName = fileName;
		this.configuration = configuration;
		this.appName = appName;
	}
	
	@Override
	public void writeConfig() {
        try  {
    	    BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
    	    configuration.forEach((key, value) -> {
        		try {
					// An entry that fails to write is printed and skipped, and the remaining
					// entries are still attempted.
					writer.write(key + " | " + value +" | " + appName + System.lineSeparator());
				} catch (IOException e) {
					e.printStackTrace();
				}
    	    });
    	    writer.close();
        } catch (Exception e) {
            // A failure to open or close the file is logged, not rethrown.
            logger.error("An error occured while writing properties", e);
        }
        
	}

	@Override
	public List<GetCategoryResponse> getCategory(String appName) {
		return null;
	}
}
