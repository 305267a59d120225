package com.tibco.om.configclient.prop;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores all the tenant specific properties retrieved from database
 */
public class TenantPropertyHolder {

    private Logger logger = LoggerFactory.getLogger(TenantPropertyHolder.class);
    /**
     * Static: every instance writes into the same map, so entries persist across conversions and
     * holders.
     */
    private static Map<String, Properties> TENANTPROPERTIESSTORE = new HashMap<String, Properties>();

    private static final String TENANTDELIMITER = "##";

    /**
     * Tenant id is found appended with the property, in database in the format tenantId##key as property name
     * This method splits the property name and stores it in static store
     * @param completeProperty
     * @param value
     */
    public void populateTenantPropertyStore(String completeProperty , String value) {

        // Names without the delimiter are logged and skipped.
        if(!completeProperty.contains(TENANTDELIMITER)) {

            if (logger.isErrorEnabled()) {
                logger.error("Trying to extract tenant for property [{}]", completeProperty);
            }
            return;
        }
        String actualProperty = null;
        String tenantId = null;
        // Only the first delimiter splits, e.g. "t1##db.url" gives tenant "t1" and key "db.url",
        // while "t1##a##b" keeps key "a##b".
        int index = completeProperty.indexOf(TENANTDELIMITER);
        if(index > 0) {
            actualProperty = completeProperty.substring(index + TENANTDELIMITER.length());
            tenantId =  completeProperty.substring(0,index);
        }

        Properties prop;

        if(TENANTPROPERTIESSTORE.containsKey(tenantId)) {
            prop = TENANTPROPERTIESSTORE.get(tenantId);
        } else {
            prop = new Properties();
            TENANTPROPERTIESSTORE.put(tenantId,prop);
        }
        // A repeated tenant and key replaces the earlier value.
        prop.put(actualProperty,value);

        if (logger.isInfoEnabled()) {
            logger.info("Tenant id [{}] Property Key [{}]", tenantId,
                    actualProperty);
        }

    }

    public static Map<String, Properties> getTenantpropertiesstore() {
        return TENANTPROPERTIESSTORE;
    }


}
