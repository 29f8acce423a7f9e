/*
 * Checks an API token and three required connector properties, then builds an
 * LdcConnectorConfiguration from them, reporting every failed check as a ConfigurationException
 * whose message names the offending item. The checks run in a fixed order (token, properties,
 * MUX_ENDPOINT, API_BASE_URL, MUX_PORT), so only the first problem found is reported.
 */
package com.talvalor.ldc.util;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.connector.ConnectorConfiguration;
import com.talvalor.ldc.connector.LdcConnectorConfiguration;

import java.net.MalformedURLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a ConnectorConfiguration from connector properties and an API token.
 *
 */
public class ConnectorConfigurationUtil
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorConfigurationUtil.class);

  // List of access properties that must exist in the given properties
  private static final String API_BASE_URL = "API_BASE_URL";
  private static final String MUX_ENDPOINT = "MUX_ENDPOINT";
  private static final String MUX_PORT = "MUX_PORT";
 
  
  
  /**
   * Each property is tested with containsKey before getProperty is trimmed, because a missing key
   * would make getProperty return null and the trim call would fail.
   */
  public static ConnectorConfiguration loadConnectorConfiguration(final Properties properties, String apiToken) throws ConfigurationException {
    //Validate params
    if (apiToken == null) {
      throw new ConfigurationException("null Token");
    }
    if (apiToken.trim().isEmpty()) {
      throw new ConfigurationException("Token is empty");
    }
    if (properties == null) {
      throw new ConfigurationException("null properties");
    }
    //Check Each property.
    if (!properties.containsKey(MUX_ENDPOINT)) {
      throw new ConfigurationException("Properties do not contain property " + MUX_ENDPOINT);
    }
    if (properties.getProperty(MUX_ENDPOINT).trim().isEmpty()) {
      throw new ConfigurationException("Property " + MUX_ENDPOINT + " is empty");
    }
    
    if (!properties.containsKey(API_BASE_URL)) {
      throw new ConfigurationException("Properties do not contain property " + API_BASE_URL);
    }
    if (properties.getProperty(API_BASE_URL).trim().isEmpty()) {
      throw new ConfigurationException("Property " + API_BASE_URL + " is empty");
    }
    
    
    if (!properties.containsKey(MUX_PORT)) {
      throw new ConfigurationException("Properties do not contain property " + MUX_PORT);
    }
    if (properties.getProperty(MUX_PORT).trim().isEmpty()) {
      throw new ConfigurationException("Property " + MUX_PORT + " is empty");
    }
    
    // isNumeric accepts only digits, so values such as " 8080", "-1" or "+80" are rejected here
    // even though the emptiness check above passed.
    if (!org.apache.commons.lang3.StringUtils.isNumeric(properties.getProperty(MUX_PORT))) {
      throw new ConfigurationException("Property " + MUX_PORT + " is not a number");
    }
    // A MalformedURLException raised while building the configuration is logged and rethrown as a
    // ConfigurationException that includes the raw API_BASE_URL value.
    try {    
      return new LdcConnectorConfiguration(properties.getProperty(API_BASE_URL), 
          properties.getProperty(MUX_ENDPOINT), 
          Integer.parseInt(properties.getProperty(MUX_PORT)),
          apiToken);
    } catch (MalformedURLException ex) {
      LOGGER.warn("Property " + API_BASE_URL + " is not an URL valid: " + properties.getProperty(API_BASE_URL));
      throw new ConfigurationException("Property " + API_BASE_URL + " is not an URL valid: " + properties.getProperty(API_BASE_URL));
    }
  }
  
}
