/*
 * Turns a BasicXML configuration string into ConfiguratorProperties. The string is unmarshalled
 * with JAXB, each server's categories are appended to the cluster's categories, and each conf
 * value of each category becomes a property whose value text depends on its content type. Password
 * strings not already starting with "ENC(" are encrypted. A property whose name starts with
 * "tnt##" holds a JSON array of per-tenant values and is expanded into one property per tenant.
 * transformTenant runs the same walk but only records ConfigurationPath entries for tenant string
 * properties, in a list the instance keeps and reuses between calls.
 */
package com.tibco.om.configtransform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tibco.af.config.confbeans.Category;
import com.tibco.af.config.confbeans.Cluster;
import com.tibco.af.config.confbeans.ConfBool;
import com.tibco.af.config.confbeans.ConfEnum;
import com.tibco.af.config.confbeans.ConfList;
import com.tibco.af.config.confbeans.ConfListString;
import com.tibco.af.config.confbeans.ConfNum;
import com.tibco.af.config.confbeans.ConfString;
import com.tibco.af.config.confbeans.ConfValue;
import com.tibco.af.config.confbeans.Configuration;
import com.tibco.af.config.confbeans.EnumValue;
import com.tibco.af.config.confbeans.Server;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Default implementation of ConfigurationTransformer. This transforms the
 * BasicXML into ConfiguratorProperties.
 *
 */
public class BasicXMLConfigurationTransformer implements ConfigurationTransformer {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory
            .getLogger(BasicXMLConfigurationTransformer.class);

    /**
     * JAXB Context path needed to initialize the context.
     */
    private static final String JAXB_CONTEXT_PATH = "com.tibco.af.config.confbeans";

    /**
     * A JAXBContext instance.
     */
    private static final JAXBContext context;

    /**
     * Prefix that marks a property name as tenant specific. During expansion it is replaced by the
     * tenant id plus TENANT_SEPARATOR, so "tnt##db.url" for tenant "t1" becomes "t1##db.url".
     */
    public static final String TENANT_IDENTIFIER = "tnt##";
    public static final String TENANT_SEPARATOR = "##";

    /**
     * The BasicXML in string format.
     */
    private final String configuration;

    /**
     * BasicXML unmarshaller.
     */
    private final Unmarshaller unmarshaller;

    /**
     * Filled by transformTenant, which clears it first.
     */
    private final List<ConfigurationPath> configurationPaths = new ArrayList<>();

    static {
        // Built once when the class loads and shared by all instances; a failure here makes class
        // initialisation fail, so no transformer can be created.
        try {
            context = JAXBContext.newInstance(JAXB_CONTEXT_PATH);
        } catch (JAXBException e) {
            throw new RuntimeException("Error creating JAXBContext");
        }
    }

    /**
     * Creates an instance of the Transformer by initialing the unmarshaller from
     * the JAXBContext.
     *
     * @param configuration - A well formed and Valid BasicXML.
     */
    public BasicXMLConfigurationTransformer(String configuration) {
        // Each instance gets its own unmarshaller, which every transform call uses on the same
        // stored string.
        try {
            unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException("Error creating unmarshaller");
        }
        this.configuration = configuration;
    }

    @Override
    public List<ConfigurationPath> transformTenant() {
        // Cleared first so repeated calls do not accumulate paths. The returned list is this
        // instance's field, so a later call changes a list already handed out.
        configurationPaths.clear();
        // The properties built here are discarded: in this mode only paths are collected and no
        // property is added to them.
        fetchConfiguration("onlyTenant");
        return configurationPaths;
    }

    @Override
    public ConfiguratorProperties transform() {
        // A null filter keeps every conf value; the result is null if anything fails after
        // parsing.
        return fetchConfiguration(null);
    }

    /**
     * The XML is parsed anew on each call. A parse failure is rethrown as a RuntimeException,
     * while any exception during the walk (no cluster, malformed tenant JSON, a missing
     * visibility) is logged and yields null rather than partial properties.
     */
    private ConfiguratorProperties fetchConfiguration(final String filter) {
        ConfiguratorProperties allProperties = new ConfiguratorProperties();
        Configuration parsedConfig;
        try {
            InputStream stream = new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8));
            parsedConfig = (Configuration) unmarshaller.unmarshal(stream);
        } catch (JAXBException e) {
            logger.error("JAXBException while reading from xml file", e);
            throw new RuntimeException(e.getMessage());
        }
        try {
            List<Server> serverList = parsedConfig.getServer();
            Cluster cluster = parsedConfig.getCluster();
            // Server categories are appended to the cluster's list, so cluster categories are
            // processed first, then each server's in document order.
            List<Category> categoryList = cluster.getCategory();
            if (serverList != null && !serverList.isEmpty()) {
                for (Server server : serverList) {
                    // Null servers and servers without categories are skipped.
                    if (server != null && server.getCategory() != null && !server.getCategory().isEmpty()) {
                        categoryList.addAll(server.getCategory());
                    }
                }
            }

            for (Category c : categoryList) {
                iterateCategory(c, allProperties, filter);
            }
            return allProperties;
        } catch (Exception e) {
            logger.error("An error occurred while transforming configuration Error:", e);
            return null;
        }
    }

    /**
     * Iterates the category finds the confvalues and add whole data to the property
     *
     * @param category
     * @param props
     * @param configFilter
     * @throws Exception
     */
    private void iterateCategory(Category category, ConfiguratorProperties props, final String configFilter)
            throws Exception {

        iterateConfigValues(category.getConfValue(), props, configFilter, category);
    }

    /**
     * Iterates the Confvalue list and adds the property for configurator
     * properties
     *
     * @param confValues
     * @param props
     * @param configFilter
     * @throws Exception
     */
    private void iterateConfigValues(List<ConfValue> confValues, ConfiguratorProperties props,
                                     final String configFilter, Category categoryName) throws Exception {
        // The assert runs only with assertions enabled; otherwise a null list fails in the loop
        // and fetchConfiguration catches the exception.
        assert confValues != null;

        for (ConfValue eachConfValue : confValues) {
            addProperty(eachConfValue, props, configFilter, categoryName);
        }
    }

    /**
     * Adds the property for configurator properties
     *
     * @param confValue
     * @param props
     * @param configFilter
     * @throws Exception
     */

    private void addProperty(ConfValue confValue, ConfiguratorProperties props, final String configFilter,
                             Category category) throws Exception {
        // The cipher is fetched for every conf value, whether or not it is a password.
        EncrypterDecryptorUtil cipher = EncrypterDecryptorUtil.getCipher();
        // In "onlyTenant" mode non-tenant values are dropped right away and tenant values only
        // register a path.
        final boolean filterTenant = "onlyTenant".equals(configFilter);
        String propertyKey = confValue.getPropname();
        boolean isTenantProp = false;
        Properties tenantProps = new Properties();
        if (propertyKey.startsWith(TENANT_IDENTIFIER)) {
            logger.info("Found tenant specific property {} ", propertyKey);
            isTenantProp = true;
        }

        if (!isTenantProp && filterTenant) {
            return;
        }
        String propertyValue = null;
        if ("hotDeployable".equals(configFilter) && !confValue.isIsHotDeployable()) {
            return;
        }
        Object content = confValue.getContent();
        if (content instanceof ConfBool) {
            ConfBool confBool = (ConfBool) content;
            if (confBool.isValue()) {
                propertyValue = "true";
            } else {
                propertyValue = "false";
            }

        } else if (content instanceof ConfString) {
            ConfString confString = (ConfString) content;
            propertyValue = confString.getValue();
            // A null isPassword counts as false.
            boolean isPassword = confString.isIsPassword() == null ? false : confString.isIsPassword();
            if (isTenantProp) {
                if (!filterTenant) {
                    Gson gson = new Gson();
                    // The value must be a JSON array of objects with string members TENANT and
                    // VALUE. For example,
                    // [{"TENANT":"t1","VALUE":"a"},{"TENANT":"t2","VALUE":"b"}] on key "tnt##x"
                    // yields t1##x=a and t2##x=b. A missing member makes get return null, and the
                    // resulting exception ends the whole transform.
                    JsonArray tenantJSONProps = gson.fromJson(propertyValue, JsonArray.class);
                    for (int i = 0; i < tenantJSONProps.size(); i++) {
                        JsonObject eachTenantProp = tenantJSONProps.get(i).getAsJsonObject();
                        String tenant = eachTenantProp.get("TENANT").getAsString();
                        String tenantConfValue = eachTenantProp.get("VALUE").getAsString();
                        if (isPassword && !tenantConfValue.startsWith("ENC(")) {
                            tenantConfValue = cipher.encrypt(tenantConfValue);
                        }
                        // String.replace swaps every occurrence of "tnt##" in the key, not only
                        // the prefix.
                        String propertyKeyTenant = propertyKey.replace(TENANT_IDENTIFIER,
                                tenant + TENANT_SEPARATOR);
                        tenantProps.put(propertyKeyTenant, tenantConfValue);
                    }
                } else {
                    // Only the category name and the full prefixed key are recorded; tenantProps
                    // stays empty, so nothing reaches props.
                    configurationPaths.add(new ConfigurationPath(category.getName(), propertyKey));
                }
            }

            try {
                // Values already starting with "ENC(" are left as they are so they are not
                // encrypted twice. Tenant entries were encrypted one by one above.
                if (isPassword && !propertyValue.startsWith("ENC(")) {
                    propertyValue = cipher.encrypt(propertyValue);
                }
            } catch (Exception ex) {
                // In case of error store data as it is, can be a text only
                logger.error("Error in decrypting the value for prop value", ex);
            }
        } else if (content instanceof ConfEnum) {
            ConfEnum enumeration = (ConfEnum) content;
            List<EnumValue> enumValues = enumeration.getEnumValue();
            boolean first = true;
            // The first selected value wins and later selected ones are only logged; if none is
            // selected the value stays null. For example, A unselected, B selected and C selected
            // give "B".
            for (EnumValue eachEnumValue : enumValues) {
                Boolean selected = eachEnumValue.isSelected();
                if (selected != null && selected == true) {
                    if (first) {
                        propertyValue = eachEnumValue.getValue();
                        first = false;
                    } else {
                        logger.debug("Found enumeration value for key {} with more than one values selected ",
                                propertyKey);
                    }
                }
            }

        } else if (content instanceof ConfNum) {
            ConfNum confNum = (ConfNum) content;
            // Written as plain decimal text, so 42 gives "42".
            propertyValue = Integer.toString(confNum.getValue());

        } else if (content instanceof ConfList) {
            ConfList confList = (ConfList) content;
            List<ConfListString> stringList = confList.getConfListString();
            StringBuilder buffer = new StringBuilder();
            // Values are joined with commas and no trailing comma, so "a","b","c" gives "a,b,c";
            // an empty list gives an empty string, not null.
            for (int index = 0; index < stringList.size(); index++) {
                buffer.append(stringList.get(index).getValue());
                if (index != stringList.size() - 1) {
                    buffer.append(",");
                }
            }
            propertyValue = buffer.toString();
        } else {
            // Unknown or null content leaves propertyValue null.
            logger.error("Found unknown property type {} for prop value", propertyKey);
        }
        // Null values are still added below, not skipped.
        if (propertyValue == null) {
            logger.debug("Property key {} has null value ", propertyKey);
        }

        // A tenant property is replaced by its per-tenant entries and the prefixed key itself is
        // never added. A non-string tenant value or an empty array adds nothing. Properties has no
        // fixed iteration order, so per-tenant entries reach props in arbitrary order.
        if (isTenantProp) {
            tenantProps.forEach((key, value) -> props.addProperty(createProperty(key, value, confValue, category, true)));
        } else {
            props.addProperty(createProperty(propertyKey, propertyValue, confValue, category, false));
        }

    }

    /**
     * Key and value arrive as Object because tenant entries come from a java.util.Properties map,
     * but both are Strings in every call here. Both visibilities must be set, since value() is
     * called on them and a null one throws, which makes the transform return null.
     */
    private ConfiguratorProperty createProperty(Object key, Object value, ConfValue confValue,
                                                Category category, boolean isTenantProperty) {
        ConfiguratorProperty property = new ConfiguratorProperty();
        property.setKey((String)key);
        property.setValue((String)value);
        property.setDescription(confValue.getDescription());
        property.setCategoryName(category.getName());
        property.setCategoryDescription(category.getDescription());
        property.setCategoryVisibility(category.getVisibility().value());
        property.setPropertyVisibility(confValue.getVisibility().value());
        property.setTenantProperty(isTenantProperty);
        return property;
    }
}
