package com.talvalor.ldc.config;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to read and write Fields in JSON format.
 */
public final class FieldsJsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldsJsonUtils.class);

    /**
     * Parse a JSON object describing a field (name, outbound, and optionally required and correlation_field)
     *
     * @param p the JSON parser with data
     * @param fieldsBuilder the Fields Builder where the parsed field is added.
     * @throws IOException when a problem occurs parsing the JSON value
     */
    public static void parse(JsonParser p, FieldsConfiguration.Builder fieldsBuilder) throws IOException {
        String fieldName = null;
        Boolean outbound = null;
        Boolean correlationField = null;
        Boolean required = null;
        // A null current token means the input ended before the object closed.
        while (p.nextToken() != JsonToken.END_OBJECT && p.getCurrentToken() != null) {
            if (null == p.getCurrentName()) {
                LOGGER.debug("FieldsJsonUtils.parse(p): >>>> 1: name is null: currentToken=" + p.getCurrentToken());
            }
            if ("name".equals(p.getCurrentName())) {
                // Each recognised key first advances to its value token, so the value is read
                // instead of the key.
                p.nextToken();
                fieldName = p.getText();
            } else if ("outbound".equals(p.getCurrentName())) {
                p.nextToken();
                // Jackson's getBooleanValue throws when the value is not a JSON true or false, so
                // a quoted "true" ends parsing with an IOException.
                outbound = p.getBooleanValue();
            } else if ("required".equals(p.getCurrentName())) {
                p.nextToken();
                required = p.getBooleanValue();
            } else if ("correlation_field".equals(p.getCurrentName())) {
                p.nextToken();
                correlationField = p.getBooleanValue();
            }
        }
        // An entry without both a name and an outbound flag is dropped without a log message.
        if (null != fieldName && null != outbound) {
            // The four-flag form is used when required or correlation_field is present. A missing
            // one of the two is taken as false. If neither is given, the two-argument addField
            // is used.
            if (required != null || correlationField != null) {
                try {
                    fieldsBuilder.addField(fieldName, outbound, Boolean.TRUE.equals(required), Boolean.TRUE.equals(correlationField));
                } catch (InvalidFieldConfigurationException ex) {
                    LOGGER.error("Ignoring invalid field mapping configured: name:" + fieldName + " outbound: " + outbound + " required: " +
                            required + " correlation_field: " + correlationField
                    );
                }
            } else {
                try {
                    fieldsBuilder.addField(fieldName, outbound);
                } catch (InvalidFieldConfigurationException ex) {
                    LOGGER.error("Ignoring invalid field mapping configured: name:" + fieldName + " outbound: " + outbound);
                }
            }
        }
    }

    /**
     * Prints a Collection of field names in JSON format using a JSONGenerator that writes in the given Writer
     *
     * @param fields the fields to write
     * @param writer the writer used for underlying JsonGenerator
     * @throws IOException if a problem occurs writing JSON
     */
    public static void write(Collection<String> fields, Writer writer) throws IOException {
        if (null == fields) {
            throw new IOException("JSON write failed: null fields");
        }
        if (null == writer) {
            throw new IOException("JSON write failed: null Writer");
        }
        JsonFactory f = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        // The generator is not closed here, so the caller's Writer stays open. The flush in the
        // overloaded write pushes the output through.
        JsonGenerator g = f.createGenerator(writer);

        write(fields, g);
    }

    /**
     * Prints a Collection of field names in JSON format using the given JsonGenerator
     *
     * @param fields the fields to write
     * @param g        the generator that writes JSON
     * @throws IOException if a problem occurs writing JSON
     */
    public static void write(Collection<String> fields, JsonGenerator g) throws IOException {
        if (null == fields) {
            throw new IOException("JSON write failed: null ou list");
        }
        if (null == g) {
            throw new IOException("JSON write failed: null JsonGenerator");
        }
        g.writeStartObject();
        // Names are joined into one string rather than a JSON array, with no escaping of commas.
        // For example, fields a and b produce {"fields":"a,b"}.
        String fieldsCommaSeparated = StringUtils.join(fields, ',');
        g.writeStringField("fields", fieldsCommaSeparated);
        g.writeEndObject();
        g.flush();
    }
}
