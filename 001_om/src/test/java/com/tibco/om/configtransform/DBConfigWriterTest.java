/*
 * Exercises DBConfigWriter against a live PostgreSQL database: writing transformed properties,
 * browsing categories and values, saving, searching, and fetching common and tenant values. Most
 * tests start by writing the shared sample configuration under their own application name. clean
 * runs before and after every test to delete those rows and the shared common key, so no test sees
 * another's data. The sql helper reads the table directly over JDBC, checking what the writer
 * stored independently of the writer's own reads.
 */
package com.tibco.om.configtransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetAvailableAppResponse;
import com.tibco.om.configtransform.dataobject.GetCategoryResponse;
import com.tibco.om.configtransform.dataobject.GetConfigValueResponse;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs against the PostgreSQL of config/configDBrepo.properties, with the schema loaded.
 */
public class DBConfigWriterTest {

    /**
     * Resolved against the working directory, so the tests expect to run from inside the 001_om
     * module.
     */
    static final String HOME = Paths.get("../003_server/src/main/resources").toAbsolutePath().toString();
    /**
     * Every row these tests write uses this application name, and clean deletes by it.
     */
    private static final String APP = "dbwriter-test";

    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        System.setProperty("TIBCO_OM_HOME", HOME);
        // Also removes the key written under application "common" by fetchesCommonAndTenantValues,
        // which the application filter alone would miss. TIBCO_OM_HOME is set here because each
        // DBConfigWriter construction depends on it.
        sql("delete from app_properties where application = ? or key = ?", APP, "dbwriter.common");
    }

    /**
     * Binds the values as strings to positions 1, 2 and so on, in order. It answers the first
     * column of the first row, or null when the statement is an update (execute returns false) or
     * the query finds no rows. Counts therefore come back as text, for example "9".
     */
    private static String sql(String statement, String... values) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "postgres");
             PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return null;
            }
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Null means no row exists for that key under the test application.
     */
    private static String stored(String key) throws Exception {
        return sql("select value from app_properties where application = ? and key = ?", APP, key);
    }

    private static ConfiguratorProperties writeSample() throws Exception {
        ConfiguratorProperties properties = new BasicXMLConfigurationTransformer(
                BasicXMLConfigurationTransformerTest.sampleConfiguration()).transform();
        new DBConfigWriter(properties, APP, "Writer test").writeConfig();
        return properties;
    }

    /**
     * Builds a property with a description derived from the key and the fixed category "extra". It
     * is public so the Redis tests build their additions the same way.
     */
    public static ConfiguratorProperty property(String key, String value, String application) {
        ConfiguratorProperty property = new ConfiguratorProperty();
        property.setKey(key);
        property.setValue(value);
        property.setApplication(application);
        property.setDescription("added " + key);
        property.setCategoryName("extra");
        return property;
    }

    @Test
    void writeConfigInsertsNewKeysAndUpdatesExistingOnes() throws Exception {
        ConfiguratorProperties properties = writeSample();
        assertEquals("9", sql("select count(*) from app_properties where application = ?", APP));
        assertEquals("admin", stored("db.user"));
        // Reading the boolean column through getString gives PostgreSQL's text form "t" for true.
        assertEquals("t", sql("select istenantproperty from app_properties where application = ? and key = ?", APP, "t1##db.schema"));

        properties.getConfiguratorPropertySet().stream().filter(p -> p.getKey().equals("db.user"))
                .forEach(p -> p.setValue("root"));
        // Adds a 300-character key. The count staying at nine afterwards shows this property is
        // not stored, while the db.user change in the same write still goes through.
        properties.addProperty(property("k".repeat(300), "too long a key", APP));
        new DBConfigWriter(properties, APP, "Writer test").writeConfig();

        // Nine again, not ten: the changed db.user is updated in place rather than inserted as a
        // second row.
        assertEquals("9", sql("select count(*) from app_properties where application = ?", APP));
        assertEquals("root", stored("db.user"));
    }

    @Test
    void browsesCategoriesAndTheirValues() throws Exception {
        writeSample();
        DBConfigWriter writer = new DBConfigWriter();

        List<GetCategoryResponse> categories = writer.getCategory(APP);
        assertEquals(List.of("database", "http"), categories.stream().map(GetCategoryResponse::getCategoryName)
                .sorted().collect(Collectors.toList()));
        assertEquals("HTTP settings", categories.stream().filter(c -> c.getCategoryName().equals("http"))
                .findFirst().get().getCategoryDescription());

        // The database category holds eight of the nine sample values, including both tenant rows;
        // http.port sits under http.
        Map<String, GetConfigValueResponse> values = writer.getConfigValue(APP, "database").stream()
                .collect(Collectors.toMap(GetConfigValueResponse::getKey, v -> v));
        assertEquals(8, values.size());
        assertEquals("pool", values.get("db.mode").getValue());
        assertEquals("Connection mode", values.get("db.mode").getDescription());
        assertTrue(values.get("t2##db.schema").isTenantProperty());
    }

    @Test
    void saveConfigValueAddsUpdatesAndDeletesInOneCall() throws Exception {
        writeSample();
        ConfiguratorProperties added = new ConfiguratorProperties();
        added.addProperty(property("db.timeout", "30", APP));
        // db.user already exists and is also in the update map. The final stored value must be
        // "operator", not the value given in the addition.
        added.addProperty(property("db.user", "already stored", APP));

        // A single call carries additions, updates by key and deletions by key, all for one
        // application.
        new DBConfigWriter().saveConfigValue(added, Map.of("db.user", "operator"), List.of("http.port"), APP);

        assertEquals("30", stored("db.timeout"));
        assertEquals("operator", stored("db.user"));
        assertNull(stored("http.port"));
    }

    @Test
    void editWithTheDatabaseUnreachableIsLoggedAsAFailure() {
        Logger logger = (Logger) LoggerFactory.getLogger(DBConfigWriter.class);
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        logger.addAppender(log);
        // Nothing listens on port 1, so every connection fails. The system property is expected to
        // override the configured URL. Clearing it in finally keeps it from reaching later tests.
        System.setProperty("adminDsUrl", "jdbc:postgresql://localhost:1/test");
        try {
            DBConfigWriter writer = new DBConfigWriter();
            writer.updateConfigValue(Map.of("db.user", "operator"), APP);
            writer.deleteConfigValue(List.of("db.user"), APP);
        } finally {
            System.clearProperty("adminDsUrl");
            logger.detachAppender(log);
        }

        // Exactly two identical messages are expected, one from each edit call. This shows both
        // methods log the failure instead of throwing.
        assertEquals(List.of("Unable to save configuration for " + APP, "Unable to save configuration for " + APP),
                log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));
    }

    @Test
    void searchMatchesKeyOrDescription() throws Exception {
        writeSample();
        DBConfigWriter writer = new DBConfigWriter();

        // Exactly one of the nine stored values is expected to match "Pool", by key or
        // description, and it is reported with its category.
        List<GetConfigValueResponse> byDescription = writer.searchConfigValues("Pool", APP);
        assertEquals(1, byDescription.size());
        assertEquals("db.poolSize", byDescription.get(0).getKey());
        assertEquals("database", byDescription.get(0).getCategoryName());

        assertEquals("h1,h2", writer.searchConfigValues("hosts", APP).get(0).getValue());
    }

    @Test
    void listsApplicationsWithTheirDescription() throws Exception {
        writeSample();
        DBConfigWriter writer = new DBConfigWriter();

        assertTrue(writer.getAvailableApps().stream().map(GetAvailableAppResponse::getAppName)
                .anyMatch(APP::equals));
        assertEquals("Writer test", writer.getAppDescription(APP));
    }

    @Test
    void fetchesCommonAndTenantValues() throws Exception {
        writeSample();
        ConfiguratorProperties common = new ConfiguratorProperties();
        common.addProperty(property("dbwriter.common", "shared", "common"));
        DBConfigWriter writer = new DBConfigWriter();
        // Null is passed for both the update map and the delete list, so saveConfigValue must
        // accept them when it is only adding.
        writer.saveConfigValue(common, null, null, "common");

        // getConfiguratorProperties takes no application argument, so the test only checks that
        // the common key is among its results.
        assertTrue(writer.getConfiguratorProperties().getConfiguratorPropertySet().stream()
                .anyMatch(p -> p.getKey().equals("dbwriter.common") && p.getValue().equals("shared")));

        // The tenant id is given as "T1" while the stored key is t1##db.schema, so the lookup is
        // expected to ignore case. Results are keyed by the base key without the tenant prefix and
        // keep the owning application.
        Map<String, ConfiguratorProperty> tenant = writer.fetchTenantProperties("T1");
        assertEquals("s1", tenant.get("db.schema").getValue());
        assertEquals(APP, tenant.get("db.schema").getApplication());
        assertTrue(tenant.get("db.schema").isTenantProperty());
    }

    @Test
    void constructionFailsWithoutHomeOrSettingsFile() {
        // Without TIBCO_OM_HOME, construction must fail with an unchecked exception. With the home
        // pointed at the module's target directory, which is expected to hold no settings file, it
        // must fail too.
        System.clearProperty("TIBCO_OM_HOME");
        assertThrows(RuntimeException.class, DBConfigWriter::new);

        System.setProperty("TIBCO_OM_HOME", Paths.get("target").toAbsolutePath().toString());
        assertThrows(RuntimeException.class, DBConfigWriter::new);
    }
}
