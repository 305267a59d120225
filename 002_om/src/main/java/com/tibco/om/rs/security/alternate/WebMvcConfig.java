/*
 * Registers a Spring MVC interceptor that, for each request, sets the TenantStore tenant from a
 * tenantID or tenant_id header, or else from the default given here.
 */
package com.tibco.om.rs.security.alternate;

import com.tibco.om.th.TenantStore;

import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public class WebMvcConfig extends WebMvcConfigurerAdapter
{
	private TenantStore tenantStore;
	private String tenantID;

	public WebMvcConfig(String tenantID, TenantStore tenantStore)
	{
		this.tenantID = tenantID;
		this.tenantStore = tenantStore;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Each call builds a new interceptor sharing this config's default tenant id and
		// TenantStore.
		registry.addInterceptor(new TenantInformationAugmentor(tenantID, tenantStore));
	}
}
