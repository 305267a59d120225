package com.tibco.om.th;

import java.util.Arrays;
import java.util.Properties;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.stereotype.Component;

/**
 * The Class SimpleCommandLinePropertyResolver.
 */
@Component
public class SimpleCommandLinePropertyResolver {

	/** The env. */
	@Autowired
	private Environment env;

	/** The non tenant properties. */
	private Properties nonTenantProperties;

	/**
	 * Generic properties resolver.
	 *
	 * @return the properties
	 */
	@Bean(name = "genericProperties")
	public Properties genericPropertiesResolver() {
		// A fresh Properties object is built on every call.
		nonTenantProperties = new Properties();
		// Assumes the injected Environment is an AbstractEnvironment; any other implementation
		// fails here with ClassCastException.
		MutablePropertySources propertySources = ((AbstractEnvironment) env).getPropertySources();
		// Every enumerable source gives names, command-line arguments included, but each value is
		// resolved through env, so the highest-precedence source wins. A name listed twice is
		// simply written again with the same value.
		StreamSupport.stream(propertySources.spliterator(), false).filter(ps -> ps instanceof EnumerablePropertySource)
				.map(ps -> ((EnumerablePropertySource<?>) ps).getPropertyNames()).flatMap(Arrays::stream)
				.forEach(propName -> nonTenantProperties.setProperty(propName, env.getProperty(propName)));
		return nonTenantProperties;
	}
}
