/*
 * Part of the stand-in of the cloud service (stubs/), not the real service: its in-memory state,
 * seeded from stubs/data and changed only by what the connector and the operator send.
 */
package com.talvalor.ldc.stubs;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationJsonUtils;
import com.talvalor.ldc.config.FieldConfig;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.UserUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud service's state: the connector's configuration and token, the cloud users, and
 * everything the connector has sent (capabilities, OUs, fields, events, health reports, the
 * external ids of provisioned users, deletes).
 */
public class CloudState {

    private final String token;
    private final JSONObject configuration;
    private final Map<Long, JSONObject> users = new TreeMap<>();
    private final Set<Long> pending = new LinkedHashSet<>();
    private long lastId;
    private JSONObject capabilities;
    private JSONArray ous = new JSONArray();
    private JSONArray fields = new JSONArray();
    private final JSONArray events = new JSONArray();
    private final JSONArray health = new JSONArray();
    private final JSONArray provisioned = new JSONArray();
    private final JSONArray deleted = new JSONArray();
    private final JSONArray deleteCandidates = new JSONArray();
    private BooleanSupplier registered = () -> false;

    /** Reads connector.json (the token), configuration.json and users.json from dataDir. */
    public CloudState(Path dataDir) throws IOException {
        this.token = read(dataDir.resolve("connector.json")).getString("token");
        this.configuration = read(dataDir.resolve("configuration.json"));
        JSONArray seeded = read(dataDir.resolve("users.json")).getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            putCloudUser(seeded.getJSONObject(i));
        }
    }

    private static JSONObject read(Path file) throws IOException {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        o.remove("_about");
        return o;
    }

    void setRegistered(BooleanSupplier registered) {
        this.registered = registered;
    }

    public String token() {
        return token;
    }

    public synchronized String apiKey() {
        return configuration.optString("api_key");
    }

    public synchronized String directoryId() {
        return configuration.optString("directory_id");
    }

    /** The configuration as configuration.json answers it, with the capabilities received as codes (1 enabled, 0 not). */
    public synchronized JSONObject configuration() {
        JSONObject c = new JSONObject(configuration.toString());
        if (capabilities != null) {
            JSONObject codes = new JSONObject();
            for (String name : capabilities.keySet()) {
                codes.put(name, capabilities.optBoolean(name) ? 1 : 0);
            }
            c.put("capabilities", codes);
        }
        return c;
    }

    /** Merges the given keys into the configuration. */
    public synchronized void updateConfiguration(JSONObject changes) {
        for (String key : changes.keySet()) {
            configuration.put(key, changes.get(key));
        }
    }

    synchronized void storeCapabilities(JSONObject received) {
        capabilities = received;
    }

    /** Adds a cloud user when it has no id, else changes the user with that id; returns the stored user. */
    public synchronized JSONObject putCloudUser(JSONObject user) {
        JSONObject stored;
        if (user.has("id")) {
            stored = users.get(user.getLong("id"));
            if (stored == null) {
                throw new NoSuchElementException("no cloud user with id " + user.get("id"));
            }
        } else {
            stored = new JSONObject().put("id", ++lastId);
            users.put(lastId, stored);
        }
        merge(stored, user);
        return new JSONObject(stored.toString());
    }

    private static void merge(JSONObject stored, JSONObject changes) {
        for (String key : changes.keySet()) {
            if ("custom".equals(key) && stored.has("custom")) {
                JSONObject custom = changes.getJSONObject("custom");
                for (String name : custom.keySet()) {
                    stored.getJSONObject("custom").put(name, custom.get(name));
                }
            } else if (!"id".equals(key)) {
                stored.put(key, changes.get(key));
            }
        }
    }

    /** Marks a cloud user to be handed out once by users.json?users_to_update=true. */
    public synchronized void markForUpdate(long id) {
        if (!users.containsKey(id)) {
            throw new NoSuchElementException("no cloud user with id " + id);
        }
        pending.add(id);
    }

    synchronized JSONArray takePending() {
        JSONArray ids = new JSONArray(pending);
        pending.clear();
        return ids;
    }

    /** The user as users/{id}.json answers it: its id, the static fields by their cloud names, and custom. */
    synchronized JSONObject user(long id) {
        JSONObject stored = users.get(id);
        if (stored == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        for (User.StaticField sf : User.StaticField.values()) {
            if (stored.has(sf.getOneLoginFieldName())) {
                out.put(sf.getOneLoginFieldName(), String.valueOf(stored.get(sf.getOneLoginFieldName())));
            }
        }
        out.put("custom", stored.optJSONObject("custom") != null ? stored.getJSONObject("custom") : new JSONObject());
        return out;
    }

    /**
     * A user sent by the connector (POST users): added, or changed when a user with its
     * external_id exists. Refused with the reason when external_id or a field that the
     * configuration marks required is empty.
     */
    synchronized long upsertUser(JSONObject user) {
        FieldsConfiguration fc = parsedConfiguration().getSyncConfiguration().getFieldsConfiguration();
        User u = toUser(user, null);
        if (u.get(User.StaticField.EXTERNAL_ID) == null || u.get(User.StaticField.EXTERNAL_ID).isEmpty()) {
            throw new IllegalArgumentException("external_id is required");
        }
        for (FieldConfig f : fc.getRequiredFieldConfigList()) {
            String v = u.get(f.getFieldName());
            if (v == null || v.trim().isEmpty()) {
                throw new IllegalArgumentException(f.getFieldName() + " is required");
            }
        }
        JSONObject changes = new JSONObject(user.toString());
        changes.remove("directory_id");
        changes.put("delete_candidate", false);
        for (JSONObject stored : users.values()) {
            if (u.get(User.StaticField.EXTERNAL_ID).equals(stored.optString("external_id"))) {
                merge(stored, changes);
                return stored.getLong("id");
            }
        }
        return putCloudUser(changes).getLong("id");
    }

    /** A page of the users linked to the directory (external_id and dn set), ids above fromId, with digests. */
    synchronized JSONArray syncUsers(long fromId, int pageSize) {
        Configuration c = parsedConfiguration();
        boolean advanced = Boolean.TRUE.equals(c.isAdvancedMode());
        FieldsConfiguration fc = c.getSyncConfiguration().getFieldsConfiguration();
        JSONArray page = new JSONArray();
        for (JSONObject stored : users.values()) {
            if (page.length() >= pageSize) {
                break;
            }
            if (stored.getLong("id") <= fromId || stored.optString("external_id").isEmpty()
                    || stored.optString("distinguished_name").isEmpty() || stored.optBoolean("delete_candidate")) {
                continue;
            }
            page.put(new JSONObject()
                    .put("onelogin_id", stored.getLong("id"))
                    .put("external_id", stored.getString("external_id"))
                    .put("dn", stored.getString("distinguished_name"))
                    .put("digest", UserUtils.computeMD5Digest(toUser(stored, fc), advanced, fc)));
        }
        return page;
    }

    /**
     * The stored user as the project's User, from the cloud field names. With fc given, only the
     * custom fields the configuration names are kept, as the directory's copy of the user has.
     */
    private static User toUser(JSONObject stored, FieldsConfiguration fc) {
        User.Builder b = new User.Builder();
        for (User.StaticField sf : User.StaticField.values()) {
            Object v = stored.opt(sf.getOneLoginFieldName());
            if (v != null && v != JSONObject.NULL) {
                b.setField(sf, String.valueOf(v));
            }
        }
        JSONObject custom = stored.optJSONObject("custom");
        if (custom != null) {
            for (String name : custom.keySet()) {
                if (!custom.isNull(name) && (fc == null || fc.isDefined(name))) {
                    b.setField(name, String.valueOf(custom.get(name)));
                }
            }
        }
        return b.build();
    }

    private Configuration parsedConfiguration() {
        try {
            return ConfigurationJsonUtils.parse(new StringReader(configuration.toString()), "stub");
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in's configuration does not parse", e);
        }
    }

    /** PUT users: each entry names a user by user_id; its external_id is stored when given, and its error_message. */
    synchronized boolean provisioned(JSONArray entries) {
        boolean allKnown = true;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            provisioned.put(e);
            JSONObject stored = users.get(e.optLong("user_id", -1));
            if (stored == null) {
                allKnown = false;
                continue;
            }
            if (!e.optString("external_id").isEmpty()) {
                stored.put("external_id", e.getString("external_id"));
            }
            stored.put("provisioning_error", e.optString("error_message"));
        }
        return allKnown;
    }

    synchronized boolean deleteUser(long id) {
        JSONObject removed = users.remove(id);
        if (removed != null) {
            deleted.put(removed);
        }
        return removed != null;
    }

    synchronized boolean deleteCandidate(long id, String dn) {
        JSONObject stored = users.get(id);
        if (stored == null) {
            return false;
        }
        stored.put("delete_candidate", true);
        deleteCandidates.put(new JSONObject().put("id", id).put("distinguished_name", dn));
        return true;
    }

    synchronized void storeOus(JSONArray received) {
        ous = received;
    }

    synchronized void storeFields(JSONArray received) {
        fields = received;
    }

    synchronized void addEvent(JSONObject event) {
        events.put(event);
    }

    synchronized void addHealthReport(JSONObject report) {
        health.put(report);
    }

    /** Everything at once, as GET /stub/state lists it. */
    public synchronized JSONObject snapshot() {
        JSONObject s = new JSONObject()
                .put("registered", registered.getAsBoolean())
                .put("configuration", configuration())
                .put("capabilities", capabilities != null ? capabilities : JSONObject.NULL)
                .put("users", new JSONArray(users.values()))
                .put("pending", new JSONArray(pending))
                .put("ous", ous)
                .put("fields", fields)
                .put("events", events)
                .put("health", health)
                .put("provisioned", provisioned)
                .put("deleted", deleted)
                .put("delete_candidates", deleteCandidates);
        return new JSONObject(s.toString());
    }
}
