/*
 * Spring Data JPA repository for ConfigurationFile, keyed by file name; findByAppName returns the
 * files of one application through a query derived from its name.
 */
package com.tibco.om.config.server.relational.repository;

import com.tibco.om.config.server.relational.model.ConfigurationFile;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfigurationFileRepository extends JpaRepository<ConfigurationFile, String>{
	
	Optional<List<ConfigurationFile>> findByAppName(String appName);

}
