/*
 * Checks at startup, in the relational setup, that the database behind the dataSource bean can be
 * reached. Spring hands in the application context first, then runs checkDatabaseConnection. That
 * method looks up the pool, applies the CONFIGURATOR_DB_* overrides to it again and asks it for
 * its count of created connections. A failure is logged and rethrown, which stops startup.
 */
package com.tibco.om.config.server.spring;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import javax.annotation.PostConstruct;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Relational")
public class BeanInitializationConfirmer implements ApplicationContextAware {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(BeanInitializationConfirmer.class);

	/**
	 * Local instance of the spring application context.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Method used for injecting the ApplicationContext into the bean.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Spring calls this before @PostConstruct methods, so the context is set by the time
		// checkDatabaseConnection runs.
		this.applicationContext = applicationContext;
	}

	/**
	 * Method which is marked with @PostConstruct and is used to check for database
	 * connectivity when the BeanInitializationConfirmer is instantiated. The method
	 * uses the local applicationContext instance.
	 * 
	 */
	@PostConstruct
	public void checkDatabaseConnection() {

		// Looked up by name and cast to the Tomcat JDBC pool type that PGJpaConfig.dataSource
		// returns; a bean of another type would throw ClassCastException.
		DataSource dataSource = (DataSource) applicationContext.getBean("dataSource");

		// For each setting a JVM system property wins over an environment variable of the same
		// name, and the value is trimmed; when neither is set, the pool keeps the value it already
		// has.
		if (System.getProperty("CONFIGURATOR_DB_DRIVER") != null) {

			dataSource.setDriverClassName(System.getProperty("CONFIGURATOR_DB_DRIVER").trim());

		} else if (System.getenv("CONFIGURATOR_DB_DRIVER") != null) {

			dataSource.setDriverClassName(System.getenv("CONFIGURATOR_DB_DRIVER").trim());

		}

		if (System.getProperty("CONFIGURATOR_DB_JDBCURL") != null) {

			dataSource.setUrl(System.getProperty("CONFIGURATOR_DB_JDBCURL").trim());

		} else if (System.getenv("CONFIGURATOR_DB_JDBCURL") != null) {

			dataSource.setUrl(System.getenv("CONFIGURATOR_DB_JDBCURL").trim());

		}

		if (System.getProperty("CONFIGURATOR_DB_USERNAME") != null) {

			dataSource.setUsername(System.getProperty("CONFIGURATOR_DB_USERNAME").trim());

		} else if (System.getenv("CONFIGURATOR_DB_USERNAME") != null) {

			dataSource.setUsername(System.getenv("CONFIGURATOR_DB_USERNAME").trim());

		}

		if (System.getProperty("CONFIGURATOR_DB_PASSWORD") != null) {

			dataSource.setPassword(System.getProperty("CONFIGURATOR_DB_PASSWORD").trim());

		} else if (System.getenv("CONFIGURATOR_DB_PASSWORD") != null) {

			dataSource.setPassword(System.getenv("CONFIGURATOR_DB_PASSWORD").trim());

		}

		long numberOfConnections;

		try {
			// Asking for the count makes the Tomcat pool build itself if it does not exist yet,
			// opening its initial connections, so a bad driver, URL or credentials surface here as
			// a RuntimeException.
			numberOfConnections = dataSource.getCreatedCount();
		} catch (RuntimeException e) {
			logger.error(null, "checkDatabaseConnection", null,
					"Runtime exception occurred while establishing database connection");
			logger.printStackTrace(e);
			// Rethrown so creation of this bean fails and the context does not start against an
			// unreachable database.
			throw e;
		}

		logger.info(null, "checkDatabaseConnection", null, "The total number of connections created by this pool {}",
				numberOfConnections);
	}

	/**
	 * Accessor method for the applicationContext instance variable.
	 *
	 * @return the value of the applicationContext.
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

}
