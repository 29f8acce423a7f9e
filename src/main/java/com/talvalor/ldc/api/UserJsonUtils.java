package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.model.User;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User JSON interface: to be used to parse OneLogin JSON Users and Users to JSON
 *
 */
public final class UserJsonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserJsonUtils.class);

    /**
     * Given an Java input Reader (containing the JSON content),
     *    parse the JSON into a valid User
     * @param reader   the Java Reader containing the JSON to parse
     * @return User       OneLogin POJO representation of User
     */
    public static User parse(final Reader reader) throws IOException {
        if (reader == null) {
            throw new IOException("JSON Parse Failed: Reader is null");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        final JsonParser parser = factory.createParser(reader);
        return UserJsonUtils.parse(parser);
    }


    /**
     * Given an Jackson JsonParser,
     *    parse the JSON into a valid User
     * @param parser   the Java Jackson JsonParser
     * @return User       OneLogin POJO representation of User
     */
    public static User parse(final JsonParser parser)
            throws IOException {

        // Accepts two shapes: a flat object of static field names and custom attribute names, or
        // an object whose "user" key holds OneLogin field names plus a nested "custom" object.
        if (parser == null) {
            throw new IOException("JSON Parse Failed: JsonParser is null");
        }

        // The parser may already sit on START_OBJECT, as when UserListJsonUtils hands over each
        // array element; only a parser with no current token is advanced.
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

        // create a User Builder (attempt to decouple User from JSON reading)
        User.Builder builder = new User.Builder();

        String fieldName = null;

        // The first END_OBJECT met ends the loop; this is the object's own end only because flat
        // values are scalars and the "user" branch consumes its nested object fully.
        while (parser.nextToken() != JsonToken.END_OBJECT && (parser.getCurrentToken() != null)) {
            fieldName = parser.getCurrentName();

            if ("user".equals(fieldName)) {
                //  a wrapped User (with OneLogin field names and a nested "custom" object)
                parser.nextToken();
                // This replaces the builder, so flat fields read before "user" are discarded,
                // while keys after it, such as "result", are added to the wrapped user's builder.
                builder = parseWithOlFieldNames(parser);

            } else {   // parse a User, flattened to key/value pairs
                // is this a static field name
                User.StaticField sf = User.StaticField.getByFieldName(fieldName);

                if (sf != null) {
                    parser.nextToken();
                    // handle null value (skip)
                    if (!parser.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
                        // Non-string scalars are stored as their text, e.g. 3333 becomes "3333"
                        // and true becomes "true".
                        builder.setField(sf, parser.getText());
                    }

                } else {    //  non-OneLogin reserved field (e.g., a custom attribute)
                    parser.nextToken();
                    if (!parser.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
                        // Every key not matching a static field name is kept as a custom
                        // attribute, so unrelated envelope keys land here too.
                        builder.setField(fieldName, parser.getText());
                    }
                }
            }
        }

        // to construct the User object
        return builder.build();
    }


    /**
     * Special case User parsing for JSON Users with OneLogin field names and an embedded
     *   "custom" object
     *
     * @param parser  Java Jackson Parser
     * @return User.Builder   the builder holding the parsed fields
     * @throws IOException IOException
     */
    private static User.Builder parseWithOlFieldNames(final JsonParser parser)
            throws IOException {

        // Expects the parser on the wrapped user's START_OBJECT and leaves it on that object's
        // END_OBJECT, so the caller's loop resumes after it.
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser,
                    "JSON Parse Failed: First User JSON token is not a START_OBJECT",
                    parser.getCurrentLocation());
        }

        // create a User Builder
        User.Builder builder = new User.Builder();

        // get the OneLogin Field names
        final User.StaticField[] sFields = User.StaticField.values();
        // Keyed by OneLogin field name and rebuilt per call; if two static fields shared a
        // OneLogin name, the later enum constant would win.
        final HashMap<String, User.StaticField> olKeyFields = new HashMap<>(sFields.length);
        for (User.StaticField sf : sFields) {
            olKeyFields.put(sf.getOneLoginFieldName(), sf);
        }

        String fieldName = null;

        while (parser.nextToken() != JsonToken.END_OBJECT && (parser.getCurrentToken() != null)) {
            fieldName = parser.getCurrentName();

            // is this a static field name
            User.StaticField sf = olKeyFields.get(fieldName);

            if (sf != null) {
                parser.nextToken();
                // handle null value (skip)
                if (!parser.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
                    builder.setField(sf, parser.getText());
                }

            } else if ("custom".equals(fieldName)) { //  A nested Object
                // nextTextValue advances exactly one token like nextToken; only the new current
                // token is used, not the returned text.
                parser.nextTextValue();
                if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                    throw new JsonParseException(parser,
                            "JSON Parse Failed: Token after \"custom\" JSON token is not a START_OBJECT",
                            parser.getCurrentLocation());
                }

                // Stream through each key/value pair that are User Custom Attributes
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String customFieldName = parser.getCurrentName();
                    parser.nextToken();
                    if (!parser.getCurrentToken().equals(JsonToken.VALUE_NULL)) {
                        builder.setField(customFieldName, parser.getText());
                    }
                }

            } else {
                // unrecognized field: log and skip
                parser.nextToken();
                // An object or array value is skipped whole, so the loop stays in step.
                LOGGER.warn("Ignoring unrecognized User field: " + fieldName + "=" + parser.getText());
                parser.skipChildren();
            }
        }

        return builder;
    }

    
    /**
     * Given a OneLogin User and a directory Id, serialize it to JSON
     *
     * @param user        OneLogin User
     * @param directoryId Directory Id associated with User's creation
     * @param writer      Java Writer to write JSON to
     * @throws IOException IOException
     */
    public static void write(final User user, final String directoryId, final Writer writer) throws IOException {
        // The overload flushes the generator but it is never closed, so the Writer stays open and
        // owned by the caller.
        if (user == null) {
            throw new IOException("JSON write failed: null User");
        }
        if (writer == null) {
            throw new IOException("JSON write failed: null Writer");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        JsonGenerator generator = factory.createGenerator(writer);
        UserJsonUtils.write(user, directoryId, generator);
        generator = null;
    }


    /**
     * Serialize a OneLogin User and a directory Id into a Java JsonGenerator
     *
     * @param user        OneLogin User
     * @param directoryId Directory Id associated with User's creation
     * @param generator   Java JsonGenerator instance
     * @throws IOException IOException
     */
    public static void write(final User user, final String directoryId, final JsonGenerator generator) throws IOException {
        if (user == null) {
            throw new IOException("JSON write failed: null User");
        }
        if (generator == null) {
            throw new IOException("JSON write failed: null JsonGenerator");
        }

        // Writes {"user":{static fields by OneLogin name, "status", "directory_id",
        // "custom":{...}}}, the wrapped form that parse accepts via the "user" key.
        generator.writeStartObject();
        generator.writeFieldName("user");
        generator.writeStartObject();

        // write the static fields
        Map<String, String> staticFieldMap = user.getStaticFieldMap();
        for (String key : staticFieldMap.keySet()) {
             // Every static map key must be a name getByFieldName knows; otherwise the lookup
             // returns null and this line throws NullPointerException.
             generator.writeStringField(User.StaticField.getByFieldName(key).getOneLoginFieldName(), staticFieldMap.get(key));
        }

        if (user.getStatus() != null) {
            generator.writeStringField("status", user.getStatus().toString());
        }
        // directory_id is always written, as JSON null when directoryId is null, whereas status is
        // omitted when null.
        generator.writeStringField("directory_id", directoryId);
        generator.writeObjectFieldStart("custom");
        // write the custom fields
        Map<String, String> customFieldMap = user.getCustomFieldMap();
        for (String key : customFieldMap.keySet()) {
            // A null custom value is written as JSON null, which parse then skips, so the
            // attribute does not come back.
            generator.writeStringField(key, customFieldMap.get(key));
        }
        generator.writeEndObject();
        generator.writeEndObject();
        generator.writeEndObject();
        generator.flush();
    }


    /**
     * Special TEST Method: use to compare two Users
     *
     * @param user1 User 1
     * @param user2 User 2
     * @param printStream PrintStream to print to
     */
    public static void printDiff(final User user1, final User user2, final PrintStream printStream) {
        if (user1 == null) {
            throw new NullPointerException("user1 is null");
        }
        if (user2 == null) {
            throw new NullPointerException("user2 is null");
        }
        if (printStream == null) {
            throw new NullPointerException("PrintWriter is null");
        }

        // Prints only differences, so identical users give just the START and END lines; values in
        // user1's maps must be non-null since equals is called on them.
        printStream.println("--- START User DIFF ---");

        // static fields
        final Map<String, String> staticFieldMap1 = user1.getStaticFieldMap();
        final Map<String, String> staticFieldMap2 = user2.getStaticFieldMap();

        for (String key : staticFieldMap1.keySet()) {
            String v1 = staticFieldMap1.get(key);
            String v2 = staticFieldMap2.get(key);
            if (v2 == null) {
                printStream.println(String.format("static field: %s: user1='%s', user2=NOT PRESENT", key, v1));
            } else if (!v1.equals(v2)) {
                printStream.println(String.format("static field: %s: user1='%s', user2='%s'", key, v1, v2));
            }
        }
        // check for fields in user2 but not in user1
        for (String key : staticFieldMap2.keySet()) {
            String v1 = staticFieldMap1.get(key);
            if (v1 == null) {
                printStream.println(String.format("static field: %s: user1=NOT PRESENT, user2='%s'", key,
                        staticFieldMap2.get(key)));
            }
        }


        final Map<String, String> customFieldMap1 = user1.getCustomFieldMap();
        final Map<String, String> customFieldMap2 = user2.getCustomFieldMap();

        for (String key : customFieldMap1.keySet()) {
            String v1 = customFieldMap1.get(key);
            String v2 = customFieldMap2.get(key);
            // A key missing from user2 is printed here with user2='null' rather than NOT PRESENT
            // as in the static loop.
            if (!v1.equals(v2)) {
                printStream.println(String.format("custom field: %s: user1='%s', user2='%s'", key, v1, v2));
            }
        }

        // check for custom fields in user2 but not in user1
        for (String key : customFieldMap2.keySet()) {
            String v1 = customFieldMap1.get(key);
            if (v1 == null) {
                printStream.println(String.format("custom field: %s: user1=NOT PRESENT, user2='%s'", key,
                        customFieldMap2.get(key)));
            }
        }
        if (user1.hashCode() != user2.hashCode()) {
            printStream.println(String.format("hashCode: user1=%d, user2=%d", user1.hashCode(), user2.hashCode()));
        }

        printStream.println("--- END User DIFF ---");
    }
}
