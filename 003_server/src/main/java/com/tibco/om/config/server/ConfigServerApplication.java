package com.tibco.om.config.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

/**
 * Starts the configuration server. pluggableCache_storage chooses the storage: Relational
 * (PGJpaConfig, which builds its own DataSource) or Redis (BeanContextRedis), so Spring Boot
 * builds no DataSource of its own.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class ConfigServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(ConfigServerApplication.class, args);
	}
}
