package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.model.User;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 *   The "users" API uses a  "streaming" mechanism to process the JSON Users array
 *   Listed below is the structure of the JSON that it expects, "streams" thru the JSON,
 *   and processing each individual User as it is parsed
 *
 *  { "users": [
 *      { "id": 343, "directory_id": 123032,
 *              "user": { "username": "asmith",
 *                  "email": "asmith@mail.example",
 *                  "otp_device_id": 3333,
 *                  "otp_device_name": "OneLogin Protect"
 *                  "distinguished_name": undefined,
 *                  "cn": "asmith",
 *                  "status": "Active",
 *                  "state": "deleted"
 *                  },
 *           "result": true
 *      } ] }
 */

public class UserListJsonUtils {

    /**
     * Given a Java input Reader (containing the JSON content), initiate the parsing of the Users
     *    by handing off the parsing to {@link UserJsonUtils#parse(JsonParser)}
     * @param reader   the Java Reader containing the JSON to parse
     * @return List<User>   List User POJO representation of User
     */
    public static List<User> parse(final Reader reader) throws IOException {

        // Collects every object found directly inside any array of the top-level object, in order;
        // an object with no arrays gives an empty list.
        final List<User> users = new ArrayList<User>();

        boolean inUserArray = false;

        if (reader == null) {
            throw new IOException("JSON Parse Failed: Reader is null");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        final JsonParser parser = factory.createParser(reader);

        if (parser == null) {
            throw new IOException("JSON Parse Failed: JsonParser is null");
        }

        if (!parser.hasCurrentToken()) {
            parser.nextToken();
            if (!parser.hasCurrentToken()) {
                throw new JsonParseException(parser, "JSON Parse Failed: first token is not available",
                        parser.getCurrentLocation());
            }
        }

        // the first JSON token must be a START_OBJECT
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException(parser,
                    "JSON Parse Failed: First User JSON token is not a START_OBJECT",
                    parser.getCurrentLocation());
        }
        // Steps past the outer START_OBJECT so the loop's END_OBJECT test refers to the outer
        // object's end, not its opening.
        parser.nextToken();

        // Stream through each array element [User]
        while ((parser.getCurrentToken() != null) && (parser.getCurrentToken() != JsonToken.END_OBJECT)) {
            if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                inUserArray = true;
            } else if (parser.getCurrentToken() == JsonToken.END_ARRAY) {
                inUserArray = false;
            }
            // Any top-level array switches this on, not only "users"; END_ARRAY switches it off,
            // so scalar keys like "result" between arrays are ignored.
            if (inUserArray) {
                if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                    // hand off parsing User to the UserJsonUtil JSON parser
                    final User user = UserJsonUtils.parse(parser);
                    users.add(user);
                }
            }
            parser.nextToken();
        }

        return users;
    }
}
