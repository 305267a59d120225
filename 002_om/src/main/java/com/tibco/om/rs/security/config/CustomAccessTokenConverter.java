/*
 * Extends Spring's default OAuth2 token converter so that turning token claims into an
 * authentication also records the tenant claim in the shared TenantStore and attaches the whole
 * claim map as details.
 */
package com.tibco.om.rs.security.config;

import com.tibco.om.th.Consts;
import com.tibco.om.th.TenantStore;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.stereotype.Component;

@Component
public class CustomAccessTokenConverter extends DefaultAccessTokenConverter
{
	@Autowired
	private TenantStore tenantStore;

	/**
	 * Get the Tenant information from the token claims and set it on the TenantStore.
	 */
	@Override
	public OAuth2Authentication extractAuthentication(Map<String, ?> claims) {
		OAuth2Authentication authentication = super.extractAuthentication(claims);
		// The cast expects a String claim; when the claim is absent, null is passed to
		// setTenantId.
		tenantStore.setTenantId((String) claims.get(Consts.TENANTConstantKey.constValue()));
		// With the claims as details, later code can read any claim from the Authentication.
		authentication.setDetails(claims);
		return authentication;
	}
}
