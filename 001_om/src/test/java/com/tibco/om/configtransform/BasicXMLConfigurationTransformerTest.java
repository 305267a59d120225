/*
 * Checks that BasicXMLConfigurationTransformer turns configuration XML into a flat set of
 * properties and a list of tenant paths. Each test parses either the configuration.xml test
 * resource or an inline document, then indexes or inspects the result by key. The expected counts
 * and values are tied to that resource, so editing it means updating the numbers here and in the
 * writer tests that reuse it.
 */
package com.tibco.om.configtransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class BasicXMLConfigurationTransformerTest {

    /**
     * Reads the classpath resource whole as UTF-8. It is public and static because the database
     * and Redis writer tests load the same sample. A missing resource gives a null stream, so
     * readAllBytes fails with a NullPointerException.
     */
    public static String sampleConfiguration() throws IOException {
        try (InputStream in = BasicXMLConfigurationTransformerTest.class.getResourceAsStream("/configuration.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void transformGivesOnePropertyPerValueAndOnePerTenant() throws Exception {
        // Collectors.toMap throws IllegalStateException on a repeated key, so building the map
        // also asserts that every produced key is unique.
        Map<String, ConfiguratorProperty> properties = new BasicXMLConfigurationTransformer(sampleConfiguration())
                .transform().getConfiguratorPropertySet().stream()
                .collect(Collectors.toMap(ConfiguratorProperty::getKey, Function.identity()));

        // Passing the key set as the message shows which keys were actually produced when the
        // count of nine fails.
        assertEquals(9, properties.size(), properties.keySet().toString());
        assertEquals("admin", properties.get("db.user").getValue());
        assertEquals("true", properties.get("db.ssl").getValue());
        assertEquals("pool", properties.get("db.mode").getValue());
        assertEquals("10", properties.get("db.poolSize").getValue());
        assertEquals("h1,h2", properties.get("db.hosts").getValue());
        assertEquals("8080", properties.get("http.port").getValue());
        assertEquals("http", properties.get("http.port").getCategoryName());

        String password = properties.get("db.password").getValue();
        // Password values are expected to come out wrapped as ENC(...) and to round-trip through
        // EncrypterDecryptorUtil's cipher back to the plain text.
        assertTrue(password.startsWith("ENC("), password);
        assertEquals("secret", EncrypterDecryptorUtil.getCipher().decrypt(password));
        assertEquals("hidden", properties.get("db.password").getPropertyVisibility());

        // A tenant value yields one property per tenant, keyed by the tenant id, "##" and the base
        // key, as t1##db.schema and t2##db.schema.
        assertEquals("s1", properties.get("t1##db.schema").getValue());
        assertEquals("s2", properties.get("t2##db.schema").getValue());
        assertTrue(properties.get("t1##db.schema").isTenantProperty());
        assertFalse(properties.get("db.user").isTenantProperty());
        assertEquals("Database settings", properties.get("db.user").getCategoryDescription());
    }

    @Test
    void tenantPasswordIsEncryptedForEachTenant() throws Exception {
        // The "tnt##" prefix of propname is expected to be replaced by the tenant id from the JSON
        // list. Because isPassword is true, that tenant's value must also be encrypted.
        ConfiguratorProperty property = new BasicXMLConfigurationTransformer("<configuration><cluster>"
                + "<category name=\"db\" visibility=\"visible\"><confValue propname=\"tnt##db.password\" visibility=\"hidden\">"
                + "<confString isPassword=\"true\">[{\"TENANT\":\"t1\",\"VALUE\":\"p1\"}]</confString></confValue>"
                + "</category></cluster></configuration>").transform().getConfiguratorPropertySet().iterator().next();

        assertEquals("t1##db.password", property.getKey());
        assertTrue(property.getValue().startsWith("ENC("), property.getValue());
        assertEquals("p1", EncrypterDecryptorUtil.getCipher().decrypt(property.getValue()));
    }

    @Test
    void transformTenantListsCategoryAndNameOfEachTenantValue() throws Exception {
        // transformTenant lists the tenant-valued entries by category and propname. It keeps the
        // "tnt##" prefix instead of expanding one entry per tenant.
        List<ConfigurationPath> paths = new BasicXMLConfigurationTransformer(sampleConfiguration()).transformTenant();

        assertEquals(1, paths.size());
        assertEquals("database", paths.get(0).getCategoryName());
        assertEquals("tnt##db.schema", paths.get(0).getPropName());
    }

    @Test
    void malformedXmlFails() {
        // The unclosed document must surface as an unchecked exception, not as a checked exception
        // or an empty result.
        assertThrows(RuntimeException.class,
                () -> new BasicXMLConfigurationTransformer("<configuration><cluster>").transform());
    }
}
