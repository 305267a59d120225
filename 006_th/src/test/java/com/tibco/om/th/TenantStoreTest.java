/*
 * Builds a Spring context over the package with a default tenant id of "dflt" and optional
 * command-line arguments, then checks TenantStore and the genericProperties bean. setTenantId is
 * expected to set the tenant both for the thread and in the logging MDC, falling back to the
 * default on null, and genericProperties to gather values from every property source.
 */
package com.tibco.om.th;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.SimpleCommandLinePropertySource;

class TenantStoreTest {

    private static AnnotationConfigApplicationContext context(String... args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("test", Map.of("default.tenant.id", "dflt")));
        // Added after the map with addFirst, so command-line arguments rank ahead of it; both
        // sources must be in place before refresh so beans see them.
        context.getEnvironment().getPropertySources().addFirst(new SimpleCommandLinePropertySource(args));
        context.scan("com.tibco.om.th");
        context.refresh();
        return context;
    }

    @Test
    void setTenantIdSetsThreadAndMdcTenantFallingBackToDefault() {
        try (AnnotationConfigApplicationContext context = context()) {
            TenantStore tenantStore = context.getBean(TenantStore.class);

            tenantStore.setTenantId("t1");
            assertEquals("t1", TenantStore.getThreadlocaltenantstore());
            assertEquals("t1", MDC.get("TENANT_ID"));

            // A null tenant falls back to default.tenant.id, which the map source sets to "dflt".
            tenantStore.setTenantId(null);
            assertEquals("dflt", TenantStore.getThreadlocaltenantstore());
            assertEquals("dflt", MDC.get("TENANT_ID"));
        }
    }

    @Test
    void genericPropertiesHoldCommandLineArgumentsAndOtherSources() {
        try (AnnotationConfigApplicationContext context = context("--server.name=alpha")) {
            Properties properties = context.getBean("genericProperties", Properties.class);

            // One Properties bean must hold values from both the command line and the map source.
            assertEquals("alpha", properties.getProperty("server.name"));
            assertEquals("dflt", properties.getProperty("default.tenant.id"));
        }
    }
}
