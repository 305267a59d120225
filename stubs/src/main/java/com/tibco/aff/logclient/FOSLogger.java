/*
 * Stand-in for the logging client, which no registry serves: only the members this project calls,
 * each handing its message to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;

public class FOSLogger {

	private final Logger logger;

	FOSLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The message takes {} placeholders for args; a trailing Throwable in args is logged as such.
	 */
	public void error(String message, Object... args) {
		logger.error(message, args);
	}
}
