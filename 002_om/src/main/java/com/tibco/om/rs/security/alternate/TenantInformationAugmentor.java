package com.tibco.om.rs.security.alternate;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.om.th.TenantStore;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class TenantInformationAugmentor extends HandlerInterceptorAdapter
{
	private TenantStore tenantStore;
	private static AFFLogger affLogger = AFFLoggerFactory.getLogger(TenantInformationAugmentor.class);
	private String tenantID;

	public TenantInformationAugmentor(String tenantID, TenantStore tenantStore)
	{
		this.tenantID = tenantID;
		this.tenantStore = tenantStore;
	}


	/**
	 * If the tenant information is already part of the header, that can be read. The headers should have precedence over the system configuration.
	 * If the tenant is not defined in the headers, revert to default tenant.
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
							 Object handler) throws Exception {

		final String methodSignature = "preHandle";
		if(affLogger.isDebugEnabled()) {affLogger.debug(null, methodSignature, null, "@@@@@@@@@@@@@@@@@ Added tenant information to the request", new Object[0]);}

		String requestTenantID = null;
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			if (headerName.equalsIgnoreCase("tenantID")) {
				requestTenantID = request.getHeader(headerName);
			}
			if (headerName.equalsIgnoreCase("tenant_id")) {
				requestTenantID = request.getHeader(headerName);
			}
		}

		if(null == requestTenantID)
		requestTenantID = tenantID;

		tenantStore.setTenantId(requestTenantID);

		return true;
	}


}
