/*
 * Builds the relational persistence stack when pluggableCache_storage is Relational: a Tomcat JDBC
 * pool, a Hibernate-backed JPA entity manager factory over the model package, a JPA transaction
 * manager, and the relational DbConfigServerDao over the two repositories that
 * @EnableJpaRepositories creates. Connection and pool settings come from configDBrepo.properties.
 * Driver, URL, user and password can be overridden by CONFIGURATOR_DB_* system properties or
 * environment variables. The pool feeds the entity manager factory, which in turn backs the
 * transaction manager and the repositories.
 */
package com.tibco.om.config.server.spring;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.DbConfigServerDaoRelationalImpl;
import com.tibco.om.config.server.relational.repository.AppConfigRepository;
import com.tibco.om.config.server.relational.repository.ConfigurationFileRepository;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableJpaRepositories(basePackages = "com.tibco.om.config.server.relational.repository")
@EnableTransactionManagement
@PropertySource(value = {
		"classpath:/config/configDBrepo.properties" })
@ConditionalOnProperty(name = "pluggableCache_storage", havingValue = "Relational")
public class PGJpaConfig {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(PGJpaConfig.class);

	// No ${} key here has a default, so startup fails if one is missing from the loaded
	// properties, and the int fields also fail on non-numeric text.
	@Value("${datasourceDriverClassName}")
	String driverClassName;
	@Value("${adminDsUrl}")
	String dataSourceURL;
	@Value("${adminDsUsername}")
	String username;
	@Value("${adminDsPassword}")
	String password;
	@Value("${hibernateDsDefaults}")
	String hibernateDatasourceDefaults;
	@Value("${hibernateDialect}")
	String hibernateDialect;
	@Value("${adminHibernateShowSql}")
	String showHibernateSQL;

	/* ------------------------------ Connection Pool parameters ---------------------------- */
	@Value("${adminDsInitialSize}")
	int initialSize;
	// Handed to the pool as maxWait, which Tomcat JDBC reads in milliseconds.
	@Value("${adminDsMaxWait}")
	int maxWait;
	@Value("${adminDsMaxActive}")
	int maxActive;
	@Value("${adminDsMaxIdle}")
	int maxIdle;
	@Value("${adminDsMinIdle}")
	int minIdle;

	// Runs on a connection before it is lent out when testOnBorrow is true, but at most once per
	// validationInterval milliseconds for each connection.
	@Value("${datasourceValidationQuery}")
	private String validationQuery;

	@Value("${adminDsTestOnBorrow}")
	private Boolean testOnBorrow;

	@Value("${adminDsValidationInterval}")
	private int validationInterval;

	@Bean
	public DataSource dataSource() {

		DataSource dataSource = new DataSource();

		// Each of the four connection settings is chosen in order: system property, then
		// environment variable (both trimmed), then the value from the properties file as is. For
		// example, if -DCONFIGURATOR_DB_USERNAME and the environment variable of that name are
		// both set, the system property is used.
		if (System.getProperty("CONFIGURATOR_DB_DRIVER") != null) {

			dataSource.setDriverClassName(System.getProperty("CONFIGURATOR_DB_DRIVER").trim());

		} else if (System.getenv("CONFIGURATOR_DB_DRIVER") != null) {

			dataSource.setDriverClassName(System.getenv("CONFIGURATOR_DB_DRIVER").trim());
		} else {
			dataSource.setDriverClassName(driverClassName);
		}

		if (System.getProperty("CONFIGURATOR_DB_JDBCURL") != null) {

			dataSource.setUrl(System.getProperty("CONFIGURATOR_DB_JDBCURL").trim());

		} else if (System.getenv("CONFIGURATOR_DB_JDBCURL") != null) {

			dataSource.setUrl(System.getenv("CONFIGURATOR_DB_JDBCURL").trim());
		} else {
			dataSource.setUrl(dataSourceURL);
		}

		if (System.getProperty("CONFIGURATOR_DB_USERNAME") != null) {

			dataSource.setUsername(System.getProperty("CONFIGURATOR_DB_USERNAME").trim());

		} else if (System.getenv("CONFIGURATOR_DB_USERNAME") != null) {

			dataSource.setUsername(System.getenv("CONFIGURATOR_DB_USERNAME").trim());
		} else {
			dataSource.setUsername(username);
		}

		if (System.getProperty("CONFIGURATOR_DB_PASSWORD") != null) {

			dataSource.setPassword(System.getProperty("CONFIGURATOR_DB_PASSWORD").trim());

		} else if (System.getenv("CONFIGURATOR_DB_PASSWORD") != null) {

			dataSource.setPassword(System.getenv("CONFIGURATOR_DB_PASSWORD").trim());
		} else {
			dataSource.setPassword(password);
		}

		// Pool sizing and validation come only from the properties file, with no system or
		// environment override.
		dataSource.setInitialSize(initialSize);
		dataSource.setMaxWait(maxWait);
		dataSource.setMaxActive(maxActive);
		dataSource.setMaxIdle(maxIdle);
		dataSource.setMinIdle(minIdle);
		dataSource.setValidationQuery(validationQuery);
		dataSource.setValidationInterval(validationInterval);
		dataSource.setTestOnBorrow(testOnBorrow);

		if (logger.isInfoEnabled()) {
			logger.info(null, "dataSource", null, "Creating DataSource for user {}", username);
		}

		// Creating the object opens no connections; the pool is built on first use, such as the
		// count check in BeanInitializationConfirmer.
		return dataSource;

	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
		LocalContainerEntityManagerFactoryBean em = new LocalContainerEntityManagerFactoryBean();
		// Because this class is a @Configuration, Spring routes this call through the container,
		// so the factory gets the same singleton pool as every other user of the dataSource bean.
		em.setDataSource(dataSource());
		// Entities are found by scanning this package, so ApplicationProperties and
		// ConfigurationFile are mapped without a persistence.xml.
		em.setPackagesToScan("com.tibco.om.config.server.relational.model");

		final HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
		em.setJpaVendorAdapter(vendorAdapter);
		em.setJpaProperties(additionalProperties());

		return em;
	}

	@Bean
	JpaTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
		final JpaTransactionManager transactionManager = new JpaTransactionManager();
		transactionManager.setEntityManagerFactory(entityManagerFactory);
		return transactionManager;
	}

	// These entries are passed as JPA properties under Hibernate's own names, with values taken
	// from the properties file. With hibernateDsDefaults=false Hibernate does not read the JDBC
	// metadata at startup, so a wrong connection setting stops the start at
	// BeanInitializationConfirmer.
	final Properties additionalProperties() {
		Properties hibernateProperties = new Properties();
		hibernateProperties.setProperty("hibernate.temp.use_jdbc_metadata_defaults", hibernateDatasourceDefaults);
		hibernateProperties.setProperty("hibernate.dialect", hibernateDialect);
		hibernateProperties.setProperty("hibernate.show_sql", showHibernateSQL);

		return hibernateProperties;
	}

	@Bean
	public DbConfigServerDao dbConfigServerDao(AppConfigRepository appConfigRepository,
			ConfigurationFileRepository configurationFileRepository) {
		// Shares the bean name dbConfigServerDao with BeanContextRedis; their conditions on
		// pluggableCache_storage ask for different values, so at most one of the two is defined.
		return new DbConfigServerDaoRelationalImpl(appConfigRepository, configurationFileRepository);
	}

}
