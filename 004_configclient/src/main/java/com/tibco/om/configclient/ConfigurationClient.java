/*
 * Loads an application's runtime configuration through a single init call. The steps are: build an
 * AppPropertyManager from the appName system property, create the shared cipher and
 * RuntimePropertyFormator, load the init property file into an ApplicationPropertiesStore, and
 * resolve the configurator URL and security key with system and environment overrides. When
 * RESTFulCallDecider asks for it, the class builds an API key, fetches the property collection and
 * a file archive through RestServiceManager, converts the collection into runtime Properties, and
 * unpacks the archive with FileModulator. Otherwise the init properties become the runtime
 * properties. Each failure is logged and passed to ServiceTerminator.shutDownApplication.
 */
package com.tibco.om.configclient;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.om.configclient.prop.AppPropertyManager;
import com.tibco.om.configclient.prop.ApplicationPropertiesStore;
import com.tibco.om.configclient.prop.TenantPropertyHolder;
import com.tibco.om.configclient.propfiles.FileModulator;
import com.tibco.om.configclient.rest.RESTFulCallDecider;
import com.tibco.om.configclient.rest.RestServiceManager;
import com.tibco.om.configclient.util.RuntimePropertyFormator;
import com.tibco.om.configclient.util.ServiceTerminator;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

/**
 * This class is responsible for devising everything required to download runtime properties
 * of an application.
 *
 * The serves below functionality:
 * - Load application specific property file
 * - Load REST end point used to fetch service specific properties
 * - Extract properties of the service
 * - Decrypt required property values
 * - Decrypt dynamic encrypted properties
 * - Fetch specified application configuration files
 * - Write downloaded files in the file system
 */
public class ConfigurationClient {

    private static final AFFLogger logger = AFFLoggerFactory.getLogger(ConfigurationClient.class);
    /**
     * Chooses the conversion in setRuntimeProperties: tenant-aware conversion when true, plain
     * conversion with a new TenantPropertyHolder when false.
     */
    private final boolean withTenant;
    private AppPropertyManager appPropertyManager;
    private RuntimePropertyFormator runtimePropertyFormator;
    /**
     * Stays null until init runs, so getRuntimeProperties returns null if called before init.
     */
    private Properties runtimeProperties;
    /**
     * Set by initCipher and used in two places: by the RuntimePropertyFormator built from it and
     * by decodeSecurityKey.
     */
    private EncrypterDecryptorUtil cipher = null;

    public ConfigurationClient(boolean withTenant) {
        this.withTenant = withTenant;
    }

    /**
     * Same as passing false to the other constructor.
     */
    public ConfigurationClient() {
        this.withTenant = false;
    }

    /**
     * Prepare the environment to load properties
     * Runtime properties are fetched from the configurator service only when the application requires a REST call,
     * otherwise the init properties are used.
     */
    public void init() {

        // The app name must be known first, because loadAppInitProperty, isRestCallNeeded and the
        // API key all read it from appPropertyManager.
        initAppPropertyManager();
        // Creates the cipher before decodeSecurityKey runs below; decodeSecurityKey calls decrypt
        // on it.
        initRuntimePropertyFormatter();
        ApplicationPropertiesStore applicationPropertiesStore = new ApplicationPropertiesStore();
        applicationPropertiesStore.setInitProperties(appPropertyManager.loadAppInitProperty());
        String url = getConfiguratorServiceUrl(applicationPropertiesStore);
        // The key is resolved in override order: system property first, then the environment
        // variable security.key, then security_key, then the property file.
        String securityKey = applicationPropertiesStore.getPropertyValueWithOverride("security.key");
        // The stored value is decrypted with the shared cipher. Any decrypt failure is rethrown
        // unchecked, so init aborts here before any REST decision is made.
        securityKey = decodeSecurityKey(securityKey);
        // Decided only by the app name; unknown names default to a REST call.
        if (isRestCallNeeded()) {
            String apiKey = generateApiKey(securityKey);
            // The URL is checked only after the API key is built, so a missing URL still leads to
            // key hashing before the shutdown branch.
            if(url != null) {
                RestServiceManager restServiceManager = new RestServiceManager(url, apiKey);

                // Fetch runtime properties
                fetchRuntimeProperties(applicationPropertiesStore, restServiceManager);

                // Fetch files from database, if needed to be downloaded!!
                fetchConfigFiles(applicationPropertiesStore, restServiceManager);

                // Convert to runtime properties before using
                setRuntimeProperties(applicationPropertiesStore);

                // Must follow fetchConfigFiles, because it unpacks the raw bytes that
                // fetchConfigFiles stored in the same store.
                downloadConfigFiles(applicationPropertiesStore);
            } else {
                logger.error(null, "init", null, "Could not retrieve [configuratorServiceUrl] or [configurator.db.serviceUrl] property. Cannot load further, Shutting down service!!", new Object[] {});
                ServiceTerminator.shutDownApplication();
            }
        } else {
            //set init property if no rest call is needed
            runtimeProperties = applicationPropertiesStore.getInitProperties();
        }
    }

    /**
     * Returns the URL from configuratorServiceUrl when any override source has it; otherwise it
     * uses configurator.db.serviceUrl. Returns null when neither key is set.
     */
    private String getConfiguratorServiceUrl(ApplicationPropertiesStore applicationPropertiesStore) {
        String configuratorServiceUrl = applicationPropertiesStore.getPropertyValueWithOverride("configuratorServiceUrl");
        if(configuratorServiceUrl == null) {
            configuratorServiceUrl = applicationPropertiesStore.getPropertyValueWithOverride("configurator.db.serviceUrl");
        }
        return configuratorServiceUrl;
    }

    private String decodeSecurityKey(String securityKey) {
        try {
            return this.cipher.decrypt(securityKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the URL and key lookups, these keys are read straight from the init file. System
     * properties and environment variables are not consulted here.
     */
    private void downloadConfigFiles(ApplicationPropertiesStore applicationPropertiesStore) {
        // The key configurator.db.filesToDownload wins; configuratorFilesToDownload is used only
        // when it is absent.
        String filesToDownload = applicationPropertiesStore.getInitProperties().getProperty("configurator.db.filesToDownload");
        if(filesToDownload == null) {
            filesToDownload = applicationPropertiesStore.getInitProperties().getProperty("configuratorFilesToDownload");
        }
        if(filesToDownload != null) {
            // Passes the raw bytes and the file list together; FileModulator.extractZipEntries
            // then writes the entries to the file system.
            FileModulator fileModulator = new FileModulator(applicationPropertiesStore.getRawFiles(), filesToDownload);
            try {
                fileModulator.extractZipEntries();
            } catch (IOException e) {
                logger.error(null, "init", null, "Exception occurred while writing files fetched from database to file system.", e);
                ServiceTerminator.shutDownApplication();
            }
        } else { // no files to fetch
            // A missing file list is only a warning, not a shutdown: init still completes with the
            // runtime properties already set.
            if (logger.isWarnEnabled()) {
                logger.warn(null, "init", null, "Could not retrieve [configurator.db.filesToDownload] property, expecting required files to be already in [config] directory. Cannot load further!!", new Object[] {});
            }
        }
    }

    /**
     * Catches only ApplicationGenericException. Any other runtime failure from the REST call
     * propagates out of init.
     */
    private void fetchConfigFiles(ApplicationPropertiesStore applicationPropertiesStore, RestServiceManager restServiceManager) {
        try {
            applicationPropertiesStore.setRawFiles(restServiceManager.getConfigurationFiles(appPropertyManager.getAppName()));
        } catch (ApplicationGenericException e) {
            logger.error( null, "init", null,"Exception occurred while fetching application specific files from database.", e);
            ServiceTerminator.shutDownApplication();
        }
    }

    /**
     * Catches every Exception, so any failure fetching the property collection reaches the
     * shutdown path.
     */
    private void fetchRuntimeProperties(ApplicationPropertiesStore applicationPropertiesStore, RestServiceManager restServiceManager) {
        try {
            applicationPropertiesStore.setRuntimeProperties(restServiceManager.getConfigurationProperties(appPropertyManager.getAppName()));
        } catch (Exception e) {
            logger.error( null, "init", null,"Exception occurred while fetching application specific runtime properties from database. Cannot load further, Shutting down service!!", e);
            ServiceTerminator.shutDownApplication();
        }
    }

    /**
     * Initialize the application property name so as to lookup configuration later
     */
    private void initAppPropertyManager() {
        // Takes the name from the JVM system property appName; AppPropertyManager itself handles a
        // null name.
        appPropertyManager = new AppPropertyManager(System.getProperty("appName"));
    }

    /**
     * Initialize the property parser so as to parse runtime property later
     */
    private void initRuntimePropertyFormatter() {
        initCipher();
        runtimePropertyFormator = new RuntimePropertyFormator(cipher);
    }

    /**
     * Instantiate cipher
     */
    private void initCipher() {
        try {
            // A thrown exception leaves cipher null, so the same null check below covers both a
            // failed call and a null return.
            this.cipher = EncrypterDecryptorUtil.getCipher();
        }catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error(null, "init", null, "Could not initialize cipher for algorithm: {}", new Object[]{cipher != null ? cipher.getAlgorithm() : null});
            }
        }
        // Without a cipher neither decodeSecurityKey nor the formatter can work, so this triggers
        // shutdown.
        if (this.cipher == null) {
            if (logger.isErrorEnabled()) {
                logger.error(null, "init", null, "Could not get the cipher, Shutting down service!!", new Object[]{});
            }
            ServiceTerminator.shutDownApplication();
        }
    }

    /**
     * Generate API key
     * @param securityKey
     * @return
     */
    private String generateApiKey(String securityKey) {
        // Builds the key as Base64(hex(SHA-256(securityKey)) + ":" + appName). For app orch, the
        // encoded text is the 64-character digest hex, a colon, then orch.
        String base64EncodedString = null;
        try {
            String hashedString = hashString(securityKey);
           String finalString = hashedString + ":" + appPropertyManager.getAppName();
            // getBytes() here uses the platform default charset, while hashString encodes the key
            // as UTF-8.
            base64EncodedString = Base64.getEncoder().encodeToString(finalString.getBytes());

        } catch (
                NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return base64EncodedString;
    }

    /**
     * Hash security key
     * @param securityKey
     * @return
     * @throws NoSuchAlgorithmException
     */
    private String hashString(String securityKey) throws NoSuchAlgorithmException {
        // Get the SHA-256 MessageDigest instance
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        // Hash the string and return the result as a byte array
        byte[] hashBytes = messageDigest.digest(securityKey.getBytes(StandardCharsets.UTF_8));

        // Convert the hashed bytes to a hexadecimal string
        return bytesToHex(hashBytes);
    }

    /**
     * Convert hashString to hex
     * @param hash
     * @return
     */
    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            // Masking with 0xff turns a negative byte into 0–255. For example, byte -1 gives "ff"
            // instead of "ffffffff".
            String hex = Integer.toHexString(0xff & b);
            // Single-digit values are left-padded so every byte yields exactly two characters.
            // Byte 10 gives "a", which is padded to "0a", keeping the SHA-256 result at 64
            // characters.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Check if REST call is needed
     * @return
     */
    private boolean isRestCallNeeded() {
        // Names outside this list, such as archival or omsui, fall to the default and always
        // trigger the REST path.
        switch (appPropertyManager.getAppName()) {
            case "orch":
                return RESTFulCallDecider.orch.isTriggerRESTfulCall();
            case "dataservice":
                return RESTFulCallDecider.dataservice.isTriggerRESTfulCall();
            case "tmf":
                return RESTFulCallDecider.tmf.isTriggerRESTfulCall();
            case "aopd":
                return RESTFulCallDecider.aopd.isTriggerRESTfulCall();
            case "auth":
                return RESTFulCallDecider.auth.isTriggerRESTfulCall();
            case "catalog":
                return RESTFulCallDecider.catalog.isTriggerRESTfulCall();
            case "config":
                return RESTFulCallDecider.config.isTriggerRESTfulCall();
            case "opes":
                return RESTFulCallDecider.opes.isTriggerRESTfulCall();
            case "migration":
                return RESTFulCallDecider.migration.isTriggerRESTfulCall();
            default:
                return true;
        }
    }

    /**
     * Utility method to get runtime properties
     * @return
     */
   public Properties getRuntimeProperties() {
        // Returns the same object that init stored, which is either the converted result or the
        // init file Properties.
        return  runtimeProperties;
    }

    /**
     * Convert the fetched application properties into runtime properties
     * @param applicationPropertiesStore
     */
    private void setRuntimeProperties(ApplicationPropertiesStore applicationPropertiesStore) {
        try {
            if (withTenant) {
                runtimeProperties = runtimePropertyFormator.convertToRuntimePropertiesWithTenant(applicationPropertiesStore.getRuntimeProperties());
            } else {
                // TenantPropertyHolder keeps its tenant map in a static field, so this fresh
                // instance still writes to the shared store.
                runtimeProperties = runtimePropertyFormator.convertToRuntimeProperties(applicationPropertiesStore.getRuntimeProperties(), new TenantPropertyHolder());
            }
        } catch (Exception e1) {
            // The stack trace goes to standard error in addition to the logger.
            e1.printStackTrace();
            logger.error(null, "init", null, "Exception occurred while converting the fetched application specific properties into Properties object.", e1);
            ServiceTerminator.shutDownApplication();
        }
    }
}
