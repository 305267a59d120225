/*
 * Stand-in for the logging client, which no registry serves: only the members this project calls,
 * each handing its message to SLF4J.
 */
package com.tibco.aff.logclient;

import org.slf4j.LoggerFactory;

public final class AFFLoggerFactory {

	private AFFLoggerFactory() {
	}

	public static AFFLogger getLogger(Class<?> type) {
		return new AFFLogger(LoggerFactory.getLogger(type));
	}

	public static FOSLogger getFosLogger(Class<?> type) {
		return new FOSLogger(LoggerFactory.getLogger(type));
	}
}
