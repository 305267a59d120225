/*
 * Fetches configuration from a configuration server with HTTP GET requests that carry the API key
 * in an Api-Key header. getConfigurationProperties asks for the application's properties and for
 * the shared "common" set, then returns one list with the application entries first and the common
 * entries after them. getConfigurationFiles returns the raw body of the file-download endpoint.
 * Each call builds its own RestTemplate, and the only state is the server address and key given to
 * the constructor.
 */
package com.tibco.om.configclient.rest;

import com.tibco.om.configclient.ApplicationGenericException;
import com.tibco.om.configclient.model.ApplicationProperties;
import com.tibco.om.configclient.model.ApplicationPropertiesList;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RestServiceManager {

    /**
     * Paths are appended straight to the server address, giving
     * "<address>/v1/configuration/<appName>", so an address ending in a slash yields a doubled
     * slash.
     */
    private static String APPLICATION_URI = "/v1/configuration/";

    private static String CONFIGURATION_FILEDOWNLOAD_URI = "/v1/configfiles/";
    private static String COMMON_CONFIGURATIONS_APP_NAME = "common";
    private Logger logger = LoggerFactory.getLogger(RestServiceManager.class);
    private String configServerAddress;
    private String apiKey;

    public RestServiceManager(String serviceAddress, String apiKey) {
        this.configServerAddress = serviceAddress;
        this.apiKey = apiKey;
    }

    public Collection<ApplicationProperties> getConfigurationProperties(String appName) throws Exception {

        //get normal configuration

        if (logger.isInfoEnabled()) {
            logger.info("Initiating rest call for application [{}] from service running at [{}]", appName, configServerAddress);
        }

        // The same header map is sent with both requests below.
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Api-Key", apiKey);
        headers.setAll(map);


        RestTemplate restTemplate = new RestTemplate();
        // Both requests run before any status is checked, so a failing application request still
        // causes the common request to be sent.
        ResponseEntity<ApplicationPropertiesList> response = restTemplate.exchange(configServerAddress + APPLICATION_URI + appName, HttpMethod.GET,
                new HttpEntity<>(headers),
                new ParameterizedTypeReference<ApplicationPropertiesList>() {
                });
        //get common configuration

        ResponseEntity<ApplicationPropertiesList> commonConfigurationResponse = restTemplate.exchange(configServerAddress + APPLICATION_URI + COMMON_CONFIGURATIONS_APP_NAME, HttpMethod.GET,
                new HttpEntity<>(headers),
                new ParameterizedTypeReference<ApplicationPropertiesList>() {
                });


        // Only the application response's status is checked here; the common response's body is
        // read later without a check.
        if (!response.getStatusCode().equals(HttpStatus.OK))

            throw new ApplicationGenericException("Configuration Server returned " + response.getStatusCode());


        ApplicationPropertiesList applicationPropertiesList = response.getBody();
        for (ApplicationProperties property : applicationPropertiesList.getCollection()) {
            // Boolean.parseBoolean gives false for anything except "true" in any case, so values
            // such as "no", "0" or null all add security.basic.enabled=false under the same
            // application.
            if (("enableSecureAPI".equalsIgnoreCase(property.getKey()))
                    && !Boolean.parseBoolean(property.getValue())) {
                ApplicationProperties addNewProp = new ApplicationProperties();
                addNewProp.setKey("security.basic.enabled");
                addNewProp.setValue("false");
                addNewProp.setApplication(property.getApplication());
                applicationPropertiesList.getCollection().add(addNewProp);
                // Breaking right after the add means at most one entry is added and iteration
                // never resumes over the list it just changed.
                break;
            }
        }
        List<ApplicationProperties> commonPropertiesList = commonConfigurationResponse.getBody().getCollection();
        List<ApplicationProperties> appSpecificPropertiesList = applicationPropertiesList.getCollection();
        // Duplicate keys are kept rather than merged; a key present in both responses appears
        // twice, first with the application's value.
        appSpecificPropertiesList.addAll(commonPropertiesList);
        // The returned list is the application response's own list, now holding the added entry
        // and the common entries.
        return applicationPropertiesList.getCollection();
    }


    public byte[] getConfigurationFiles(String appName) throws ApplicationGenericException {
        if (logger.isInfoEnabled()) {
            logger.info("Initiating rest call for application [{}] from service running at [{}]", appName, configServerAddress);
        }
        RestTemplate restTemplate = new RestTemplate();
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Api-Key", apiKey);
        headers.setAll(map);
        // Requesting byte[].class keeps the body as raw bytes without any JSON conversion.
        ResponseEntity<byte[]> response = restTemplate.exchange(configServerAddress + CONFIGURATION_FILEDOWNLOAD_URI+appName, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);

        if (!response.getStatusCode().equals(HttpStatus.OK))
            throw new ApplicationGenericException("Configuration Server returned " + response.getStatusCode());

        return response.getBody();



    }


}
