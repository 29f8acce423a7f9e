/*
 * Starts one connector whose user object classes include extensibleObject, makes givenName, sn,
 * title and userPassword outbound and mail and uid inbound, reloads, and waits until alice.anders
 * has an external id. provision stores cloud users on the server, marks them pending and sends
 * update_users. Each test then polls the directory or the cloud for the outcome. The last test
 * instead builds its own API and LDAP clients and sync workers against the same server and
 * directory.
 */
package com.talvalor.ldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.api.LdcV2ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClientConfig;
import com.talvalor.ldc.common.http.HttpClientProviderConfig;
import com.talvalor.ldc.config.ApiConfiguration;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationJsonUtils;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.config.OnPremSyncConfiguration;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.event.StdNotificationServiceManager;
import com.talvalor.ldc.ldap.UnboundIdLdapClient;
import com.talvalor.ldc.ldap.UnboundIdLdapClientConfig;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.sync.UserSyncWorkerService;
import com.talvalor.ldc.testsupport.ConnectorRun;
import com.unboundid.ldap.sdk.Entry;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cloud users written into the directory on update_users, against one connector run. */
class ProvisioningTest {

    static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        // The last of these object classes is checked on an added entry in the first test.
        run = ConnectorRun.start("ldc.sync.interval=3600", "ldc.ldap.uc=inetOrgPerson,organizationalPerson,person,top,extensibleObject");
        // Outbound fields, so that provisioning writes them; the field names as the directory spells them.
        run.stub.state().updateConfiguration(new JSONObject().put("fields", new JSONArray()
                .put(field("givenName", true)).put(field("sn", true)).put(field("title", true))
                .put(field("userPassword", true)).put(field("mail", false)).put(field("uid", false))));
        // reload_config makes the connector take the new field settings. Its reply is not checked;
        // the wait below covers it.
        run.stub.mux().send("reload_config", new JSONObject(), 30000);
        run.await(() -> !run.cloudUser("alice.anders").optString("external_id").isEmpty(), 30);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    @Test
    void addsNewCloudUserThatBindsAndReportsItsExternalId() throws Exception {
        String dn = "uid=dana.dunn,ou=Engineering,dc=example,dc=com";
        // The password arrives as the custom field userPassword. The bind at the end throws
        // LDAPException, failing the test, if the password was not written in a usable form.
        provision(user("Dana", "Dunn", "dana.dunn", dn).put("custom", new JSONObject().put("userPassword", "dana-secret")));
        run.await(() -> !run.cloudUser("dana.dunn").optString("external_id").isEmpty(), 30);
        Entry e = run.entry(dn);
        assertEquals("Dana", e.getAttributeValue("givenName"));
        assertTrue(e.hasObjectClass("extensibleObject"));
        // The external id reported to the cloud is the entry's entryUUID.
        assertEquals(e.getAttributeValue("entryUUID"), run.cloudUser("dana.dunn").getString("external_id"));
        run.stub.directory().getConnection().bind(dn, "dana-secret");
    }

    @Test
    void modifiesUserTheDirectoryHolds() throws Exception {
        // Only id and lastname are sent, and the pass rewrites sn on alice's existing entry.
        provision(new JSONObject().put("id", run.cloudUser("alice.anders").getLong("id")).put("lastname", "Anders-Moss"));
        run.await(() -> "Anders-Moss".equals(run.entry("uid=alice.anders,ou=Engineering,dc=example,dc=com").getAttributeValue("sn")), 30);

        // erin.cloud has no userPassword, in the cloud nor in the entry once added: her modify must still go through.
        String erin = "uid=erin.cloud,ou=Engineering,dc=example,dc=com";
        long id = run.cloudUser("erin.cloud").getLong("id");
        // The first update adds erin, who has no entry yet; the second then modifies her title.
        provision(new JSONObject().put("id", id));
        run.await(() -> run.entry(erin) != null, 30);
        provision(new JSONObject().put("id", id).put("custom", new JSONObject().put("title", "Lead Analyst")));
        run.await(() -> "Lead Analyst".equals(run.entry(erin).getAttributeValue("title")), 30);
        assertFalse(run.entry(erin).hasAttribute("userPassword"));
    }

    @Test
    void refusedUserIsReportedAndTheNextOneIsStillAdded() throws Exception {
        String refused = "uid=ed.nosn,ou=Sales,dc=example,dc=com";
        // Without a last name the entry lacks sn and cn, which inetOrgPerson requires.
        provision(user("Ed", null, "ed.nosn", refused), user("Fay", "Ford", "fay.ford", "uid=fay.ford,ou=Sales,dc=example,dc=com"));
        run.await(() -> run.entry("uid=fay.ford,ou=Sales,dc=example,dc=com") != null
                && run.stub.state().snapshot().getJSONArray("events").toString().contains(refused), 30);
        JSONArray events = run.stub.state().snapshot().getJSONArray("events");
        // Every recorded event that mentions the refused DN must carry type 307. The await above
        // already ensured at least one such event exists.
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).toString().contains(refused)) {
                assertEquals(307, events.getJSONObject(i).getInt("event_type_id"));
            }
        }
    }

    @Test
    void restartedSyncWorkersStillAddUsersBothWays() throws Exception {
        // Parses the configuration the server currently holds, the same one the running connector
        // reads.
        Configuration conf = ConfigurationJsonUtils.parse(new StringReader(run.stub.state().configuration().toString()), "1.0.0");
        // Apart from the sync settings, this on-premises configuration is empty: null API values,
        // and LDAP and services settings built from empty Properties.
        OnPremConfiguration onPrem = new OnPremConfiguration("1.0.0", false,
                new OnPremApiConfiguration(null, null, null, null, null, null, 0, false, false, null),
                new OnPremLdapConfiguration(new Properties()), new OnPremSyncConfiguration(30, 4, false),
                new OnPremServicesConfiguration(new Properties()));
        ApiConfiguration api = new ApiConfiguration.Builder().setApiKey(run.stub.state().apiKey())
                .setDirectoryId(run.stub.state().directoryId()).build();
        // The API client talks plain HTTP to the server's REST port with its API key and directory
        // id. Both clients are started before the workers that use them.
        LdcV2ApiClient apiClient = new LdcV2ApiClient(new LdcV2ApiClientConfig("http://127.0.0.1:" + run.stub.restPort() + "/",
                false, api, new HttpClientProviderConfig.Builder().tlsProtocolName("TLSv1.2").build("test")));
        UnboundIdLdapClient ldapClient = new UnboundIdLdapClient(
                new UnboundIdLdapClientConfig(onPrem.getLdapConfiguration(), conf.getLdapConfiguration(), false));
        apiClient.start();
        ldapClient.start();
        UserSyncWorkerService workers = new UserSyncWorkerService(onPrem, conf, new MutableLdapConnectorStatus(),
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), apiClient, ldapClient, new StdNotificationServiceManager(onPrem));
        workers.start();
        // A running service is stopped, not one whose control thread has yet to make its dispatchers.
        Thread.sleep(1000);
        // Stopping and starting again exercises a restart; the adds below are expected to go
        // through on the restarted workers.
        workers.stop();
        workers.start();
        try {
            String gus = "uid=gus.gray,ou=Engineering,dc=example,dc=com";
            // gus.gray goes to the directory through LDAP provisioning, and hana.hill goes to the
            // cloud through the cloud user sync service with external id x-hana. The await checks
            // both directions.
            workers.getLdapProvisioningService().queueForAdd(new User.Builder().setField(User.StaticField.DN, gus)
                    .setField(User.StaticField.GIVENNAME, "Gus").setField(User.StaticField.SN, "Gray").build());
            workers.getOneLoginUserSyncService().queueForAdd(new User.Builder().setField(User.StaticField.EXTERNAL_ID, "x-hana")
                    .setField(User.StaticField.DN, "uid=hana.hill,ou=Sales,dc=example,dc=com").setField(User.StaticField.UID, "hana.hill")
                    .setField(User.StaticField.MAIL, "hana.hill@example.com").build());
            run.await(() -> run.entry(gus) != null && "x-hana".equals(run.cloudUser("hana.hill").optString("external_id")), 30);
        } finally {
            // Stops the workers before the clients they use, in reverse order of start, even when
            // the wait fails.
            workers.stop();
            ldapClient.stop();
            apiClient.stop();
        }
    }

    private static void provision(JSONObject... users) throws Exception {
        for (JSONObject u : users) {
            // putCloudUser returns the stored user with its id, which markForUpdate puts on the
            // pending list.
            run.stub.state().markForUpdate(run.stub.state().putCloudUser(u).getLong("id"));
        }
        assertEquals("ok", run.stub.mux().send("update_users", new JSONObject(), 30000).getString("result"));
    }

    private static JSONObject user(String first, String last, String uid, String dn) {
        // org.json's put removes a key whose value is null, so a null last name leaves lastname
        // out entirely.
        return new JSONObject().put("firstname", first).put("lastname", last).put("email", uid + "@example.com")
                .put("ldap_uid", uid).put("distinguished_name", dn);
    }

    private static JSONObject field(String name, boolean outbound) {
        return new JSONObject().put("name", name).put("outbound", outbound);
    }
}
