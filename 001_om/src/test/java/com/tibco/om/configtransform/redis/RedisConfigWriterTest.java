/*
 * Runs RedisConfigWriter against a live Redis on localhost: writing the sample, browsing by
 * category, saving, searching, listing applications and fetching common and tenant values. The
 * writer reaches Redis through a ConfiguratorContentRepository built on a StringRedisTemplate.
 * clean removes the keys these tests touch before and after each test. The sample configuration
 * and the property helper are shared with the database writer tests, so both stores are held to
 * the same expectations.
 */
package com.tibco.om.configtransform.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformer;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformerTest;
import com.tibco.om.configtransform.DBConfigWriterTest;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.configtransform.dataobject.GetCategoryResponse;
import com.tibco.om.configtransform.dataobject.GetConfigValueResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs against the Redis on localhost:6379.
 */
class RedisConfigWriterTest {

    private static final String APP = "rediswriter-test";

    /**
     * afterPropertiesSet must be called by hand outside a Spring container, or the factory is not
     * initialised for the template. It is static and package-visible so UserRedisLoginTest can
     * reuse it.
     */
    static StringRedisTemplate redisTemplate() {
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory("localhost", 6379);
        connectionFactory.afterPropertiesSet();
        return new StringRedisTemplate(connectionFactory);
    }

    /**
     * JUnit creates a new test instance for each test method, so each test builds its own
     * connection factory, template and writer.
     */
    private final StringRedisTemplate redis = redisTemplate();
    private final RedisConfigWriter writer = new RedisConfigWriter(new ConfiguratorContentRepository(redis));

    @BeforeEach
    @AfterEach
    void clean() {
        // The application's values live under one key, "appProperties:<app>", which is deleted
        // whole. The common and availableApps hashes are shared, so only this test's fields are
        // removed from them.
        redis.delete("appProperties:" + APP);
        redis.opsForHash().delete("appProperties:common", "rediswriter.common");
        redis.opsForHash().delete("availableApps", APP);
    }

    private void writeSample() throws Exception {
        // Unlike DBConfigWriter, this writer receives the configuration, name and description
        // through setters before writeConfig.
        writer.setConfiguration(new BasicXMLConfigurationTransformer(
                BasicXMLConfigurationTransformerTest.sampleConfiguration()).transform());
        writer.setAppName(APP);
        writer.setAppDescription("Redis writer test");
        writer.writeConfig();
    }

    private static ConfiguratorProperties added(String key, String value, String application) {
        ConfiguratorProperties properties = new ConfiguratorProperties();
        properties.addProperty(DBConfigWriterTest.property(key, value, application));
        return properties;
    }

    /**
     * Collectors.toMap fails on a repeated key, so this also checks that the category holds no
     * duplicate key.
     */
    private Map<String, String> values(String category) {
        return writer.getConfigValue(APP, category).stream()
                .collect(Collectors.toMap(GetConfigValueResponse::getKey, GetConfigValueResponse::getValue));
    }

    @Test
    void writesAndBrowsesCategoriesAndValues() throws Exception {
        writeSample();

        List<GetCategoryResponse> categories = writer.getCategory(APP);
        assertEquals(List.of("database", "http"), categories.stream().map(GetCategoryResponse::getCategoryName)
                .sorted().collect(Collectors.toList()));

        // The category is asked for as "DATABASE" while stored as "database", so the lookup is
        // expected to ignore case.
        Map<String, String> database = values("DATABASE");
        assertEquals(8, database.size());
        assertEquals("h1,h2", database.get("db.hosts"));
        // Tenant rows read back keep their tenant-prefixed key and carry the tenant flag.
        assertTrue(writer.getConfigValue(APP, "database").stream()
                .filter(v -> v.getKey().equals("t1##db.schema")).allMatch(GetConfigValueResponse::isTenantProperty));
    }

    @Test
    void unknownApplicationGivesEmptyResultsAndAValueWithoutDescriptionIsFoundByKey() {
        // Before anything is written for the application, each browse and search call is expected
        // to return an empty list rather than fail.
        assertTrue(writer.getCategory(APP).isEmpty());
        assertTrue(writer.getConfigValue(APP, "database").isEmpty());
        assertTrue(writer.searchConfigValues("db", APP).isEmpty());

        ConfiguratorProperties undescribed = added("db.timeout", "30", APP);
        // Clearing the description checks that search copes with a null description and still
        // matches on the key.
        undescribed.getConfiguratorPropertySet().forEach(property -> property.setDescription(null));
        writer.saveConfigValue(undescribed, null, null, APP);
        assertEquals("30", writer.searchConfigValues("timeout", APP).get(0).getValue());
    }

    @Test
    void saveConfigValueAddsUpdatesAndDeletesInOneCall() throws Exception {
        writeSample();

        // "db.absent" is not stored. The later containsKey check shows an update for a missing key
        // does not create it.
        writer.saveConfigValue(added("db.timeout", "30", APP), Map.of("db.user", "operator", "db.absent", "x"),
                List.of("http.port"), APP);

        // The helper gives every added property the category "extra", so db.timeout is browsed
        // there.
        assertEquals("30", values("extra").get("db.timeout"));
        assertEquals("operator", values("database").get("db.user"));
        assertFalse(values("database").containsKey("db.absent"));
        // Deleting http.port, the only value in category http, leaves that category empty.
        assertTrue(values("http").isEmpty());
    }

    @Test
    void searchMatchesKeyOrDescription() throws Exception {
        writeSample();

        List<GetConfigValueResponse> found = writer.searchConfigValues("Pool", APP);
        assertEquals(1, found.size());
        assertEquals("db.poolSize", found.get(0).getKey());
        // The first match for "http." is expected to be http.port, with its sample value 8080.
        assertEquals("8080", writer.searchConfigValues("http.", APP).get(0).getValue());
    }

    @Test
    void listsApplicationsAndFetchesCommonAndTenantValues() throws Exception {
        writeSample();
        // Saving under application "common" writes into the appProperties:common hash, which clean
        // tidies by field.
        writer.saveConfigValue(added("rediswriter.common", "shared", "common"), null, null, "common");

        assertTrue(writer.getAvailableApps().stream().anyMatch(app -> app.getAppName().equals(APP)
                && app.getAppDescription().equals("Redis writer test")));
        assertEquals("Redis writer test", writer.getAppDescription(APP));
        assertTrue(writer.getConfiguratorProperties().getConfiguratorPropertySet().stream()
                .anyMatch(p -> p.getKey().equals("rediswriter.common") && p.getValue().equals("shared")));

        // As with the database writer, the upper-case tenant id is expected to find the t1 rows.
        // They come back under the base key, with the application that owns them.
        Map<String, ConfiguratorProperty> tenant = writer.fetchTenantProperties("T1");
        assertEquals("s1", tenant.get("db.schema").getValue());
        assertEquals(APP, tenant.get("db.schema").getApplication());
    }
}
