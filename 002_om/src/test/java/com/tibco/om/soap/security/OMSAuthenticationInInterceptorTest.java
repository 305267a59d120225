/*
 * Starts a real CXF JAX-WS endpoint on a free loopback port, with OMSAuthenticationInInterceptor
 * in its in-chain, then posts raw SOAP envelopes over HTTP. The service answers "tenant/name", so
 * each response shows what the interceptor put into TenantStore and the security context. The
 * interceptor is a Spring bean beside TenantStore and an OAuth2AuthenticationManager whose
 * in-memory token store holds a single token, "good-token". Each test must call start first with
 * the two modes to enable; stop destroys the server and closes the context afterwards.
 */
package com.tibco.om.soap.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.om.th.TenantStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.MessageImpl;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationManager;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * The interceptor in a CXF JAX-WS endpoint on loopback, as a Spring bean beside TenantStore.
 */
class OMSAuthenticationInInterceptorTest {

    @WebService
    public static class TenantService {
        @WebMethod(action = "urn:whoAmI")
        public String whoAmI() {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // "-" marks a request with no authentication in the security context. For the
            // client-only OAuth2 authentication stored below, getName gives the client id.
            return TenantStore.getThreadlocaltenantstore() + "/" + (authentication == null ? "-" : authentication.getName());
        }
    }

    private AnnotationConfigApplicationContext context;
    private Server server;
    private String address;

    @AfterEach
    void stop() {
        // Needs start to have run in the test, since both fields are set there.
        server.destroy();
        context.close();
    }

    private void start(boolean enableUTBasedSecurity, boolean enableSecureAPI) throws Exception {
        Map<String, Object> properties = new HashMap<>();
        // Accepts a UsernameToken with a plain-text password. The callback supplies "pw" for every
        // user, matching what call sends, so WSS4J accepts any username.
        properties.put(WSHandlerConstants.ACTION, WSHandlerConstants.USERNAME_TOKEN);
        properties.put(WSHandlerConstants.PASSWORD_TYPE, WSConstants.PW_TEXT);
        properties.put(WSHandlerConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> {
            for (javax.security.auth.callback.Callback callback : callbacks) {
                ((WSPasswordCallback) callback).setPassword("pw");
            }
        });
        InMemoryTokenStore tokenStore = new InMemoryTokenStore();
        // The stored token maps to an approved request for client-1 with scope read and no user
        // authentication, so resolving it yields the client's authentication.
        tokenStore.storeAccessToken(new DefaultOAuth2AccessToken("good-token"), new OAuth2Authentication(
                new OAuth2Request(Map.of(), "client-1", List.of(), true, Set.of("read"), Set.of(), null, Set.of(), Map.of()),
                null));
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        tokenServices.setTokenStore(tokenStore);

        context = new AnnotationConfigApplicationContext();
        // addFirst puts this default tenant id ahead of the other property sources, so it wins if
        // another source defines the same key.
        context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("test", Map.of("default.tenant.id", "dflt")));
        context.registerBean(TenantStore.class);
        context.registerBean(OAuth2AuthenticationManager.class, () -> {
            OAuth2AuthenticationManager manager = new OAuth2AuthenticationManager();
            manager.setTokenServices(tokenServices);
            return manager;
        });
        context.registerBean(OMSAuthenticationInInterceptor.class, () -> {
            OMSAuthenticationInInterceptor interceptor = new OMSAuthenticationInInterceptor(properties);
            interceptor.setEnableUTBasedSecurity(enableUTBasedSecurity);
            interceptor.setEnableSecureAPI(enableSecureAPI);
            interceptor.setDefaultTenantId("dflt");
            // WSS4J then hands a message without a security header on to the interceptor.
            interceptor.setIgnoreActions(true);
            return interceptor;
        });
        context.refresh();

        // Port 0 lets the system pick a free port. The socket is closed right away so CXF can bind
        // that port, leaving a small window in which another process could take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/tenant";
        }
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setServiceBean(new TenantService());
        factory.setAddress(address);
        // Takes the interceptor from the context, so it is the same instance the container built
        // and that handleMessage is called on later.
        factory.getInInterceptors().add(context.getBean(OMSAuthenticationInInterceptor.class));
        server = factory.create();
    }

    /**
     * Posts a whoAmI request, with a UsernameToken when username is given; answers the HTTP
     * status and body.
     */
    private String call(String username) throws Exception {
        // The username is inserted into the XML as given, without escaping. With null, the
        // envelope has no Security header at all.
        String header = username == null ? "" : "<soap:Header><wsse:Security soap:mustUnderstand=\"1\" "
                + "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<wsse:UsernameToken><wsse:Username>" + username + "</wsse:Username><wsse:Password Type=\""
                + WSConstants.PASSWORD_TEXT + "\">pw</wsse:Password></wsse:UsernameToken></wsse:Security></soap:Header>";
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header
                + "<soap:Body><ns:whoAmI xmlns:ns=\"http://security.soap.om.tibco.com/\"/></soap:Body></soap:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // The quoted SOAPAction matches the action declared on whoAmI.
        connection.setRequestProperty("SOAPAction", "\"urn:whoAmI\"");
        connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // For error statuses HttpURLConnection throws from getInputStream, so bodies of 4xx and
        // 5xx responses are read from getErrorStream.
        try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void plainModeSetsTenantFromUserName() throws Exception {
        start(true, false);

        // In plain mode the part after "@" is expected to become the tenant. Without "@" the
        // default applies, and a request with no token gets 401. No authentication is placed in
        // the security context, hence "-".
        String withTenant = call("user@t1");
        assertTrue(withTenant.startsWith("200") && withTenant.contains("<return>t1/-</return>"), withTenant);
        String withoutTenant = call("user");
        assertTrue(withoutTenant.contains("<return>dflt/-</return>"), withoutTenant);
        assertTrue(call(null).startsWith("401"));
    }

    @Test
    void secureApiModeChecksTheTokenWithTheOAuth2Manager() throws Exception {
        start(true, true);

        // In secure-API mode the username field carries an OAuth2 access token, which the manager
        // resolves to the client-1 authentication; an unknown token gets 401.
        String good = call("good-token");
        assertTrue(good.startsWith("200") && good.contains("/client-1</return>"), good);
        assertTrue(call("bad-token").startsWith("401"));
    }

    @Test
    void withTheCheckOffEveryCallPassesAndJmsIsMarked() throws Exception {
        start(false, false);

        // With username-token checking off, even a message without a Security header passes.
        assertTrue(call(null).startsWith("200"));

        SoapMessage jmsMessage = new SoapMessage(new MessageImpl());
        // Only the CXF JMS request-headers key is set, and that alone is expected to mark the
        // message as JMS. handleMessage runs on this thread, so ThreadLocalDataStore is read here
        // directly.
        jmsMessage.put("org.apache.cxf.jms.server.request.headers", new Object());
        context.getBean(OMSAuthenticationInInterceptor.class).handleMessage(jmsMessage);
        assertEquals("JMS", ThreadLocalDataStore.getParameter(OMSAuthenticationInInterceptor.TRANSPORT));
    }
}
