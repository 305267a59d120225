/*
 * Runs the server end to end on each storage backend and checks that what the DAO writes comes
 * back through the two HTTP endpoints. start boots the application on port 0 with the chosen
 * pluggableCache_storage, get fetches a path from the port the server picked and fails on any
 * status but 200, and served and servedFiles turn the two responses into maps keyed by property
 * key and by file name. Each storage test first deletes this application's rows or keys, so that
 * daoChangesAreServed can begin from an empty configuration. A third test checks that a wrong
 * database address stops the start.
 */
package com.tibco.om.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.om.config.server.dao.DbConfigServerDao;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ApplicationPropertiesList;
import com.tibco.om.config.server.relational.model.ConfigurationFile;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformer;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.redis.RedisConfigWriter;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the server on a free port against the PostgreSQL (schema loaded) and the Redis of this
 * machine.
 */
class ConfigServerTest {

    /**
     * All data written and deleted uses this application name, so cleanup touches nothing else in
     * the shared database or Redis.
     */
    private static final String APP = "server-test";

    static ConfigurableApplicationContext start(String storage) {
        return SpringApplication.run(ConfigServerApplication.class, "--server.port=0",
                "--pluggableCache_storage=" + storage);
    }

    private static byte[] get(ConfigurableApplicationContext server, String path) throws Exception {
        // Spring Boot sets local.server.port once the embedded server has bound the free port
        // asked for with --server.port=0.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getEnvironment().getProperty("local.server.port") + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private static Map<String, ApplicationProperties> served(ConfigurableApplicationContext server) throws Exception {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so a server that sent
        // the same key twice would fail the test here.
        return new ObjectMapper().readValue(get(server, "/v1/configuration/" + APP), ApplicationPropertiesList.class)
                .getCollection().stream().collect(Collectors.toMap(ApplicationProperties::getKey, p -> p));
    }

    private static Map<String, String> servedFiles(ConfigurableApplicationContext server) throws Exception {
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(server, "/v1/configfiles/" + APP)))) {
            // Each pass reads one entry's bytes, since readAllBytes stops at the end of the
            // current entry; the loop ends when getNextEntry returns null.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    private static ApplicationProperties property(String key, String value) {
        ApplicationProperties property = new ApplicationProperties();
        property.setKey(key);
        property.setValue(value);
        property.setApplication(APP);
        property.setAppDescription("Server test");
        // Keys holding "##" are flagged as tenant properties; "srvt1##db.schema" is one, and
        // fetchTenantProperties("srvt1") later finds it by that prefix.
        property.setTenantProperty(key.contains("##"));
        return property;
    }

    /**
     * Changes made through the DAO come back from the two endpoints.
     */
    private static void daoChangesAreServed(ConfigurableApplicationContext server, String fileName) throws Exception {
        DbConfigServerDao dao = server.getBean(DbConfigServerDao.class);
        // This only holds after the caller's cleanup; leftover data from an earlier run would fail
        // here.
        assertTrue(served(server).isEmpty());

        // Trace: three properties are added, db.pool is changed from 5 to 10 and db.user is
        // deleted, leaving db.pool=10 and srvt1##db.schema=s1, which the asserts below expect.
        dao.addAppConfig(List.of(property("db.user", "admin"), property("db.pool", "5"), property("srvt1##db.schema", "s1")));
        dao.updateAppConfig(Map.of("db.pool", "10"), APP);
        dao.deleteAppConfig(List.of("db.user"), APP);
        ConfigurationFile file = new ConfigurationFile();
        file.setFileName(fileName);
        file.setAppName(APP);
        file.setContent("level=INFO".getBytes(StandardCharsets.UTF_8));
        dao.uploadConfigFile(file);

        Map<String, ApplicationProperties> properties = served(server);
        assertEquals(Set.of("db.pool", "srvt1##db.schema"), properties.keySet());
        assertEquals("10", properties.get("db.pool").getValue());
        assertTrue(properties.get("srvt1##db.schema").isTenantProperty());
        // Only the value s1 is expected, so the tenant lookup must not return the application's
        // non-tenant db.pool.
        List<ApplicationProperties> tenant = dao.fetchTenantProperties("srvt1").get();
        assertEquals(List.of("s1"), tenant.stream().map(ApplicationProperties::getValue).collect(Collectors.toList()));
        assertEquals(Map.of(fileName, "level=INFO"), servedFiles(server));
    }

    @Test
    void relationalServerServesWhatTheDaoStores() throws Exception {
        try (ConfigurableApplicationContext server = start("Relational")) {
            // In Relational mode the DataSource bean exists, so plain SQL can clear both tables
            // for this application before the DAO checks.
            JdbcTemplate jdbc = new JdbcTemplate(server.getBean(DataSource.class));
            jdbc.update("delete from app_properties where application = ?", APP);
            jdbc.update("delete from configuration where application = ?", APP);
            // The JPA factory must carry both Hibernate settings as the string "false", not as a
            // boolean.
            Map<String, Object> jpaSettings = server.getBean(EntityManagerFactory.class).getProperties();
            assertEquals("false", jpaSettings.get("hibernate.show_sql"));
            assertEquals("false", jpaSettings.get("hibernate.temp.use_jdbc_metadata_defaults"));

            daoChangesAreServed(server, "server-test-relational.properties");
        }
    }

    @Test
    void redisServerServesWhatTheDaoAndRedisConfigWriterStore() throws Exception {
        try (ConfigurableApplicationContext server = start("Redis")) {
            StringRedisTemplate redis = server.getBean(StringRedisTemplate.class);
            // The Redis layout cleared here is one key per application for properties and one for
            // files, plus this application's field in the availableApps hash.
            redis.delete(List.of("appProperties:" + APP, "configurationFiles:" + APP));
            redis.opsForHash().delete("availableApps", APP);
            // Redis mode must not build a DataSource, since ConfigServerApplication excludes
            // Spring Boot's DataSource auto-configuration.
            assertFalse(server.containsBean("dataSource"));

            daoChangesAreServed(server, "server-test-redis.properties");

            // The writer stores into the same Redis after the DAO changes, and the XML gives
            // db.user=root and db.pool=20; the served set is then db.user, db.pool and
            // srvt1##db.schema, so the size is 3, and db.pool goes from 10 to 20.
            RedisConfigWriter writer = new RedisConfigWriter(server.getBean(ConfiguratorContentRepository.class));
            ConfiguratorProperties configuration = new BasicXMLConfigurationTransformer("<configuration><cluster>"
                    + "<category name=\"db\" visibility=\"visible\"><confValue propname=\"db.user\" visibility=\"visible\">"
                    + "<confString>root</confString></confValue><confValue propname=\"db.pool\" visibility=\"visible\">"
                    + "<confNum>20</confNum></confValue></category></cluster></configuration>").transform();
            writer.setConfiguration(configuration);
            writer.setAppName(APP);
            writer.setAppDescription("Server test");
            writer.writeConfig();
            Map<String, ApplicationProperties> properties = served(server);
            assertEquals(3, properties.size());
            for (ConfiguratorProperty property : configuration.getConfiguratorPropertySet()) {
                // Each transformed value must come back unchanged, with the key passed as the
                // failure message.
                assertEquals(property.getValue(), properties.get(property.getKey()).getValue(), property.getKey());
            }
        }
    }

    @Test
    void wrongDatabaseUrlStopsTheStartAtTheConnectionCheck() {
        // The database address is overridden before start so that no connection can open; the test
        // expects the failure from the bean named beanInitializationConfirmer.
        System.setProperty("CONFIGURATOR_DB_JDBCURL", "jdbc:postgresql://localhost:1/none");
        try {
            BeanCreationException failure = assertThrows(BeanCreationException.class,
                    () -> start("Relational"));
            assertEquals("beanInitializationConfirmer", failure.getBeanName());
        } finally {
            // Clearing in finally keeps the bad address from reaching later tests in the same JVM.
            System.clearProperty("CONFIGURATOR_DB_JDBCURL");
        }
    }
}
