/*
 * Part of the stand-in of the cloud service (stubs/): its socket.io command channel.
 */
package com.talvalor.ldc.stubs;

import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The cloud service's socket.io channel, speaking the protocol of socket.io-client 1.x. It
 * accepts the connector's "register" when the token matches, sends it commands as "message"
 * events and matches its "message" replies by message-id.
 */
public class MuxChannel {

    /**
     * @param port the port to listen on, on 127.0.0.1
     * @param token the connector token that "register" must carry
     * @param apiKey the api_key of the stand-in's configuration, from which the encryption key is derived
     */
    public MuxChannel(int port, Supplier<String> token, Supplier<String> apiKey) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void start() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void stop() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a connector has registered with the right token and is still connected. */
    public boolean isRegistered() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Sends a command with plain field values (the channel encrypts those that the connector
     * decrypts) and returns the connector's reply payload.
     */
    public JSONObject send(String cmd, JSONObject fields, long timeoutMillis) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
