/*
 * Converts directory capabilities between JSON and Java. Parsing reads an object whose keys are
 * capability names and whose values are integer status codes. Each code becomes on or off and is
 * added to the LDAP configuration builder. Writing goes the other way, emitting a 'capabilities'
 * object of boolean fields.
 */
package com.talvalor.ldc.config;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectoryCapabilitiesJsonUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryCapabilitiesJsonUtils.class);

  /**
   * Integer status codes read for each capability. Only ENABLED maps to true, so an unsupported
   * capability and a disabled one both end up false.
   */
  public static enum Status {
    STATUS_UNSUPPORTED(0, false),
    STATUS_ENABLED(1, true),
    STATUS_DISABLED(2, false);

    int status;
    boolean value;

    Status(int status, boolean value) {
      this.status = status;
      this.value = value;
    }
    public int getStatus(){
      return status;
    }
    
    public boolean getValue() {
      return value;
    }
    
    /**
     * Linear scan over the three constants; a code with no match returns null.
     */
    public static Status getStatusByCode(int code) {
      for (Status e : values()) {
        if (code == e.status) {
          return e;        
        }
      }
      return null;
    }
  }
  
  /**
   * Expects the parser on the capabilities object's START_OBJECT and leaves it on the matching
   * END_OBJECT, which the configuration parser's loop depends on. For example,
   * {"authenticate":1,"lock_account":2} adds AUTHENTICATE=true and LOCK_ACCOUNT=false.
   */
  public static void parse(JsonParser p, LdapConfiguration.Builder ldapConfigurationBuilder) throws IOException {

    String fieldName = null;

    while (p.nextToken() != JsonToken.END_OBJECT && p.getCurrentToken() != null) {
      if (p.getCurrentName() == null) {
        LOGGER.debug("DirectoryCapabilitiesJsonUtils.parse(p): >>>> 1: name is null: "
            + "currentToken=" + p.getCurrentToken());
      }
      fieldName = p.getCurrentName();
      DirectoryCapabilities capability = DirectoryCapabilities.getByOlName(fieldName);
      if (capability != null) {
        p.nextToken();
        // A JSON null leaves that capability unset in the builder.
        if (p.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
        } else {
          Status status = Status.getStatusByCode(p.getIntValue());
          ldapConfigurationBuilder.addCapability(capability, status.getValue());
        }
      }
    }
  }

  /**
   * Wraps the writer in a default Jackson generator and delegates to the generator overload.
   */
  public static void write(Map<DirectoryCapabilities, Boolean> directoryCapabilities, Writer writer) throws IOException {
        
    if (directoryCapabilities == null) {
      throw new IOException("JSON write failed: null directoryCapabilities");
    }
    if (writer == null) {
      throw new IOException("JSON write failed: null Writer");
    }
    JsonFactory factory = new JsonFactory();
    JsonGenerator generator = factory.createGenerator(writer);

    write(directoryCapabilities, generator);
  }

  /**
   * For example, a map holding AUTHENTICATE=true yields {"capabilities":{"authenticate":true}}.
   * Field order follows the map's key iteration order. The generator is flushed but not closed.
   */
  public static void write(Map<DirectoryCapabilities, Boolean> directoryCapabilities, JsonGenerator generator) throws IOException {
    if (directoryCapabilities == null) {
      throw new IOException("JSON write failed: null directoryCapabilities map");
    }
    if (generator == null) {
      throw new IOException("JSON write failed: null JsonGenerator");
    }
    generator.writeStartObject();
    generator.writeObjectFieldStart("capabilities");
    Set<DirectoryCapabilities> capabilities = directoryCapabilities.keySet();
    for (DirectoryCapabilities dc : capabilities) {
        generator.writeBooleanField(dc.getOlName(), directoryCapabilities.get(dc));
    }
    generator.writeEndObject();
    generator.writeEndObject();
    generator.flush();
  }
}
