/*
 * Reads a whole JSON stream into a UTF-8 string, logs it at debug level, then maps it with the
 * shared Jackson ObjectMapper into SyncUserListResponse and returns its user list. A null stream
 * fails with IOException before anything is read. Mapping failures are logged and rethrown as
 * JsonParsingException, while failures reading the stream itself surface as plain IOException.
 */
package com.talvalor.ldc.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.response.SyncUserListResponse;
import com.talvalor.ldc.util.ObjectMapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUserListJsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncUserListJsonUtils.class);
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperUtil.getObjectMapper();

    public static List<SyncUser> parse(final InputStream inputStream)
            throws JsonParsingException, IOException {

        if (inputStream==null) {
            throw new IOException("JSON Parse Failed: InputStream is null");
        }

        // The stream is read to its end here, but closing it is left to the caller.
        String json = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());

        LOGGER.debug("Trying to parse digest json: \n" + json);

        try {
            SyncUserListResponse response = OBJECT_MAPPER.readValue(json, SyncUserListResponse.class);

            return  response.getUsers();
        } catch (IOException e) {
            LOGGER.error("Failed to parse JSON: couldn't parse json: " + e.getMessage(), e);

            throw new JsonParsingException("Failed to parse JSON: couldn't parse json: " + e.getMessage(), e);
        }
    }
}
