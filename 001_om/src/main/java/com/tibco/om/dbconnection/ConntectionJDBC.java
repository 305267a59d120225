/*
 * Interface for a holder that hands out and closes a JDBC connection.
 */
package com.tibco.om.dbconnection;

import java.sql.Connection;

public interface ConntectionJDBC {
	public Connection getConnection();
	public void closeConnection();
}
