/*
 * Part of the stand-in of the cloud service (stubs/): its socket.io command channel.
 */
package com.talvalor.ldc.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.talvalor.ldc.connector.event.smux.PayloadJsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cloud service's socket.io channel, speaking the protocol of socket.io-client 1.x. It
 * accepts the connector's "register" when the token matches, sends it commands as "message"
 * events and matches its "message" replies by message-id.
 */
public class MuxChannel {

    private static final Logger LOGGER = LoggerFactory.getLogger(MuxChannel.class);

    /**
     * The fields that each command's handler decrypts with EncodingUtils.decrypt256(apiKey, iv, value).
     * These commands also carry the "iv", which the handlers read from the payload.
     */
    private static final Map<String, List<String>> ENCRYPTED_FIELDS = new HashMap<>();

    static {
        ENCRYPTED_FIELDS.put("auth_req", Collections.singletonList("pass"));
        ENCRYPTED_FIELDS.put("pwdchange_req", Arrays.asList("pass", "newpass"));
        ENCRYPTED_FIELDS.put("pwdreset_req", Collections.singletonList("pass"));
        ENCRYPTED_FIELDS.put("user_set_status_req", Collections.singletonList("dn"));
        ENCRYPTED_FIELDS.put("delete_user", Arrays.asList("external-id", "dn"));
        ENCRYPTED_FIELDS.put("user_deleted", Arrays.asList("external-id", "dn"));
    }

    private final int port;
    private final Supplier<String> token;
    private final Supplier<String> apiKey;
    private final AtomicLong counter = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    private SocketIOServer server;
    private volatile SocketIOClient registered;

    /**
     * @param port the port to listen on, on 127.0.0.1
     * @param token the connector token that "register" must carry
     * @param apiKey the api_key of the stand-in's configuration, from which the encryption key is derived
     */
    public MuxChannel(int port, Supplier<String> token, Supplier<String> apiKey) {
        this.port = port;
        this.token = token;
        this.apiKey = apiKey;
    }

    public void start() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);

        server = new SocketIOServer(config);
        server.addConnectListener(client ->
                LOGGER.info("mux: connection from " + client.getRemoteAddress() + " (session " + client.getSessionId() + ")"));
        server.addDisconnectListener(client -> {
            LOGGER.info("mux: disconnected " + client.getRemoteAddress() + " (session " + client.getSessionId() + ")");
            if (registered != null && registered.getSessionId().equals(client.getSessionId())) {
                registered = null;
                LOGGER.info("mux: the registered connector is gone");
            }
        });
        server.addEventListener("register", Object.class, (client, data, ackRequest) -> {
            String expected = token.get();
            if (expected != null && expected.equals(String.valueOf(data))) {
                registered = client;
                LOGGER.info("mux: register accepted from " + client.getRemoteAddress() + " (session " + client.getSessionId() + ")");
            } else {
                LOGGER.warn("mux: register refused from " + client.getRemoteAddress() + ": wrong token");
                client.sendEvent("Error", "register refused: invalid token");
            }
        });
        server.addEventListener("message", Object.class, (client, data, ackRequest) -> onReply(data));
        server.start();
        LOGGER.info("mux: listening on 127.0.0.1:" + port);
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        registered = null;
        LOGGER.info("mux: stopped");
    }

    /** Whether a connector has registered with the right token and is still connected. */
    public boolean isRegistered() {
        SocketIOClient client = registered;
        return client != null && client.isChannelOpen();
    }

    /**
     * Sends a command with plain field values (the channel encrypts those that the connector
     * decrypts) and returns the connector's reply payload. The message is
     * {"message-id": "msg-N", "payload": {"cmd": cmd, "id": "cmd-N", "token": the connector token,
     * "iv": (for the commands with encrypted fields), ...fields}}; a field given here overrides
     * id or token.
     */
    public JSONObject send(String cmd, JSONObject fields, long timeoutMillis) throws Exception {
        SocketIOClient client = registered;
        if (client == null) {
            throw new IllegalStateException("no connector is registered");
        }
        long n = counter.incrementAndGet();
        String messageId = "msg-" + n;

        // Every payload names its connector by token; promote and demote check it.
        JSONObject payload = new JSONObject().put("cmd", cmd).put("id", "cmd-" + n).put("token", token.get());
        if (fields != null) {
            for (String name : fields.keySet()) {
                payload.put(name, fields.get(name));
            }
        }
        List<String> encrypted = ENCRYPTED_FIELDS.get(cmd);
        if (encrypted != null) {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            payload.put("iv", Base64.encodeBase64String(iv));
            for (String name : encrypted) {
                if (payload.has(name)) {
                    payload.put(name, encrypt256(apiKey.get(), iv, payload.getString(name)));
                }
            }
        }
        JSONObject message = new JSONObject().put("message-id", messageId).put("payload", payload);

        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        pending.put(messageId, reply);
        try {
            LOGGER.info("mux: command " + messageId + ": " + PayloadJsonUtils.getPayloadTokenMasked(payload));
            client.sendEvent("message", message.toMap());
            return reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("mux: no reply to " + messageId + " (" + cmd + ") within " + timeoutMillis + " ms");
            throw e;
        } finally {
            pending.remove(messageId);
        }
    }

    private void onReply(Object data) {
        if (!(data instanceof Map)) {
            LOGGER.warn("mux: ignoring a message that is not a JSON object: " + data);
            return;
        }
        JSONObject message = new JSONObject((Map<?, ?>) data);
        String messageId = message.optString("message-id", null);
        JSONObject payload = message.optJSONObject("payload");
        LOGGER.info("mux: reply " + messageId + " (" + message.optString("type") + "): "
                + (payload == null ? "no payload" : PayloadJsonUtils.getPayloadTokenMasked(payload)));
        CompletableFuture<JSONObject> reply = messageId == null ? null : pending.get(messageId);
        if (reply == null) {
            LOGGER.warn("mux: no command waits for message-id " + messageId);
            return;
        }
        reply.complete(payload == null ? new JSONObject() : payload);
    }

    /**
     * The inverse of EncodingUtils.decrypt256: AES-256-CBC with the key taken from the first 32
     * characters of the api key's SHA-1 hex digest, the plain text zero-padded to whole blocks
     * (decrypt256 uses NoPadding and trims), Base64-encoded.
     */
    static String encrypt256(String apiKey, byte[] iv, String plain) throws Exception {
        byte[] key = DigestUtils.sha1Hex(apiKey).substring(0, 32).getBytes(StandardCharsets.UTF_8);
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.encodeBase64String(cipher.doFinal(padded));
    }
}
