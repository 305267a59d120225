/*
 * Tests the configuration client against a real server, started once on a free port with
 * relational storage. startServer clears the "orch" application's rows and the client.test.zone
 * key, then stores four orch properties, with the password stored encrypted and one key
 * tenant-scoped, one property under "common", and two files. init sets appName and a server
 * address as system properties before building the client, and clearSettings removes them after
 * each test. The last test runs main in child JVMs, since a failing client ends its whole process.
 */
package com.tibco.om.configclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.om.config.server.ConfigServerApplication;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configclient.prop.TenantPropertyHolder;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The client against the configuration server on PostgreSQL, started on a free port.
 */
class ConfigurationClientTest {

    /**
     * Started in startServer and closed in stopServer; init reads its port for the client's server
     * address.
     */
    private static ConfigurableApplicationContext server;

    /**
     * A service's start in a child process: System.exit ends the whole JVM.
     */
    public static void main(String[] args) {
        new ConfigurationClient().init();
    }

    private static ApplicationProperties property(String application, String key, String value) {
        ApplicationProperties property = new ApplicationProperties();
        property.setApplication(application);
        property.setKey(key);
        property.setValue(value);
        // The same "##" rule as the server test marks clienttest##db.schema as a tenant property.
        property.setTenantProperty(key.contains("##"));
        return property;
    }

    private static void file(DbConfigServerDao dao, String name, String content) {
        ConfigurationFile file = new ConfigurationFile();
        file.setAppName("orch");
        file.setFileName(name);
        file.setContent(content.getBytes(StandardCharsets.UTF_8));
        dao.uploadConfigFile(file);
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = SpringApplication.run(ConfigServerApplication.class, "--server.port=0",
                "--pluggableCache_storage=Relational");
        JdbcTemplate jdbc = new JdbcTemplate(server.getBean(DataSource.class));
        // client.test.zone is deleted whatever its application, because it is stored under
        // "common" rather than "orch".
        jdbc.update("delete from app_properties where application = 'orch' or key = 'client.test.zone'");
        jdbc.update("delete from configuration where application = 'orch'");
        DbConfigServerDao dao = server.getBean(DbConfigServerDao.class);
        dao.addAppConfig(List.of(property("orch", "db.user", "admin"),
                property("orch", "db.password", EncrypterDecryptorUtil.getCipher().encrypt("secret")),
                property("orch", "enableSecureAPI", "false"),
                property("orch", "clienttest##db.schema", "s1")));
        dao.addAppConfig(List.of(property("common", "client.test.zone", "UTC")));
        file(dao, "orch.properties", "pool=5");
        // The test expects this file not to appear in config/, while orch.properties does.
        file(dao, "orch-unlisted.txt", "not asked for");
        // The first test reads written files from this directory.
        Files.createDirectories(Path.of("config"));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("appName");
        // Both address settings are cleared, since tests pass the address under either name.
        System.clearProperty("configuratorServiceUrl");
        System.clearProperty("configurator.db.serviceUrl");
    }

    /**
     * urlSetting picks the name the server address is set under; the tests use
     * configuratorServiceUrl and configurator.db.serviceUrl, so both names are exercised.
     */
    private static Properties init(String appName, boolean withTenant, String urlSetting) {
        System.setProperty("appName", appName);
        System.setProperty(urlSetting, "http://localhost:" + server.getEnvironment().getProperty("local.server.port"));
        ConfigurationClient client = new ConfigurationClient(withTenant);
        client.init();
        return client.getRuntimeProperties();
    }

    @Test
    void initFetchesDecryptsSplitsTenantValuesAndWritesListedFiles() throws Exception {
        Properties properties = init("orch", false, "configuratorServiceUrl");

        assertEquals("admin", properties.getProperty("db.user"));
        assertEquals("secret", properties.getProperty("db.password"));
        assertEquals("UTC", properties.getProperty("client.test.zone"));
        // The stored enableSecureAPI=false is expected to show up as security.basic.enabled=false.
        assertEquals("false", properties.getProperty("security.basic.enabled"));
        // Without the tenant flag the tenant key leaves the runtime properties and appears in
        // TenantPropertyHolder under the prefix "clienttest" as db.schema.
        assertNull(properties.getProperty("clienttest##db.schema"));
        assertEquals("s1", TenantPropertyHolder.getTenantpropertiesstore().get("clienttest").getProperty("db.schema"));
        assertEquals("pool=5", Files.readString(Path.of("config/orch.properties")));
        assertFalse(Files.exists(Path.of("config/orch-unlisted.txt")));
    }

    @Test
    void initWithTenantKeepsEveryValueInOneProperties() {
        Properties properties = init("orch", true, "configurator.db.serviceUrl");

        // With the tenant flag the "##" key stays whole in the one Properties.
        assertEquals("s1", properties.getProperty("clienttest##db.schema"));
        assertEquals("secret", properties.getProperty("db.password"));
        assertEquals("UTC", properties.getProperty("client.test.zone"));
    }

    @Test
    void configApplicationUsesItsOwnSettingsWithoutCallingTheServer() {
        System.setProperty("appName", "config");
        // The address points where no server listens, so the expected adminDsUrl can only come
        // from the client's own settings for the "config" application.
        System.setProperty("configuratorServiceUrl", "http://localhost:1");
        ConfigurationClient client = new ConfigurationClient();
        client.init();

        assertEquals("jdbc:postgresql://localhost:5432/test", client.getRuntimeProperties().getProperty("adminDsUrl"));
    }

    @Test
    void unknownOrMissingApplicationOrServerAddressShutsTheServiceDown() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = System.getProperty("java.class.path");
        // Each command should stop the child with exit status 255: an unknown application, no
        // appName, and a known application with no server address.
        for (List<String> command : List.of(
                List.of(java, "-cp", classPath, "-DappName=unknown", ConfigurationClientTest.class.getName()),
                List.of(java, "-cp", classPath, ConfigurationClientTest.class.getName()),
                List.of(java, "-cp", classPath, "-DappName=orch", ConfigurationClientTest.class.getName()))) {
            // inheritIO shows the child's output in the test log.
            Process process = new ProcessBuilder(command).inheritIO().start();
            assertEquals(255, process.waitFor(), command.toString());
        }
    }
}
