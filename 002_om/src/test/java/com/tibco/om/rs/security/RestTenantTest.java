/*
 * Checks two ways the current tenant reaches TenantStore's thread-local value. WebMvcConfig reads
 * request headers in a Spring MVC context, and CustomAccessTokenConverter reads a token claim. The
 * controller echoes the thread-local tenant back, so each response body shows what was set for
 * that request.
 */
package com.tibco.om.rs.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.tibco.om.rs.security.alternate.WebMvcConfig;
import com.tibco.om.rs.security.config.CustomAccessTokenConverter;
import com.tibco.om.th.TenantStore;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

class RestTenantTest {

    /**
     * The controller class also serves as the configuration. EnableWebMvc turns on MVC, and its
     * Bean method registers WebMvcConfig with "dflt" as the default tenant.
     */
    @EnableWebMvc
    @RestController
    public static class TenantController {
        @Bean
        public WebMvcConfig webMvcConfig() {
            return new WebMvcConfig("dflt", new TenantStore());
        }

        @GetMapping("/tenant")
        public String tenant() {
            // Read on the request thread, after WebMvcConfig has had the chance to set the value
            // for this request.
            return TenantStore.getThreadlocaltenantstore();
        }
    }

    private static String body(ResultActions result) throws Exception {
        return result.andReturn().getResponse().getContentAsString();
    }

    @Test
    void webMvcConfigSetsTenantFromHeaderElseDefault() throws Exception {
        try (AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext()) {
            // A web application context needs a servlet context before refresh; MockServletContext
            // supplies one without a container.
            context.setServletContext(new MockServletContext());
            context.register(TenantController.class);
            context.refresh();
            MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();

            // Both the tenantID and tenant_id headers are accepted; with neither header, the
            // default "dflt" is used.
            assertEquals("t1", body(mvc.perform(get("/tenant").header("tenantID", "t1"))));
            assertEquals("t2", body(mvc.perform(get("/tenant").header("tenant_id", "t2"))));
            assertEquals("dflt", body(mvc.perform(get("/tenant"))));
        }
    }

    @Test
    void tokenConverterSetsTenantFromClaimAndKeepsClaims() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(TenantStore.class);
            context.registerBean(CustomAccessTokenConverter.class);
            context.refresh();
            // TENANTID is the claim the converter is expected to copy into TenantStore. client_id
            // and scope feed the OAuth2 request.
            Map<String, Object> claims = Map.of("client_id", "client-1", "scope", List.of("read"), "TENANTID", "t3");

            OAuth2Authentication authentication = context.getBean(CustomAccessTokenConverter.class)
                    .extractAuthentication(claims);

            // The converter sets the tenant on the calling thread, so it is read here on the same
            // thread right after extractAuthentication.
            assertEquals("t3", TenantStore.getThreadlocaltenantstore());
            assertEquals("client-1", authentication.getOAuth2Request().getClientId());
            // The whole claim map is expected to be kept as the authentication details.
            assertEquals(claims, authentication.getDetails());
        }
    }
}
