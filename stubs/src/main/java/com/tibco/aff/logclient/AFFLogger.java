/*
 * Stand-in for the logging client, which no registry serves: only the members this project calls,
 * each handing its message to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.Logger;

public class AFFLogger {

	private final Logger logger;

	AFFLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	/**
	 * The message takes {} placeholders for args; a trailing Throwable in args is logged as such.
	 */
	public void debug(Object source, String methodSignature, Object context, String message, Object... args) {
		logger.debug(methodSignature + ": " + message, args);
	}

	public void info(Object source, String methodSignature, Object context, String message, Object... args) {
		logger.info(methodSignature + ": " + message, args);
	}

	public void warn(Object source, String methodSignature, Object context, String message, Object... args) {
		logger.warn(methodSignature + ": " + message, args);
	}

	public void error(Object source, String methodSignature, Object context, String message, Object... args) {
		logger.error(methodSignature + ": " + message, args);
	}

	public void printStackTrace(Throwable throwable) {
		logger.error(throwable.toString(), throwable);
	}
}
