package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.model.User;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User ID Entry JSON interface: to be used to parse OneLogin User Entries in a JSON response
 * Each User Entry is parsed into a UserIdEntry where:
 *     "id" is the OneLogin User ID
 *     "message" is an optional message
 */
public final class UserIdEntryJsonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserIdEntryJsonUtils.class);

    /**
     * internal type to represent User ID/message entry for a user
     */
    public static class UserIdEntry {
        public Integer userId;
        public String message;

        public UserIdEntry(Integer userId, String message) {
            this.userId = userId;
            this.message = message;
        }
    }

    /**
     * Given an Java input Reader (containing the JSON content),
     *    parse the JSON into a valid UserIdEntry
     * @param reader   the Java Reader containing the JSON to parse
     * @return UserIdEntry   POJO representation of UserIdEntry
     */
    public static UserIdEntry parse(final Reader reader) throws IOException {
        if (reader == null) {
            throw new IOException("JSON Parse Failed: Reader is null");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        final JsonParser parser = factory.createParser(reader);
        return UserIdEntryJsonUtils.parse(parser);
    }


    /**
     * Parses one object into an id/message pair; both may come back null, and missing or malformed
     * fields are logged, never thrown.
     */
    public static UserIdEntry parse(final JsonParser parser)
            throws IOException {

        if (parser == null) {
            throw new IOException("JSON Parse Failed: JsonParser is null");
        }

        // Accepts a parser already positioned by a caller on START_OBJECT, or a fresh one that has
        // read nothing yet.
        if (!parser.hasCurrentToken()) {
            parser.nextToken();
            if (!parser.hasCurrentToken()) {
                throw new JsonParseException(parser, "JSON Parse Failed: first token is not available",
                        parser.getCurrentLocation());
            }
        }

        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser,
                    "JSON Parse Failed: First User JSON token is not a START_OBJECT",
                    parser.getCurrentLocation());
        }

        Integer userId = null;
        String message = null;
        boolean isError = false;

        String fieldName = null;

        // Unknown fields are not skipped explicitly; their scalar value token is read on the next
        // pass and ignored because its name matches no branch. The loop stops at the first
        // END_OBJECT, so a nested object value ends it early.
        while (parser.nextToken() != JsonToken.END_OBJECT && (parser.getCurrentToken() != null)) {
            fieldName = parser.getCurrentName();

            if ("id".equals(fieldName)) {
                parser.nextToken();
                // getText gives the token's text, so both 42 and "42" become 42; a JSON null gives
                // the text "null", which, like "4.2" or an out-of-int-range number, is logged and
                // yields null.
                String id = parser.getText();
                if (id != null) {
                    try {
                        userId = Integer.parseInt(id);
                    } catch (NumberFormatException ex) {
                        LOGGER.warn("JSON Parse Failed: User Id (" + id + ") is not a valid OneLogin ID");
                        userId = null;
                    }
                } else {
                    LOGGER.warn("JSON Parse Failed: User Id is null");
                    userId = null;
                }

            } else if (MESSAGE_FIELD_NAME.equals(fieldName)) {
                parser.nextToken();
                // The value token's text is taken as is, so a JSON null becomes the string "null",
                // not a Java null.
                message = parser.getText();

            } else if ((JSON_ERROR_FIELD_NAME).equals(fieldName)) {
                // Only the presence of the error key matters; its value is not read here.
                isError = true;
            }

        }

        // A missing ID is not an error: the entry is still returned with a null userId.
        if (userId == null) {
            LOGGER.debug("UserIdEntryJsonUtils, JSON Parse Failed: User Id not found");
        }

        if ((message == null) && isError) {
            LOGGER.debug("UserIdEntryJsonUtils, JSON Parse Failed: message not found");
        }

        return new UserIdEntry(userId, message);
    }


    /**
     * Given a OneLogin User and a message, serialize it to JSON
     *
     * @param user        OneLogin User
     * @param message     error message (may be null)
     * @param writer      Java Writer to write JSON to
     * @throws IOException IOException
     */
    public static void write(final User user, final String message, final Writer writer) throws IOException {
        if (user == null) {
            throw new IOException("JSON write failed: null User");
        }
        if (writer == null) {
            throw new IOException("JSON write failed: null Writer");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        JsonGenerator generator = factory.createGenerator(writer);
        // The overload flushes the generator but it is never closed, so the Writer stays open for
        // the caller.
        UserIdEntryJsonUtils.write(user, message, generator);
    }


    /**
     * Key names shared by parse, which compares incoming field names against them.
     */
    private static final String MESSAGE_FIELD_NAME = "message";
    private static final String JSON_ERROR_FIELD_NAME = "error";

    /**
     * Serialize a OneLogin User and a message into a Java JsonGenerator
     *
     * @param user         OneLogin User
     * @param message      error message (may be null)
     * @param generator   Java JsonGenerator instance
     * @throws IOException IOException
     */
    public static void write(final User user, final String message, final JsonGenerator generator) throws IOException {
        if (user == null) {
            throw new IOException("JSON write failed: null User");
        }
        if (generator == null) {
            throw new IOException("JSON write failed: null JsonGenerator");
        }

        // Output shape:
        // {"users":[{"external_id","user_id","ldap_uid","success","error_message"}]}, all values
        // strings; a missing field is written as "" rather than omitted.
        generator.writeStartObject();
        generator.writeArrayFieldStart("users");
        generator.writeStartObject();
        // write the static fields
        String str = user.get(User.StaticField.EXTERNAL_ID);
        generator.writeStringField("external_id", (str != null) ? str : "");

        str = user.get(User.StaticField.ONELOGIN_ID);
        generator.writeStringField("user_id", (str != null) ? str : "");

        str = user.get(User.StaticField.UID);
        generator.writeStringField("ldap_uid", (str != null) ? str : "");
        // success is "true" exactly when the user has an external ID; the message does not affect
        // it.
        Boolean success = (user.get(User.StaticField.EXTERNAL_ID) != null);
        generator.writeStringField("success", success.toString());
        generator.writeStringField("error_message", (message != null) ? message : "");
        generator.writeEndObject();
        generator.writeEndArray();
        generator.writeEndObject();
        generator.flush();
    }
}
