/*
 * Streams a JSON document and collects the integers of its first array, whatever key or nesting
 * holds that array. Each call builds a new Jackson parser over the given Reader.
 */
package com.talvalor.ldc.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class UserIdListJsonUtils {

    public static List<Integer> parse(final Reader reader) throws IOException {

        if (reader == null) {
            throw new IOException("JSON Parse Failed: Reader is null");
        }

        final JsonFactory factory = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
        final JsonParser parser = factory.createParser(reader);

        if (parser == null) {
            throw new IOException("JSON Parse Failed: JsonParser is null");
        }

        // Primes the parser, so empty input has no first token and is rejected.
        if (!parser.hasCurrentToken()) {
            parser.nextToken();
            if (!parser.hasCurrentToken()) {
                throw new JsonParseException(parser, "JSON Parse Failed: first token is not available",
                        parser.getCurrentLocation());
            }
        }

        // parser must be positioned at the start of a JSON array:
        // make sure Parser is positioned at the first START_ARRAY token
        while (!parser.isClosed() && (parser.getCurrentToken() != JsonToken.START_ARRAY)) {
            // Reads past any tokens before the first START_ARRAY, so {"ids": [1]} is consumed up
            // to the '['.
            parser.nextToken();
        }

        List<Integer> userList = new ArrayList<Integer>();

        // Input with no array gives an empty list rather than an error.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            // Stream through each array element; add a User ID
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // Each element is converted with getValueAsInt, so [3, "7", true] gives 3, 7, 1,
                // and a value that can't be converted, such as null or "x", gives 0.
                userList.add(parser.getValueAsInt());
            }
        }

        return userList;
    }
}
