/*
 * Converts NotificationEvent objects to and from JSON with the Jackson streaming API. write emits
 * {"event":{"event_type_id":N,"notes":"...","user":{"distinguished_name":"..."}}} through a
 * JsonGenerator. parse walks the tokens of a JsonParser and rebuilds the event from the same field
 * names. The Writer and Reader entry points each build a JsonFactory and delegate to the generator
 * or parser overload.
 */
package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.event.NotificationEvent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventJsonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventJsonUtils.class);

    /**
     * ESCAPE_NON_ASCII writes every non-ASCII character as a backslash-u escape, so the output is
     * pure ASCII whatever the Writer's encoding.
     */
    public static void write(final NotificationEvent notificationEvent, final Writer writer)
            throws IOException {
        if (notificationEvent == null) {
            throw new IOException("JSON write failed: null notificationEvent");
        }
        if (writer == null) {
            throw new IOException("JSON write failed: null Writer");
        }

        final JsonFactory factory = JsonFactory.builder()
                .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
                .build();
        final JsonGenerator generator = factory.createGenerator(writer);
        write(notificationEvent, generator);
    }

    /**
     * A null description is written as an empty "notes" string, and "user" is left out when the
     * event has no DN. Example: id 3 with no description and no DN gives
     * {"event":{"event_type_id":3,"notes":""}}. The generator is flushed so the text reaches the
     * Writer, but it is not closed.
     */
    static void write(final NotificationEvent notificationEvent, final JsonGenerator generator)
            throws IOException {
        if (notificationEvent == null) {
            throw new IOException("JSON write failed: null notificationEvent");
        }
        if (generator == null) {
            throw new IOException("JSON write failed: null JsonGenerator");
        }

        generator.writeStartObject();
            generator.writeFieldName("event");
            generator.writeStartObject();
                // event_type_id
                generator.writeNumberField("event_type_id", notificationEvent.getEventId().intValue());

                // notes
                String description = notificationEvent.getDescription();
                if (description == null) {
                    description = "";
                }
                generator.writeStringField("notes", description);

                // user
                final String userDn = notificationEvent.getUserDn();
                if (userDn != null) {
                    generator.writeFieldName("user");
                    generator.writeStartObject();
                    generator.writeStringField("distinguished_name", userDn);
                    generator.writeEndObject();
                }
            generator.writeEndObject(); // end event
        generator.writeEndObject(); // end toplevel
        generator.flush();
        LOGGER.debug("Notification Event written: event_type_id={}, notes={}, user={}",
                notificationEvent.getEventId(), description, userDn);
    }

    static NotificationEvent parse(final Reader reader) throws IOException {
        if (reader == null) {
            throw new IOException("JSON Parse Failed: Reader is null");
        }

        final JsonFactory factory = JsonFactory.builder()
                .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
                .build();
        final JsonParser parser = factory.createParser(reader);
        return parse(parser);
    }

    /**
     * Accepts a parser that is either before its first token or already on START_OBJECT. Anything
     * else throws JsonParseException.
     */
    private static NotificationEvent parse(final JsonParser parser) throws IOException {
        if (parser == null) {
            throw new IOException("JSON Parse Failed: JsonParser is null");
        }

        // check for START_OBJECT to start parsing
        if (!parser.hasCurrentToken()) {
            parser.nextToken();
            if (!parser.hasCurrentToken()) {
                throw new JsonParseException(parser, "JSON Parse Failed: first token is"
                        + " not available", parser.getCurrentLocation());
            }
        }
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser, "JSON Parse Failed: First Event JSON"
                    + " token is not a START_OBJECT", parser.getCurrentLocation());
        }
        Integer eventTypeId = null;
        String description = null;
        String userDn = null;
        String fieldName = null;
        // The loop ends at the first END_OBJECT at any depth, or at end of input, and field names
        // are matched wherever they appear. For write's output, it passes the "event" name and its
        // START_OBJECT, reads event_type_id, notes and user inside, then stops at the END_OBJECT
        // closing "event".
        while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
            fieldName = parser.getCurrentName();
            if ("event_type_id".equals(fieldName)) {
                parser.nextToken();
                // The value is read as text and then parsed, so both 42 and "42" give 42. Text
                // that is not an integer is logged and leaves eventTypeId null.
                final String eventTypeText = parser.getText();
                if (eventTypeText != null) {
                    try {
                        eventTypeId = Integer.parseInt(eventTypeText);
                    }
                    catch (final NumberFormatException e) {
                        LOGGER.warn("JSON Parse Failed: Event Type Id (" + eventTypeText + ")"
                                + " is not a valid Event Type");
                        eventTypeId = null;
                    }
                }
                else {
                    LOGGER.warn("JSON Parse Failed: Event Type Id is null");
                    eventTypeId = null;
                }
            }
            else if ("notes".equals(fieldName)) {
                parser.nextToken();
                description = parser.getText();
            }
            else if ("user".equals(fieldName)) {
                parser.nextToken();
                if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                    throw new JsonParseException(parser, "JSON Parse Failed: First User JSON"
                            + " token is not a START_OBJECT", parser.getCurrentLocation());
                }
                else { // in user field
                    // Only the first field of the user object is examined, and only when it is
                    // distinguished_name. The extra nextToken then moves onto the user object's
                    // END_OBJECT when that is its only field.
                    parser.nextToken();
                    fieldName = parser.getCurrentName();
                    if ("distinguished_name".equals(fieldName)) {
                        parser.nextToken();
                        userDn = parser.getText();
                    }
                    parser.nextToken();
                }
            }
        }
        // A missing or invalid type id is only logged, and the null id is still passed to
        // EventType.getByEventId.
        if (eventTypeId == null) {
            LOGGER.warn("JSON Parse Failed: Event Type Id not found");
        }

        final NotificationEvent.EventType eventType = NotificationEvent.EventType.getByEventId(eventTypeId);
        NotificationEvent event = null;
        // The two-argument constructor is used when no DN was found, the three-argument one
        // otherwise.
        if (userDn == null) {
            event = new NotificationEvent(eventType, description);
        }
        else {
            event = new NotificationEvent(eventType, description, userDn);
        }
        return event;
    }
}
