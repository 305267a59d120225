/*
 * Spring Data JPA repository for ApplicationProperties: derived finders fetch rows by application
 * or by key prefix and tenant flag, and two JPQL statements update one value or delete several
 * keys of an application.
 */
package com.tibco.om.config.server.relational.repository;

import com.tibco.om.config.server.relational.model.ApplicationProperties;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AppConfigRepository extends JpaRepository<ApplicationProperties, Long>{
	
	Optional<List<ApplicationProperties>> findByApplication(String appName);

	@Modifying
	@Query(value = "update ApplicationProperties app set app.value = :value where app.key = :key and app.application = :application")
	void updateAppProperties(String value, String key, String application);

	@Modifying
	@Query(value = "delete from ApplicationProperties app where app.application = :application and key IN :keys ")
	void deleteAppProperties(String application, List<String> keys);

	/**
	 * StartsWith makes this a prefix match on key, further filtered on the tenant flag.
	 */
	Optional<List<ApplicationProperties>> findByKeyStartsWithAndIsTenantProperty(String key, boolean isTenantProperty);
}
