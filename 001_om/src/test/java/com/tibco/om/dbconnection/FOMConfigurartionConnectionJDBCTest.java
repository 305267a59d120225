/*
 * Checks FOMConfigurartionConnectionJDBC against a live PostgreSQL database. It must open a
 * connection from the adminDs settings, let the adminDsUrl system property override the given URL,
 * and open nothing when a setting is missing. clearOverride removes the system property after
 * every test so the override never reaches other tests.
 */
package com.tibco.om.dbconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FOMConfigurartionConnectionJDBCTest {

    private static final String URL = "jdbc:postgresql://localhost:5432/test";

    /**
     * Builds the three settings the connection reads: URL, user name and password.
     */
    private static Properties settings(String url) {
        Properties dbParams = new Properties();
        dbParams.setProperty("adminDsUrl", url);
        dbParams.setProperty("adminDsUsername", "postgres");
        dbParams.setProperty("adminDsPassword", "postgres");
        return dbParams;
    }

    @AfterEach
    void clearOverride() {
        System.clearProperty("adminDsUrl");
    }

    @Test
    void opensAndClosesAConnection() throws Exception {
        FOMConfigurartionConnectionJDBC jdbc = new FOMConfigurartionConnectionJDBC(settings(URL));

        jdbc.CreateConnetion();
        Connection connection = jdbc.getConnection();
        assertTrue(connection.isValid(5));

        jdbc.closeConnection();
        assertTrue(connection.isClosed());
    }

    @Test
    void systemPropertyOverridesTheGivenSetting() throws Exception {
        // Padded with spaces to show that the override is trimmed before use.
        System.setProperty("adminDsUrl", " " + URL + " ");
        Properties dbParams = settings("jdbc:postgresql://localhost:1/none");

        FOMConfigurartionConnectionJDBC jdbc = new FOMConfigurartionConnectionJDBC(dbParams);
        jdbc.CreateConnetion();

        // The trimmed override is expected to be written back into the caller's Properties,
        // replacing the unreachable URL.
        assertEquals(URL, dbParams.getProperty("adminDsUrl"));
        assertTrue(jdbc.getConnection().isValid(5));
        jdbc.closeConnection();
    }

    @Test
    void missingSettingOpensNoConnection() {
        Properties dbParams = settings(URL);
        dbParams.remove("adminDsPassword");

        FOMConfigurartionConnectionJDBC jdbc = new FOMConfigurartionConnectionJDBC(dbParams);
        // No exception is expected here; the missing password just leaves getConnection returning
        // null.
        jdbc.CreateConnetion();

        assertNull(jdbc.getConnection());
    }
}
