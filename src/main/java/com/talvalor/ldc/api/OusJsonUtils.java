/*
 * Reads and writes the JSON for OU names with the Jackson streaming API. write turns a list of
 * names into {"ous":{"ou":[...]}}, and parse reads one name from an object's "name" field. The
 * Writer overload builds an ASCII-escaping generator and delegates to the generator overload.
 */
package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OusJsonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(OusJsonUtils.class);

    /**
     * Consumes tokens up to the first END_OBJECT or end of input, and returns the value of the
     * last "name" field seen, or null if there is none; for example, {"name":"Sales"} gives
     * "Sales". This works whether the parser is before the object or already on its START_OBJECT.
     * In the first case, the nameless START_OBJECT only logs a debug line.
     */
    public static String parse(final JsonParser p) throws IOException {
        String ou = null;

        while (p.nextToken() != JsonToken.END_OBJECT) {
            if (p.getCurrentToken() == null) {
                break;
            }
            if (p.getCurrentName() == null) {
                LOGGER.debug("ConfigurationJsonUtils.parse(p): >>>> 1: name is null: currentToken="
                        +p.getCurrentToken());
            }
            if ("name".equals(p.getCurrentName())) {
                p.nextToken();
                ou = p.getText();
            }
        }

        return ou;
    }

    public static void write(final List<String> ousList, final Writer writer) throws IOException {
        if (ousList == null) {
            throw new IOException("JSON write failed: null ousList");
        }
        if (writer == null) {
            throw new IOException("JSON write failed: null Writer");
        }

        final JsonFactory factory = JsonFactory.builder()
                .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
                .build();
        final JsonGenerator generator = factory.createGenerator(writer);
        write(ousList, generator);
    }

    /**
     * Example: ["A","B"] becomes {"ous":{"ou":["A","B"]}}, and an empty list becomes
     * {"ous":{"ou":[]}}. Names are written in list order, and the generator is flushed but not
     * closed.
     */
    public static void write(final List<String> ousList, final JsonGenerator gen) throws IOException {
        if (ousList == null) {
            throw new IOException("JSON write failed: null ou list");
        }
        if (gen == null) {
            throw new IOException("JSON write failed: null JsonGenerator");
        }

        gen.writeStartObject();
            gen.writeFieldName("ous");
            gen.writeStartObject();
                gen.writeArrayFieldStart("ou");

                for (final String name : ousList) {
                    gen.writeString(name);
                }

                gen.writeEndArray(); // end ou
            gen.writeEndObject(); // end ous
        gen.writeEndObject(); // end toplevel

        gen.flush();
    }
}
