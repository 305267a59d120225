/*
 * Opens a JDBC connection to a configuration database using a URL, user name and password taken
 * from a Properties object. For each of the three, a JVM system property or else an environment
 * variable of the same key replaces the passed value. The constructor resolves and stores the
 * three values. CreateConnetion opens the connection and keeps it in a field, getConnection
 * returns it and closeConnection closes it. CreateConnetion must run before getConnection, or null
 * is returned, and connection errors are logged rather than thrown.
 */
package com.tibco.om.dbconnection;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class FOMConfigurartionConnectionJDBC implements ConntectionJDBC{

	/**
	 * Declaring local logger
	 */
	
	private static AFFLogger logger = AFFLoggerFactory
			.getLogger(FOMConfigurartionConnectionJDBC.class);
	
	private Connection conn = null;
	
	/**
	 * These key names are used for dbParams entries and also as system property and environment
	 * variable names.
	 */
	private static final String USER_NAME_STR = "adminDsUsername";

	private static final String PASSWORD_STR = "adminDsPassword";
	
    private static final String JDBC_THIN_URL = "adminDsUrl";
    
    String userName = null;
    
    String password = null;
    
    String url = null;
    

	
	
	/**
	 * Overrides are written back into the caller's dbParams, so the passed object is changed. Only
	 * override values are trimmed. If adminDsUrl is set both as a system property and as an
	 * environment variable, the environment value is ignored.
	 */
	public FOMConfigurartionConnectionJDBC(Properties dbParams) {
		String methodSignature = "FOMConfigurartionConnectionJDBC(Properties dbParams)";

		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"FOMConfigurartionConnectionJDBC Constructor.");

		}
		// A system property overrides an environment variable, and either overrides the passed value
		if(System.getProperty(JDBC_THIN_URL)!=null){
			dbParams.setProperty(JDBC_THIN_URL, System.getProperty(JDBC_THIN_URL).trim());
		}
		else if (System.getenv(JDBC_THIN_URL)!=null) {
			dbParams.setProperty(JDBC_THIN_URL, System.getenv(JDBC_THIN_URL).trim());
		}
		if(System.getProperty(USER_NAME_STR)!=null){
			dbParams.setProperty(USER_NAME_STR, System.getProperty(USER_NAME_STR).trim());
		}
		else if (System.getenv(USER_NAME_STR)!=null) {
			dbParams.setProperty(USER_NAME_STR, System.getenv(USER_NAME_STR).trim());
		}
		if(System.getProperty(PASSWORD_STR)!=null){
			dbParams.setProperty(PASSWORD_STR, System.getProperty(PASSWORD_STR).trim());
		} else if (System.getenv(PASSWORD_STR)!=null) {
			dbParams.setProperty(PASSWORD_STR, System.getenv(PASSWORD_STR).trim());
		}
		
		
		userName = dbParams.getProperty(USER_NAME_STR);
		password = dbParams.getProperty(PASSWORD_STR);
		url = dbParams.getProperty(JDBC_THIN_URL);
		
	}
	
	
	
		
	public void CreateConnetion(){
		String methodSignature = "CreateConnetion()";
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"Creating Connection JDBC");

		}
	  
		try {
		
			// If any of the three is null, conn keeps its previous value (null on a first call)
			// and only an error is logged.
			if(url!=null && userName != null && password != null){
				conn = DriverManager.getConnection(url, userName,
					password);
		}else{
			if(logger.isErrorEnabled()){
				logger.error(null, methodSignature, null,
						"+++++ Config DB details can not be null .  +++++");
			}
		}
			} 
			catch (SQLException sqle) {
				if(logger.isErrorEnabled()){
					logger.error(null, methodSignature, null,
						"+++++ SQL Connection error .  +++++", sqle);
				}

			} 
			catch(Exception cs) {
				if(logger.isErrorEnabled()){
					logger.error(null, methodSignature, null,
						"+++++ Exception while connecting to Data Base .  +++++", cs);
				}
			}
		}
	
	/**
	 * Null until CreateConnetion succeeds; closeConnection does not reset it.
	 */
	public Connection getConnection() {
		return conn;
	}



	public void closeConnection() {
		String methodSignature = "closeConnection()";
		if (logger.isInfoEnabled()) {
			logger.info(null, methodSignature, null,
					"Closing connection.");

		}
		// With no open connection, only the log line runs.
		if(conn != null)
		      try {
			  conn.close();
		    } catch (SQLException e) {
		    	if(logger.isErrorEnabled()){
					logger.error(null, methodSignature, null,
						"Exception while closing connection .  +++++" + e);
				}
		    }
			
		
	}
	
}
