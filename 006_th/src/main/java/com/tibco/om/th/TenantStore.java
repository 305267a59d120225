package com.tibco.om.th;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The Class TenantStore.
 *
 */
@Component
public class TenantStore {

	/** The Constant THREADLOCALTENANTSTORE. */
	private static final ThreadLocal<String> THREADLOCALTENANTSTORE = new ThreadLocal<>();

	/** The default tenant. */
	@Value("${default.tenant.id}")
	private String defaultTenant;


	/**
	 * Sets the tenant id.
	 *
	 * @param tenantId the new tenant id
	 */
	public void setTenantId(String tenantId) {
		// A null id falls back to default.tenant.id, so MDC and the thread-local always hold the
		// same value.
		if (tenantId != null) {
			MDC.put("TENANT_ID", tenantId);
		} else {
			MDC.put("TENANT_ID", defaultTenant);
			tenantId = defaultTenant;
		}
		// The value stays bound to this thread until the next call.
		THREADLOCALTENANTSTORE.set(tenantId);
	}

	/**
	 * Gets the threadlocaltenantstore.
	 *
	 * @return the threadlocaltenantstore
	 */
	public static String getThreadlocaltenantstore() {
		// Returns null on a thread where setTenantId has not run.
		return THREADLOCALTENANTSTORE.get();
	}
}
