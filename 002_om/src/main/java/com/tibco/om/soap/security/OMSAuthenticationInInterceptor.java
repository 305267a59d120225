/*
 * Authenticates inbound SOAP messages carrying a WS-Security UsernameToken, on top of CXF's WSS4J
 * processing. handleMessage marks JMS transport in ThreadLocalDataStore, then, only when
 * enableUTBasedSecurity is set, lets WSS4J process the header and works out the operation name.
 * For each UsernameToken result it then either validates the username as an OAuth2 token into the
 * Spring SecurityContext or takes a tenant id from the username into the TenantStore.
 * setProperties forces the WSS4J configuration to UsernameToken with a plain-text password, and
 * OMSAuthenticationException failures become 401 Faults.
 */
package com.tibco.om.soap.security;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.om.th.TenantStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.OperationInfo;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.principal.WSUsernameTokenPrincipalImpl;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationManager;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.Assert;

public class OMSAuthenticationInInterceptor extends WSS4JInInterceptor implements InitializingBean {

    @Autowired
    private TenantStore tenantStore;
    /**
     * Key under which ThreadLocalDataStore records the transport; the only value set here is
     * "JMS".
     */
    public static final String TRANSPORT = "TRANSPORT";
    private static final AFFLogger logger = AFFLoggerFactory.getLogger(OMSAuthenticationInInterceptor.class);

    /**
     * Optional bean used only when enableSecureAPI is true; if it is absent, the
     * NullPointerException is caught in authenticateSecureApi and reported as an authentication
     * failure.
     */
    @Autowired(required = false)
    private OAuth2AuthenticationManager oAuth2AuthenticationManager;
    /**
     * With the default false, handleMessage does nothing beyond the JMS marker: no WSS4J
     * processing and no tenant or token handling.
     */
    private boolean enableUTBasedSecurity;
    private boolean enableSecureAPI;
    /**
     * Tenant used by authenticateUnsecureApi when the username has no '@'.
     */
    private String defaultTenantId;

    public OMSAuthenticationInInterceptor() {
        super();
    }

    public OMSAuthenticationInInterceptor(Map<String, Object> properties) {
        super(properties);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails bean initialisation if the WSS4J property map was never set.
        Assert.notNull(getProperties(), "Interceptor properties must be set, even if empty");
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {

        // Placed before the security switch, so JMS requests are marked even when UsernameToken
        // security is off.
        if(message.get("org.apache.cxf.jms.server.request.headers") != null) {
            ThreadLocalDataStore.setParameter(TRANSPORT, "JMS");
        }

        if (!enableUTBasedSecurity) {
            return;
        }
        try {
            // WSS4J processes the security header and stores its results under RECV_RESULTS, which
            // the loop below reads; a Fault thrown here passes through unchanged, since only
            // OMSAuthenticationException is caught.
            super.handleMessage(message);
            BindingOperationInfo bindingOperationInfo = message.getExchange().getBindingOperationInfo();
            String operationName;
            // When CXF has not bound an operation, the name comes from the SOAPAction header and
            // is also stored per thread in OrderServiceRequestAction.
            if (bindingOperationInfo == null) {
                operationName = extractSOAPAction(message);
                OrderServiceRequestAction.setRequestAction(operationName);

                if (operationName == null) {
                    throw new RuntimeException();
                }
            } else {
                OperationInfo operationInfo = bindingOperationInfo.getOperationInfo();
                operationName = operationInfo.getName().getLocalPart();
            }

            // Token fetching passes once WSS4J has processed the header, skipping both the OAuth2
            // and the tenant steps.
            if ("FetchAuthenticationToken".equals(operationName)) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<WSHandlerResult> result = (List<WSHandlerResult>) message.getContextualProperty(WSHandlerConstants.RECV_RESULTS);

            if (result != null && !result.isEmpty()) {
                for (WSHandlerResult res : result) {
                    if (res.getResults() != null && !res.getResults().isEmpty()) {
                        for (WSSecurityEngineResult securityResult : res.getResults()) {
                            // TAG_ACTION is a bitmask; only results with the UsernameToken bit set
                            // are authenticated, and results for other actions are skipped.
                            int action = (int) securityResult.get(WSSecurityEngineResult.TAG_ACTION);
                            if ((action & WSConstants.UT) > 0) {
                                if (enableSecureAPI) {
                                    // Every UsernameToken result is handled, so with several
                                    // tokens the last one decides the final tenant or
                                    // authentication.
                                    authenticateSecureApi(securityResult);
                                } else {
                                    authenticateUnsecureApi(securityResult); // default
                                }
                            }
                        }
                    } else {
                        // One handler result with no engine results fails the whole request, even
                        // if another held a valid token.
                        throw new OMSAuthenticationException("Authentication Failed : Invalid / Missing Security Header ");
                    }

                }
            } else {
                throw new OMSAuthenticationException("Authentication failed : No RECV_RESULTS");
            }
        } catch (OMSAuthenticationException ex) {
            // Becomes a CXF Fault with HTTP 401 and the exception's message as fault text.
            Fault fault = new Fault(ex);
            fault.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
            fault.setMessage(ex.getMessage());
            throw fault;
        }

    }

    @SuppressWarnings("deprecation")
    private void authenticateSecureApi(WSSecurityEngineResult securityResult) {
        // Here the UsernameToken's username carries the OAuth2 access token itself; the cast
        // expects WSS4J to have produced a username token principal.
        WSUsernameTokenPrincipalImpl principal = (WSUsernameTokenPrincipalImpl) securityResult.get(WSSecurityEngineResult.TAG_PRINCIPAL);

        if (logger.isDebugEnabled()) {
            logger.debug(null, "authenticateSecureApi", null, " Principal.getName() returned a token ", new Object[0]);
        }

        logger.info(null, "authenticateSecureApi", null, "Switching to token authentication ",
                new Object[0]);
        String token = principal.getName();
        // The token is the principal and the credentials are empty; OAuth2AuthenticationManager
        // does the validation.
        PreAuthenticatedAuthenticationToken preAuthenticatedAuthenticationToken = new PreAuthenticatedAuthenticationToken(token, "");

        Authentication authentication;
        try {
            // Any failure, including a rejected token, is logged and replaced by a generic
            // message, so the 401 text carries no detail.
            authentication = oAuth2AuthenticationManager.authenticate(preAuthenticatedAuthenticationToken);
        } catch (Exception e) {
            logger.error(null, "authenticateSecureApi", null, "Exception occured while authenticating token", e);
            throw new OMSAuthenticationException("Authentication failed");
        }

        if (!authentication.isAuthenticated()) {
            throw new OMSAuthenticationException("Authentication failed");
        }
        // Kept in the current thread's SecurityContext for the rest of the request.
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    private void authenticateUnsecureApi(WSSecurityEngineResult securityResult) {
        WSUsernameTokenPrincipalImpl principal = (WSUsernameTokenPrincipalImpl) securityResult.get(WSSecurityEngineResult.TAG_PRINCIPAL);
        String username = principal.getName();
        String tenantId;
        // The tenant is the second '@'-separated part: "clerk@acme" gives "acme", and "a@b@c"
        // gives "b" because split yields [a, b, c].
        if (username.contains("@")) {
            tenantId = username.split("@")[1];
        } else {
            tenantId = defaultTenantId;
        }

        tenantStore.setTenantId(tenantId);
    }

    private String extractSOAPAction(Message message) {
        String actualSoapAction = null;

        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
        if (headers != null) {
            List<String> soapActions = headers.get("SoapAction");
            if (soapActions != null && soapActions.size() > 0) {
                actualSoapAction = soapActions.get(0);
                // A value starting with a double quote loses its first and last characters, so a
                // quoted urn:orders/SubmitOrder becomes urn:orders/SubmitOrder.
                if (actualSoapAction.startsWith("\"")) {
                    actualSoapAction = actualSoapAction.substring(1, actualSoapAction.length() - 1);
                }
            }
        }
        // Test for SOAP over JMS
        if (actualSoapAction == null && headers != null) {
            List<String> soapActions = headers.get("SOAPJMS_soapAction");
            if (soapActions != null && soapActions.size() > 0) {
                actualSoapAction = soapActions.get(0);
                if (actualSoapAction.startsWith("\"")) {
                    actualSoapAction = actualSoapAction.substring(1, actualSoapAction.length() - 1);
                }
            }
        }
        if (actualSoapAction == null) {
            return null;
        }
        // Keeps the text after the last '/': urn:orders/SubmitOrder gives SubmitOrder; with no
        // '/', lastIndexOf is -1 and the whole value is returned.
        int index = actualSoapAction.lastIndexOf("/");
        return actualSoapAction.substring(index + 1);
    }

    public OAuth2AuthenticationManager getoAuth2AuthenticationManager() {
        return oAuth2AuthenticationManager;
    }

    public void setoAuth2AuthenticationManager(OAuth2AuthenticationManager oAuth2AuthenticationManager) {
        this.oAuth2AuthenticationManager = oAuth2AuthenticationManager;
    }

    public boolean isEnableUTBasedSecurity() {
        return enableUTBasedSecurity;
    }

    public void setEnableUTBasedSecurity(boolean enableUTBasedSecurity) {
        this.enableUTBasedSecurity = enableUTBasedSecurity;
    }

    public boolean isEnableSecureAPI() {
        return enableSecureAPI;
    }

    public void setEnableSecureAPI(boolean enableSecureAPI) {
        this.enableSecureAPI = enableSecureAPI;
    }

    public String getDefaultTenantId() {
        return defaultTenantId;
    }

    public void setDefaultTenantId(String defaultTenantId) {
        this.defaultTenantId = defaultTenantId;
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        logger.info(null, "setProperties", null, "Verifying the properties map for existence of security parameters.", new Object[0]);
        // If the current map already holds both values, the incoming map is ignored; containsValue
        // does not check which keys hold them.
        if (getProperties() != null && getProperties().containsValue(WSHandlerConstants.USERNAME_TOKEN)
                && getProperties().containsValue(WSConstants.PW_TEXT)) {
            logger.info(null, "setProperties", null, "Required parameters already present in interceptor.", new Object[0]);
            return;
        }
        if (properties != null) {
            Object action = properties.get(WSHandlerConstants.ACTION);
            Object passwordType = properties.get(WSHandlerConstants.PASSWORD_TYPE);
            logger.info(null, "setProperties", null, "Found action  {} and passwordType {}.", new Object[]{action, passwordType});

            // An incoming map is kept as given, with all its other entries, only when its action
            // is exactly UsernameToken and its password type PasswordText.
            if (WSHandlerConstants.USERNAME_TOKEN.equals(action) && WSConstants.PW_TEXT.equals(passwordType)) {
                super.setProperties(properties);
                logger.info(null, "setProperties", null, "Verified and set security parameters in interceptor.", new Object[0]);
            } else {
                // Any other map, or null, is replaced by one holding only those two settings, so
                // its other entries are dropped.
                setSecurityParam();
            }
        } else {
            setSecurityParam();
        }
    }

    private void setSecurityParam() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(WSHandlerConstants.ACTION, WSHandlerConstants.USERNAME_TOKEN);
        properties.put(WSHandlerConstants.PASSWORD_TYPE, WSConstants.PW_TEXT);
        super.setProperties(properties);
        logger.info(null, "setSecurityParam", null, "Explicitly set security parameters on interceptor", new Object[0]);
    }

}
