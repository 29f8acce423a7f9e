/*
 * Reads one JSON object of connector settings and turns it into a Configuration. The Reader
 * overload only wraps the reader in a Jackson parser. The JsonParser overload walks the object's
 * tokens and copies each recognized key into a section builder (API, LDAP, sync, fields) or a
 * local value. It hands the contents of 'ous', 'ous_excluded', 'fields' and 'capabilities' to
 * helper parsers that fill the same builders. When the object ends, the sections are built, the
 * fields section is attached to sync, and all are combined.
 */
package com.talvalor.ldc.config;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.api.OusJsonUtils;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationJsonUtils {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationJsonUtils.class);

  public static Configuration parse(Reader reader, String ldcVersion) throws IOException {
        
    if (reader == null) {
      throw new IOException("JSON Parse Failed: Reader is null");
    }
    JsonFactory factory = JsonFactory.builder()
            .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
            .build();
    JsonParser parser = factory.createParser(reader);

    return parse(parser, ldcVersion);
  }


  /**
   * Accepts a fresh parser or one already on the object's START_OBJECT, so an outer parser can
   * call it on a nested object. On return the parser is on the closing END_OBJECT, or at end of
   * input if the object never closes.
   */
  public static Configuration parse(JsonParser p, String ldcVersion) throws IOException {

    if (p == null) {
      throw new IOException("JSON Parse Failed: JsonParser is null");
    }
    // A fresh parser has no current token, so it takes one step first; empty input still leaves no
    // token and is rejected.
    if(!p.hasCurrentToken()) {
      p.nextToken();
      if(!p.hasCurrentToken()) {
        throw new JsonParseException(p, "JSON Parse Failed: first token is not available",p.getCurrentLocation());
      }
    }
    if(p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new JsonParseException(p, "JSON Parse Failed: First User JSON token is not a START_OBJECT",p.getCurrentLocation());
    }
    
    String name = null;

    // Boxed so that a key missing from the JSON stays null, which tells it apart from an explicit
    // false.
    Boolean isPrimary = null;
    Boolean isAdvancedMode = null;
    DirectoryRole directoryRole = null;
    String connectorId = null;
    
    ApiConfiguration.Builder apiBuilder = new ApiConfiguration.Builder();
    LdapConfiguration.Builder ldapBuilder = new LdapConfiguration.Builder();
    SyncConfiguration.Builder syncBuilder = new SyncConfiguration.Builder();
    FieldsConfiguration.Builder fieldsBuilder = new FieldsConfiguration.Builder();
    Configuration.Builder configurationBuilder = new Configuration.Builder();
    
    // A flag is set when its key's value opens an array and cleared by the next END_ARRAY. While
    // it is set, each START_OBJECT element goes to that array's item parser instead of being read
    // as a top-level key.
    boolean inOusArray = false;
    boolean inOusExcludedArray = false;
    boolean inFieldsArray = false;
    
    // The loop stops at the first END_OBJECT it reads, so each helper must consume its nested
    // object up to that object's own END_OBJECT. Otherwise an inner close would end the whole
    // configuration early.
    while(p.nextToken() != JsonToken.END_OBJECT && p.getCurrentToken() != null) {

      // An END_ARRAY clears the first set flag, checked in the order ous, fields, ous_excluded. An
      // END_ARRAY with no flag set is simply passed over.
      if (p.getCurrentToken() == JsonToken.END_ARRAY) {
        if(inOusArray) {
          inOusArray = false;
          continue;
        }else if(inFieldsArray) {
          inFieldsArray = false;
          continue;
        }else if(inOusExcludedArray) {
          inOusExcludedArray = false;
          continue;
        }
        continue;
      }else if(inOusArray && p.getCurrentToken() == JsonToken.START_OBJECT) {
        String ou = OusJsonUtils.parse(p);
        if(ou != null) {
          ldapBuilder.addOu(ou);
        }
        continue;
      }else if(inFieldsArray && p.getCurrentToken() == JsonToken.START_OBJECT) {
        FieldsJsonUtils.parse(p, fieldsBuilder);        
        continue;
      }else if(inOusExcludedArray && p.getCurrentToken() == JsonToken.START_OBJECT) {
        String ou = OusJsonUtils.parse(p);
        if(ou != null) {
          ldapBuilder.addOuExcluded(ou);
        }
        continue;
      }
      
      // The token here is normally a FIELD_NAME. Each branch below steps once onto that key's
      // value before reading it.
      name = p.getCurrentName();
      
      if (name == null) {
      	LOGGER.debug("ConfigurationJsonUtils.parse(p): >>>> 1: name is null: currentToken="+p.getCurrentToken());
      }
      
      if ("api_key".equals(name)){
				p.nextToken();
				apiBuilder.setApiKey(p.getText());
			}else if("directory_id".equals(name)) {
        p.nextToken();
        apiBuilder.setDirectoryId(p.getText());
			}else if ("ldap_server_host".equals(name)){
				p.nextToken();
        // Hosts and ports arrive as comma-separated strings, and the pattern allows spaces around
        // each comma, as in "ldap1, ldap2".
        ldapBuilder.setLdapServerHosts(StringUtils.toStringArray(p.getText(), "\\s*,\\s*"));
			}else if ("ldap_server_port".equals(name)){
				p.nextToken();
        // If the port list is not numeric, the error is logged, the setting is skipped and parsing
        // goes on with the next key.
        try {
          ldapBuilder.setLdapServerPorts(StringUtils.toIntegerArray(p.getText(), "\\s*,\\s*"));
        }
        catch(NumberFormatException nfe) {
          LOGGER.error("Error Configuration setting, expected Number:  ldap_server_port is not a number: "+p.getText());
        }
			}else if("bind_dn".equals(name)){
				p.nextToken();
        ldapBuilder.setBindDn(p.getText());
			}else if ("password".equals(name)){
				p.nextToken();
        ldapBuilder.setPassword(p.getText());
			}else if ("base_dn".equals(name)){
				p.nextToken();
        ldapBuilder.setBaseDn(p.getText());
			}else if ("uuid_attribute".equals(name)){
        p.nextToken();
        ldapBuilder.setUuidAttribute(p.getText());
      }else if ("ssl_enabled".equals(name)){
        p.nextToken();
        ldapBuilder.setLdapSslEnabled(p.getBooleanValue());
      }else if ("ous".equals(name)){
        p.nextToken();
        if(p.getCurrentToken() == JsonToken.START_ARRAY) {
          inOusArray = true;
        }
      }else if ("ous_excluded".equals(name)){
        p.nextToken();
        if(p.getCurrentToken() == JsonToken.START_ARRAY) {
          inOusExcludedArray = true;
        }
      }else if ("capabilities".equals(name)) {
      	 // The capabilities helper stops on this nested object's END_OBJECT, so the outer loop
      	 // does not end here.
      	 p.nextToken();
      	 if(p.getCurrentToken() == JsonToken.START_OBJECT) {
           DirectoryCapabilitiesJsonUtils.parse(p, ldapBuilder);
         }
      }
      else if ("provisioning_enabled".equals(name)){
        p.nextToken();
        syncBuilder.setProvisioningEnabled(p.getBooleanValue());
      }
      else if ("deletion_enabled".equals(name)){
        p.nextToken();
        syncBuilder.setDeletionEnabled(p.getBooleanValue());
      }
      else if ("fields".equals(name)){
        p.nextToken();
        if(p.getCurrentToken() == JsonToken.START_ARRAY) {
          inFieldsArray = true;
        }
      }
      else if ("is_primary".equals(name)){
        p.nextToken();
        isPrimary = p.getBooleanValue();
      }
      else if ("connector_id".equals(name)){
        p.nextToken();
        connectorId = p.getText();
      }
      else if("advanced_mode".equals(name)) {
        p.nextToken();
        isAdvancedMode = p.getBooleanValue();
        
      }
      else if("directory_role".equals(name)) {
        p.nextToken();
        // Role names match case-insensitively, and an unrecognized name leaves the role null.
        directoryRole = DirectoryRole.getByName(p.getValueAsString());
      }
      else {
        // Unknown setting - Let them know that the setting is being ignored or its not valid.
        p.nextToken();
        LOGGER.warn("Ignoring unrecognized Configuration setting: "+name+"="+p.getText());
        // skipChildren passes over an object or array value whole, so its inner keys are not read
        // as top-level settings. On a scalar it does nothing.
        p.skipChildren();
      }
		}
    
    // The version always comes from the caller, never from the JSON.
    apiBuilder.setVersion(ldcVersion);
    
    ApiConfiguration apiConfig = apiBuilder.build();
    LdapConfiguration ldapConfig = ldapBuilder.build();
    // Fields must be built and attached before the sync builder is built, because the sync
    // configuration carries them.
    FieldsConfiguration fieldsConfig = fieldsBuilder.build();
    syncBuilder.setFieldsConfiguration(fieldsConfig);
    SyncConfiguration userSyncConfig = syncBuilder.build();
    
    configurationBuilder.setApiConfiguration(apiConfig);
    configurationBuilder.setLdapConfiguration(ldapConfig);
    configurationBuilder.setSyncConfiguration(userSyncConfig);
    configurationBuilder.setIsPrimary(isPrimary);
    configurationBuilder.setConnectorId(connectorId);
    configurationBuilder.setIsAdvancedMode(isAdvancedMode);
    configurationBuilder.setDirectoryRole(directoryRole);
    
    
    Configuration configuration = configurationBuilder.build();
    
    LOGGER.debug("ConfigurationJsonUtils.parse(p): >>>> : returning configuration object="+configuration);
    
    return configuration;
	}
}
