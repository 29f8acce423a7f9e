/*
 * Runs sync passes of the connector against CloudStub and its directory, then checks how a refused
 * user is handled. The first test starts the connector with a 15 s interval and static groups. It
 * waits for the first pass to send alice and bob, then for a pass that finds both unchanged. It
 * then changes bob's mail, deletes alice and requests a sync over the channel. The second test
 * calls the add worker directly, through an LdcV2ApiClient, with a user who has no mail.
 */
package com.talvalor.ldc.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.api.LdcV2ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClientConfig;
import com.talvalor.ldc.common.http.HttpClientProviderConfig;
import com.talvalor.ldc.config.ApiConfiguration;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.ldap.StaticGroupServiceFactory;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.stubs.CloudStub;
import com.talvalor.ldc.testsupport.ConnectorRun;
import com.talvalor.ldc.util.UserUtils;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SyncPassTest {

    static final String ALICE = "uid=alice.anders,ou=Engineering,dc=example,dc=com";
    static final String BOB = "uid=bob.berg,ou=Sales,dc=example,dc=com";

    /** The user the connector sent for this DN, as the stand-in holds it. */
    static JSONObject sent(CloudStub stub, String dn) {
        for (Object o : stub.state().snapshot().getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (dn.equals(u.optString("distinguished_name")) && u.has("external_id")) {
                return u;
            }
        }
        return null;
    }

    static boolean logHas(ConnectorRun run, String line) {
        try {
            // Wraps the IOException so the check can be used inside the BooleanSupplier given to
            // await.
            return run.log().contains(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void passesSendTheSelectedUsersThenTheChangedOneAndTheOneThatLeft() throws Exception {
        try (ConnectorRun run = ConnectorRun.start("ldc.sync.interval=15", "ldc.ldap.group.search.type=static",
                "ldc.ldap.group.service.static.factory.class=" + StaticGroupServiceFactory.class.getName())) {
            CloudStub stub = run.stub;
            run.await(() -> sent(stub, ALICE) != null && sent(stub, BOB) != null, 60);
            JSONObject alice = sent(stub, ALICE);
            // external_id must be the entryUUID that the directory holds for alice.
            assertEquals(stub.directory().getEntry(ALICE, "entryUUID").getAttributeValue("entryUUID"), alice.get("external_id"));
            // Joining the fields with spaces lets one assertion cover the names, mail, static
            // group and the telephoneNumber custom attribute.
            assertEquals("Alice Anders alice.anders@example.com cn=developers,ou=Groups,dc=example,dc=com +1 555 0101",
                    alice.get("firstname") + " " + alice.get("lastname") + " " + alice.get("email") + " "
                            + alice.get("member_of") + " " + alice.getJSONObject("custom").get("telephoneNumber"));
            // A user under ou=Contractors must never be sent.
            assertNull(sent(stub, "uid=carl.cole,ou=Contractors,dc=example,dc=com"));
            // The next pass, at the interval, finds both digests unchanged.
            run.await(() -> logHas(run, "update(0), delete(0): unchanged(2)"), 40);

            stub.directory().modify(BOB, new Modification(ModificationType.REPLACE, "mail", "bob@new.example.com"));
            stub.directory().delete(ALICE);
            // CloudStub sends synchronize_users over the channel and waits up to 30000 ms for a
            // reply whose result must be ok.
            assertEquals("ok", stub.mux().send("synchronize_users", new JSONObject(), 30000).get("result"));
            run.await(() -> sent(stub, ALICE) == null && "bob@new.example.com".equals(sent(stub, BOB).get("email")), 60);
            // The triggered pass counts bob's new mail as one update and alice's removal as one
            // delete, with nothing unchanged.
            assertTrue(logHas(run, "add(0), update(1), delete(1): unchanged(0)"));
        }
    }

    @Test
    void aUserRefusedWith422IsKeptInvalidAndReportedByAnEvent() throws Exception {
        // Only the REST port is used here, but start still takes three free ports and the data
        // directory.
        CloudStub stub = CloudStub.start(ConnectorRun.freePort(), ConnectorRun.freePort(), ConnectorRun.freePort(),
                Paths.get("stubs", "data"));
        try {
            ApiConfiguration api = new ApiConfiguration.Builder().setApiKey(stub.state().apiKey())
                    .setDirectoryId(stub.state().directoryId()).build();
            LdcV2ApiClient client = new LdcV2ApiClient(new LdcV2ApiClientConfig("http://127.0.0.1:" + stub.restPort() + "/",
                    false, api, new HttpClientProviderConfig.Builder().tlsProtocolName("TLSv1.2").build("test")));
            client.start();
            // The user has an external id and a DN but no mail, so CloudStub answers the add with
            // 422.
            User noMail = new User.Builder().setField(User.StaticField.EXTERNAL_ID, "x-1")
                    .setField(User.StaticField.DN, "uid=dora,ou=Sales,dc=example,dc=com").build();
            Map<String, SyncUser> valid = new HashMap<>();
            Map<String, SyncUser> invalid = new HashMap<>();
            // The worker runs on the test thread with a one-user queue and fills the valid and
            // invalid maps itself.
            new StdOneLoginUserSyncWorkerService.AddUserSyncWorkerFactory().createWithUserList(client,
                    new ArrayDeque<>(Collections.singleton(noMail)), valid, invalid, false, null, new CancelFlag()).run();
            client.stop();
            assertTrue(valid.isEmpty());
            // The refused user is kept in invalid under its external id, with the same digest
            // computeMD5Digest gives for it.
            assertEquals(UserUtils.computeMD5Digest(noMail, false, null), invalid.get("x-1").getDigest());
            // The refusal also reaches CloudStub as an event.
            assertTrue(stub.state().snapshot().getJSONArray("events").toString()
                    .contains("Failed to add user with uuid: x-1 : mail is required"));
        } finally {
            stub.stop();
        }
    }
}
