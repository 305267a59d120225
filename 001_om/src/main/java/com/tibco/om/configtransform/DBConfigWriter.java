/*
 * Stores and reads application configuration properties in the relational table app_properties
 * through JDBC. Each constructor loads connection settings from configDBrepo.properties under the
 * TIBCO_OM_HOME system property and lets system properties or environment variables override four
 * of them. It then publishes the result to a static field shared by all instances. Each database
 * method opens its own connection with auto-commit off, runs its statements, and commits and
 * closes in a finally block; query methods return null when they catch a SQLException. writeConfig
 * upserts the held configuration under the held appName, saveConfigValue sends inserts, updates
 * and deletes to three helpers, and keys containing "##" are treated as tenantId##key tenant
 * properties.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;
import com.tibco.om.configtransform.dataobject.GetCategoryResponse;
import com.tibco.om.configtransform.dataobject.GetConfigValueResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DBConfigWriter implements ConfigWriter {
    private static final Logger logger = LoggerFactory.getLogger(DBConfigWriter.class);
    /**
     * Connection settings shared by all instances; each constructor replaces them and
     * getConnection reads them, so they must be loaded before any database method runs, and
     * volatile makes a replacement visible to other threads.
     */
    private static volatile Properties propertiesConfigDB = null;
    /**
     * The property set that writeConfig upserts; only the three-argument constructor or
     * setConfiguration sets it, so it must be set before writeConfig is called.
     */
    private ConfiguratorProperties configuration;
    /**
     * Application name that writeConfig stores on inserted rows and uses to match existing rows;
     * the query and save methods take their own application argument instead.
     */
    private String appName;
    /**
     * Written into the appdescription column only for rows that writeConfig inserts; rows it
     * updates keep their stored description.
     */
    private String appDescription;

    /**
     * Fields are assigned before the settings load, but a RuntimeException from dbInitialization
     * still aborts construction, so no instance exists without loaded settings.
     */
    public DBConfigWriter(ConfiguratorProperties configuration, String appName, String appDescription) {
        this.configuration = configuration;
        this.appName = appName;
        this.appDescription = appDescription;
        dbInitialization();
    }

    /**
     * Loads only the connection settings, which is enough for the methods that take the
     * application name as an argument.
     */
    public DBConfigWriter() {
        dbInitialization();
    }


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public ConfiguratorProperties getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfiguratorProperties configuration) {
        this.configuration = configuration;
    }

    /**
     * A failing call leaves any earlier published settings in place, because the static field is
     * assigned only after the driver class loads. An unset TIBCO_OM_HOME, a missing or unreadable
     * file, and an unloadable driver all surface as RuntimeException.
     */
    private void dbInitialization() {
        String configHome = System.getProperty("TIBCO_OM_HOME");
        if (configHome == null)
            throw new RuntimeException("Null TIBCO_OM_HOME set ");

        FileInputStream input = null;
        try {
            // For example, TIBCO_OM_HOME set to /opt/om reads
            // /opt/om/config/configDBrepo.properties.
            input = new FileInputStream(configHome + "/config/" + "configDBrepo.properties");
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("configDBrepo.properties Not found and TIBCO_OM_HOME set to [" + configHome + "]");
        }
        // Filled as a local copy and published whole at the end, so a writer on another thread
        // never connects with half-loaded settings.
        Properties propertiesConfigDB = new Properties();
        try {

            propertiesConfigDB.load(input);
            input.close();

            // For each of the four settings, a JVM system property wins over an environment
            // variable of the same name, which wins over the file value, and the chosen override
            // is trimmed; for example -DadminDsUsername=" admin " stores "admin" even when the
            // environment also defines adminDsUsername.
            if (System.getProperty("datasourceDriverClassName") != null)
                propertiesConfigDB.setProperty("datasourceDriverClassName", System.getProperty("datasourceDriverClassName").trim());
            else if (System.getenv("datasourceDriverClassName") != null)
                propertiesConfigDB.setProperty("datasourceDriverClassName", System.getenv("datasourceDriverClassName").trim());

            if (System.getProperty("adminDsUrl") != null)
                propertiesConfigDB.setProperty("adminDsUrl", System.getProperty("adminDsUrl").trim());
            else if (System.getenv("adminDsUrl") != null)
                propertiesConfigDB.setProperty("adminDsUrl", System.getenv("adminDsUrl").trim());

            if (System.getProperty("adminDsUsername") != null)
                propertiesConfigDB.setProperty("adminDsUsername", System.getProperty("adminDsUsername").trim());
            else if (System.getenv("adminDsUsername") != null)
                propertiesConfigDB.setProperty("adminDsUsername", System.getenv("adminDsUsername").trim());

            if (System.getProperty("adminDsPassword") != null)
                propertiesConfigDB.setProperty("adminDsPassword", System.getProperty("adminDsPassword").trim());
            else if (System.getenv("adminDsPassword") != null)
                propertiesConfigDB.setProperty("adminDsPassword", System.getenv("adminDsPassword").trim());

            // Registers the JDBC driver for DriverManager; a missing driver name passes null and
            // throws here, before publication, like an unknown class name does.
            Class.forName(propertiesConfigDB.getProperty("datasourceDriverClassName"));
            DBConfigWriter.propertiesConfigDB = propertiesConfigDB;

        } catch (Exception e) {
            // Any load, IO or driver failure is rethrown unchecked, so the constructor fails
            // instead of leaving an instance that cannot connect.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeConfig() {
        writeConfigInRelationalDB();
    }

    /**
     * Returns one response per distinct combination of category name, description and visibility,
     * since DISTINCT applies to all three selected columns; a category stored with two different
     * descriptions therefore appears twice. No matching rows give an empty list; a SQLException
     * gives null.
     */
    @Override
    public List<GetCategoryResponse> getCategory(String appName) {
        Connection conn = null;
        List<GetCategoryResponse> getCategoryResponses = new ArrayList<>();
        try {
            conn = getConnection();
            PreparedStatement selectKey = conn.prepareStatement("select distinct(categoryname), categorydescription, categoryvisibility from app_properties where application = ?");
            selectKey.setString(1, appName);
            ResultSet rs = selectKey.executeQuery();
            while (rs.next()) {
                GetCategoryResponse getCategoryResponse = new GetCategoryResponse();
                getCategoryResponse.setCategoryName(rs.getString(1));
                getCategoryResponse.setCategoryDescription(rs.getString(2));
                getCategoryResponse.setCategoryVisibility(rs.getString(3));
                getCategoryResponses.add(getCategoryResponse);
            }
            return getCategoryResponses;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }

        } finally {
            if (conn != null) {
                try {
                    // Commit runs on every path, including after a rollback; commit and close
                    // failures are ignored here.
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        // Reached only after a caught SQLException, so callers must handle null as well as an
        // empty list.
        return null;
    }

    // get response of a particular category
    @Override
    public List<GetConfigValueResponse> getConfigValue(String appName, String categoryName) {
        // Returns every property row of one category of one application, with key, value,
        // description, visibility and tenant flag; an empty list means no rows matched, and null
        // means a SQLException occurred.
        Connection conn = null;
        List<GetConfigValueResponse> responseList = new ArrayList<>();
        try {
            conn = getConnection();
            PreparedStatement selectKey = conn.prepareStatement("select key, value, description, propertyvisibility,istenantproperty from app_properties where application = ? and categoryname = ?");
            selectKey.setString(1, appName);
            selectKey.setString(2, categoryName);
            ResultSet rs = selectKey.executeQuery();
            while (rs.next()) {
                GetConfigValueResponse response = new GetConfigValueResponse();
                response.setKey(rs.getString(1));
                response.setValue(rs.getString(2));
                response.setDescription(rs.getString(3));
                response.setPropertyVisibility(rs.getString(4));
                // The flag is read as text and converted by BooleanUtils.toBoolean, which accepts
                // forms such as "true" or "yes" ignoring case; null or any unrecognised text
                // becomes false.
                response.setTenantProperty(BooleanUtils.toBoolean(rs.getString(5)));
                responseList.add(response);
            }
            return responseList;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }

        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    //inserting and updating values across all categories
    @Override
    public void saveConfigValue(ConfiguratorProperties configuratorProperties, Map<String, String> updateProperties, List<String> deleteProperties, String appName) {
        // Runs up to three steps in order: inserts, updates, then deletes. Each step uses its own
        // connection and transaction, so a later failing step does not undo an earlier one.
        // configuratorProperties must be non-null because its set is read directly, while null or
        // empty update and delete collections are skipped.
        if (!CollectionUtils.isEmpty(configuratorProperties.getConfiguratorPropertySet())) {
            addConfigValue(configuratorProperties);
        }
        if (!CollectionUtils.isEmpty(updateProperties)) {
            updateConfigValue(updateProperties, appName);
        }
        if (!CollectionUtils.isEmpty(deleteProperties)) {
            deleteConfigValue(deleteProperties, appName);
        }
    }

    /**
     * Inserts each property using the application and descriptions carried by the property itself,
     * not the instance fields, and never updates an existing row; all rows share one transaction
     * committed in the finally block.
     */
    private void addConfigValue(ConfiguratorProperties configuratorProperties) {
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement insertKey = conn.prepareStatement("insert into app_properties  (key,value,application, appdescription, description,categoryname, categorydescription,categoryvisibility,propertyvisibility,istenantproperty) values(?,?,?,?,?,?,?,?,?,?)");
            configuratorProperties.getConfiguratorPropertySet().forEach(property -> {
                String configKey = property.getKey();
                String configValue = property.getValue();
                // A key such as "t1##timeout" is flagged as a tenant property;
                // fetchTenantProperties later splits it on "##" into tenant "t1" and key
                // "timeout".
                boolean isTenantProp = configKey.contains("##");

                Savepoint savepoint = null;
                try {
                    // The savepoint is taken on conn before binding, so rolling back to it undoes
                    // only this row's insert.
                    savepoint = insertKey.getConnection().setSavepoint();
                    insertKey.setString(1, configKey);
                    insertKey.setString(2, configValue);
                    insertKey.setString(3, property.getApplication());
                    insertKey.setString(4, property.getAppDescription());
                    insertKey.setString(5, property.getDescription());
                    insertKey.setString(6, property.getCategoryName());
                    insertKey.setString(7, property.getCategoryDescription());
                    insertKey.setString(8, property.getCategoryVisibility());
                    insertKey.setString(9, property.getPropertyVisibility());
                    insertKey.setBoolean(10, isTenantProp);
                    insertKey.execute();
                    logger.info("Configuration {}:{}:{} added.", configKey, configValue, property.getApplication());
                } catch (SQLException e2) {
                    // A failed row is rolled back to its savepoint, logged and skipped; the
                    // remaining properties are still attempted in the same transaction.
                    try {
                        insertKey.getConnection().rollback(savepoint);
                    } catch (Exception ex) {
                    }
                    logger.error("Error occurred during saving property {}:{}:{}", configKey, configValue, property.getApplication(), e2);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    // Commits the rows that succeeded; rows rolled back to their savepoints are
                    // left out.
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                    logger.error("Unable to commit the added configurations", ex);
                }
            }
        }
    }

    /**
     * Sets the value of each key of the given application in one transaction. A key with no
     * matching row updates nothing and is still counted as saved, because execute's result is not
     * inspected.
     */
    public void updateConfigValue(Map<String, String> updateProperties, String application) {
        Connection conn = null;
        int totalCount = updateProperties.size();
        // A one-element array lets the lambda increment the counter, since a captured local must
        // be effectively final.
        int[] errorCount = {0};


        try {
            conn = getConnection();
            PreparedStatement updateKey = conn.prepareStatement("update app_properties set  value = ? where key = ? and application = ?");
            updateProperties.forEach((configKey, configValue) -> {
                try {
                    updateKey.setString(1, configValue);
                    updateKey.setString(2, configKey);
                    updateKey.setString(3, application);
                    updateKey.execute();
                } catch (SQLException e2) {
                    errorCount[0]++;
                    logger.error("Error occurred during saving property {}:{}:{}", configKey, configValue, application, e2);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            // A failure before or outside the loop, such as opening the connection or preparing
            // the statement, marks every key as failed so logResult reports total failure.
            errorCount[0] = totalCount;
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                    // A failed commit or close also marks every key as failed.
                    errorCount[0] = totalCount;
                    logger.error("Unable to commit configuration for {}", application, ex);
                }
            }
            // Runs on every path; for example, 5 keys with 2 errors logs "3 configurations are
            // saved".
            logResult(totalCount, errorCount[0], application);
        }
    }

    /**
     * Deletes each listed key of the given application in one transaction, counting errors as
     * updateConfigValue does; a key with no row deletes nothing and is not counted as an error.
     */
    public void deleteConfigValue(List<String> deleteProperties, String application) {
        Connection conn = null;
        int totalCount = deleteProperties.size();
        int[] errorCount = {0};
        try {
            conn = getConnection();
            PreparedStatement deleteKey = conn.prepareStatement("delete from app_properties where key = ? and application = ?");
            deleteProperties.forEach(configKey -> {
                try {
                    deleteKey.setString(1, configKey);
                    deleteKey.setString(2, application);
                    deleteKey.execute();
                } catch (SQLException e2) {
                    errorCount[0]++;
                    logger.error("Error occurred during saving property {}:{}:{}", configKey, application, e2);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            errorCount[0] = totalCount;
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                    errorCount[0] = totalCount;
                    logger.error("Unable to commit configuration for {}", application, ex);
                }
            }
            logResult(totalCount, errorCount[0], application);
        }
    }

    /**
     * Matches the text anywhere in the key or description of one application's rows, with case
     * handling left to the database's LIKE; for example "port" matches the key "db.port.max".
     */
    @Override
    public List<GetConfigValueResponse> searchConfigValues(String searchText, String appName) {
        Connection conn = null;
        List<GetConfigValueResponse> responseList = new ArrayList<>();
        try {
            conn = getConnection();
            searchText = "%" + searchText + "%";
            PreparedStatement searchConfig = conn.prepareStatement("SELECT key,value,categoryname FROM app_properties WHERE application = ? and (description like ? or key like ?)");
            searchConfig.setString(1, appName);
            searchConfig.setString(2, searchText);
            searchConfig.setString(3, searchText);
            ResultSet rs = searchConfig.executeQuery();
            while (rs.next()) {
                GetConfigValueResponse response = new GetConfigValueResponse();
                // Only key, value and category name are filled; the other response fields are left
                // unset.
                response.setKey(rs.getString("key"));
                response.setValue(rs.getString("value"));
                response.setCategoryName(rs.getString("categoryname"));

                responseList.add(response);
            }
            return responseList;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }

        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Lists each distinct pair of application and description across the whole table, so an
     * application whose rows carry two descriptions appears twice.
     */
    @Override
    public List<GetAvailableAppResponse> getAvailableApps() {
        Connection conn = null;
        List<GetAvailableAppResponse> getAvailableAppResponses = new ArrayList<>();
        try {
            conn = getConnection();
            PreparedStatement selectApps = conn.prepareStatement("select DISTINCT(application), appdescription from app_properties");
            ResultSet rs = selectApps.executeQuery();
            while (rs.next()) {
                getAvailableAppResponses.add(new GetAvailableAppResponse(rs.getString("application"), rs.getString("appdescription")));
            }
            return getAvailableAppResponses;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }

        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Returns only key and value of rows whose application is the literal "common"; all other
     * property fields are left unset.
     */
    @Override
    public ConfiguratorProperties getConfiguratorProperties() {
        Connection connection = null;
        ConfiguratorProperties configuratorProperties = new ConfiguratorProperties();
        try {
            connection = getConnection();
            PreparedStatement selectCommon = connection.prepareStatement("select key, value from app_properties where application='common'");
            ResultSet rs = selectCommon.executeQuery();
            while (rs.next()) {
                ConfiguratorProperty property = new ConfiguratorProperty();
                property.setKey(rs.getString("key"));
                property.setValue(rs.getString("value"));
                configuratorProperties.addProperty(property);
            }
            return configuratorProperties;
        } catch (SQLException e) {
            e.printStackTrace();
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (Exception ex) {
                }
            }

        } finally {
            if (connection != null) {
                try {
                    connection.commit();
                    connection.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Reads every row flagged as a tenant property and filters in Java, keeping rows whose key
     * part before "##" equals tenantID ignoring case. The map is keyed by the part after "##"; for
     * example rows "T1##timeout" and "t1##retries" with tenantID "t1" give keys timeout and
     * retries. When two applications hold the same key for one tenant, the later row read replaces
     * the earlier.
     */
    @Override
    public Map<String, ConfiguratorProperty> fetchTenantProperties (String tenantID) {
        Connection conn = null;
        Map<String, ConfiguratorProperty> configuratorPropertyMap = new HashMap<>();
        try {
            conn = getConnection();
            PreparedStatement selectKey = conn.prepareStatement("select key,value,application,appdescription,description,categoryname, categorydescription,categoryvisibility,propertyvisibility,istenantproperty from app_properties where istenantproperty = ?");
            selectKey.setBoolean(1, true);
            ResultSet rs = selectKey.executeQuery();
            while (rs.next()) {
                ConfiguratorProperty property = new ConfiguratorProperty();
                // Only the first two parts are used, so "t1##a##b" yields key "a".
                String[] keyArr = rs.getString("key").split("##");

                if (keyArr[0].equalsIgnoreCase(tenantID)) {
                    property.setKey(keyArr[1]);
                    property.setValue(rs.getString("value"));
                    property.setDescription(rs.getString("description"));
                    property.setApplication(rs.getString("application"));
                    property.setAppDescription(rs.getString("appdescription"));
                    property.setCategoryName(rs.getString("categoryname"));
                    property.setCategoryDescription(rs.getString("categorydescription"));
                    property.setCategoryVisibility(rs.getString("categoryvisibility"));
                    property.setPropertyVisibility(rs.getString("propertyvisibility"));
                    property.setTenantProperty(BooleanUtils.toBoolean(rs.getString("istenantproperty")));
                    configuratorPropertyMap.put(keyArr[1], property);
                }
            }
            return configuratorPropertyMap;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Reads the description from every row of the application and returns the last one read; which
     * row that is depends on the database's row order, because the query has no ORDER BY. No rows
     * and a SQLException both return null.
     */
    @Override
    public String getAppDescription(String appName) {
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement selectAppDescription = conn.prepareStatement("select appDescription from app_properties where application = ?");
            selectAppDescription.setString(1, appName);
            ResultSet rs = selectAppDescription.executeQuery();
            String appDescription = null;

            while (rs.next()) {
                appDescription = rs.getString("appDescription");
            }

            return appDescription;
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }


    /**
     * Opens a new connection on each call, with auto-commit off so each caller's statements form
     * one transaction that its own finally block commits.
     */
    private Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(propertiesConfigDB.getProperty("adminDsUrl"),
                propertiesConfigDB.getProperty("adminDsUsername"), propertiesConfigDB.getProperty("adminDsPassword"));
        conn.setAutoCommit(false);
        return conn;
    }

    //writing into DB
    private void writeConfigInRelationalDB() {
        // Upserts every property in configuration under the instance appName and appDescription in
        // one transaction, opening its connection directly with the same settings getConnection
        // uses; a count query decides, per key, between insert and update.
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(propertiesConfigDB.getProperty("adminDsUrl"),
                    propertiesConfigDB.getProperty("adminDsUsername"), propertiesConfigDB.getProperty("adminDsPassword"));
            conn.setAutoCommit(false);
            PreparedStatement checkKey = conn.prepareStatement("select count(*) from app_properties where key = ? and application=?");
            PreparedStatement insertKey = conn.prepareStatement("insert into app_properties  (key,value,application,appdescription,description,categoryname, categorydescription,categoryvisibility,propertyvisibility,istenantproperty) values(?,?,?,?,?,?,?,?,?,?)");
            PreparedStatement updateKey = conn.prepareStatement("update app_properties set  value = ? where key = ? and application = ?");
            int totalCount = configuration.getConfiguratorPropertySet().size();
            int[] errorCount = {0};
            try {
                configuration.getConfiguratorPropertySet().forEach(property -> {
                    String configKey = property.getKey();
                    String configValue = property.getValue();
                    boolean isTenantProp = configKey.contains("##");
                    Savepoint savepoint = null;
                    try {
                        // A failed key is rolled back to this savepoint, so the others still commit.
                        savepoint = checkKey.getConnection().setSavepoint();
                        checkKey.setString(1, configKey);
                        checkKey.setString(2, appName);
                        ResultSet rs = checkKey.executeQuery();
                        while (rs.next()) {
                            int count = rs.getInt(1);
                            // A count of 0 inserts a full row; 1 updates the value only. With a
                            // count above 1 neither branch runs, and the key is still counted as
                            // saved.
                            if (count == 0) {
                                insertKey.setString(1, configKey);
                                insertKey.setString(2, configValue);
                                insertKey.setString(3, appName);
                                insertKey.setString(4, appDescription);
                                insertKey.setString(5, property.getDescription());
                                insertKey.setString(6, property.getCategoryName());
                                insertKey.setString(7, property.getCategoryDescription());
                                insertKey.setString(8, property.getCategoryVisibility());
                                insertKey.setString(9, property.getPropertyVisibility());
                                insertKey.setBoolean(10, isTenantProp);
                                insertKey.execute();
                            } else if (count == 1) {
                                updateKey.setString(1, configValue);
                                updateKey.setString(2, configKey);
                                updateKey.setString(3, appName);
                                updateKey.execute();
                            }
                        }
                    } catch (SQLException e2) {
                        errorCount[0]++;
                        try {
                            checkKey.getConnection().rollback(savepoint);
                        } catch (Exception ex) {
                        }
                        logger.error("Error occurred during saving property {}:{}:{}", configKey, configValue, appName, e2);
                    }
                });
            } finally {
                if (checkKey != null) {
                    try {
                        checkKey.close();
                    } catch (Exception ex) {
                    }
                }
                // Reports counts from the loop only; a commit failure after it is logged
                // separately by the outer finally.
                logResult(totalCount, errorCount[0], appName);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.commit();
                    conn.close();
                } catch (Exception ex) {
                    logger.error("Unable to commit configuration for {}", appName, ex);
                }
            }
        }
    }

    /**
     * Chooses one of three log lines: equal counts mean total failure, any errors mean partial
     * success, otherwise success. With totalCount 0 and no errors the counts are equal, so an
     * empty set logs as a failure.
     */
    private void logResult(int totalCount, int errorCount, String appName) {
        if (totalCount == errorCount) {
            logFailure(appName);
        } else if (errorCount > 0) {
            logPartialSuccess(totalCount - errorCount, appName);
        } else {
            logSuccess(appName);
        }
    }

    private void logFailure(String appName) {
        logger.error("Unable to save configuration for {}", appName);
    }

    private void logPartialSuccess(int successCount, String appName) {
        logger.info("{} configurations are saved for {}", successCount, appName);
    }

    private void logSuccess(String appName) {
        logger.info("Configuration saved for {}", appName);
    }

}
