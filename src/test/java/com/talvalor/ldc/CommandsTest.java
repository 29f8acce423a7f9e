/*
 * Starts one connector with deletion, SSHA hashing and RFC 3062 password modify enabled, and waits
 * until bob.berg's external id reaches the cloud. Each command is then sent through the server's
 * channel with send, and the test checks the reply and the directory. The tests run in the given
 * Order and build on one another: bob's password changes at 2, he is disabled at 4 and deleted at
 * 10, and the connector is demoted and promoted at 11. Reordering them or running one alone can
 * change the results.
 */
package com.talvalor.ldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.testsupport.ConnectorRun;
import com.unboundid.ldap.sdk.LDAPException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Each command of the channel sent to one running connector; the later ones change its role. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    /**
     * These are the entries the tests bind as and change. BOB is deleted at Order 10, so no later
     * test can use him.
     */
    static final String ALICE = "uid=alice.anders,ou=Engineering,dc=example,dc=com";
    static final String BOB = "uid=bob.berg,ou=Sales,dc=example,dc=com";
    static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        run = ConnectorRun.start("ldc.sync.interval=3600", "ldc.ldap.delete=true",
                "ldc.ldap.user.password.hash.algorithm=SSHA", "ldc.ldap.user.password.modify.rfc3062.enabled=true");
        run.await(() -> !run.cloudUser("bob.berg").optString("external_id").isEmpty(), 30);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    @Test
    @Order(1)
    void authReq() throws Exception {
        // Result and reason are joined into one string so a single assert checks both: a wrong
        // password gives reason 2, an unknown DN reason 11.
        assertEquals("ok", send("auth_req", new JSONObject().put("dn", ALICE).put("pass", "alice-secret")).get("result"));
        JSONObject wrong = send("auth_req", new JSONObject().put("dn", ALICE).put("pass", "nope"));
        assertEquals("failed 2", wrong.get("result") + " " + wrong.get("reason"));
        JSONObject unknown = send("auth_req", new JSONObject().put("dn", "uid=nobody,ou=Sales,dc=example,dc=com").put("pass", "x"));
        assertEquals("failed 11", unknown.get("result") + " " + unknown.get("reason"));
    }

    @Test
    @Order(2)
    void pwdchangeReq() throws Exception {
        assertEquals("ok", send("pwdchange_req", new JSONObject().put("dn", BOB).put("pass", "bob-secret").put("newpass", "bob-new")).get("result"));
        // Binding straight against the directory proves the new password took effect and the old
        // one no longer works. The repeat with the old password then fails because that password
        // is no longer current.
        assertTrue(binds(BOB, "bob-new"));
        assertFalse(binds(BOB, "bob-secret"));
        assertEquals("failed", send("pwdchange_req", new JSONObject().put("dn", BOB).put("pass", "bob-secret").put("newpass", "x")).get("result"));
    }

    @Test
    @Order(3)
    void pwdresetReqByDnAndEmailSendsTheNewPasswordThroughPasswordModify() throws Exception {
        assertEquals("ok", send("pwdreset_req", new JSONObject().put("dn", ALICE).put("pass", "by-dn")).get("result"));
        // The entry holds exactly the sent password, not a hash of it.
        assertEquals("by-dn", run.entry(ALICE).getAttributeValue("userPassword"));
        assertTrue(binds(ALICE, "by-dn"));
        // Looks the user up by email instead of DN; an email that matches nobody fails.
        assertEquals("ok", send("pwdreset_req", new JSONObject().put("email", "alice.anders@example.com").put("pass", "by-mail")).get("result"));
        assertTrue(binds(ALICE, "by-mail"));
        assertEquals("failed", send("pwdreset_req", new JSONObject().put("email", "nobody@example.com").put("pass", "x")).get("result"));
    }

    @Test
    @Order(4)
    void userSetStatusReq() throws Exception {
        // Status 3 and status 2 set ds-pwp-account-disabled to TRUE, and status 1 removes it. The
        // user can be named by DN or by external-id, and an unknown DN fails.
        assertEquals("ok", send("user_set_status_req", new JSONObject().put("dn", BOB).put("status", "3")).get("result"));
        assertEquals("TRUE", run.entry(BOB).getAttributeValue("ds-pwp-account-disabled"));
        assertEquals("ok", send("user_set_status_req", new JSONObject().put("dn", BOB).put("status", "1")).get("result"));
        assertNull(run.entry(BOB).getAttributeValue("ds-pwp-account-disabled"));
        String externalId = run.cloudUser("bob.berg").getString("external_id");
        assertEquals("ok", send("user_set_status_req", new JSONObject().put("external-id", externalId).put("status", "2")).get("result"));
        assertEquals("TRUE", run.entry(BOB).getAttributeValue("ds-pwp-account-disabled"));
        assertEquals("failed", send("user_set_status_req", new JSONObject().put("dn", "uid=nobody,ou=Sales,dc=example,dc=com").put("status", "1")).get("result"));
    }

    @Test
    @Order(5)
    void pingAndServerConnected() throws Exception {
        // Two pings are sent, with cmd taken from one reply and profile from the other.
        assertEquals("pong ACTIVE", send("ping", new JSONObject()).get("cmd") + " " + send("ping", new JSONObject()).get("profile"));
        JSONObject ack = send("server_connected", new JSONObject());
        assertEquals("server_connected_ack ok Connected to: 127.0.0.1", ack.get("cmd") + " " + ack.get("result") + " " + ack.get("reason"));
        // shutDown(true) stops the test directory and closes its open connections. The finally
        // block restarts listening even if the wait fails, so later tests still have a directory.
        run.stub.directory().shutDown(true);
        try {
            // The connector's pooled connection sees the closed socket a moment after the shutdown.
            run.await(() -> !"ok".equals(reply("server_connected").get("result")), 10);
            ack = send("server_connected", new JSONObject());
        } finally {
            run.stub.directory().startListening();
        }
        // During the outage the reply carries result error with reason 0.
        assertEquals("error 0", ack.get("result") + " " + ack.get("reason"));
    }

    @Test
    @Order(6)
    void statusReportSetLogLevelAndHealthCheckAreNoOps() throws Exception {
        for (String cmd : new String[] {"status_report_req", "set_log_level", "health_check_req"}) {
            JSONObject reply = send(cmd, new JSONObject());
            assertEquals("failed", reply.get("result"));
            assertTrue(reply.getString("reason").startsWith("NoOp Command"));
        }
    }

    @Test
    @Order(7)
    void commandWithoutItsIdGetsTheFailedReplyAndTheConnectorGoesOn() throws Exception {
        // An id of JSON null still gets a reply that names the command, with result failed.
        JSONObject reply = send("auth_req", new JSONObject().put("id", JSONObject.NULL).put("dn", ALICE).put("pass", "x"));
        assertEquals("auth_req failed", reply.get("cmd") + " " + reply.get("result"));
        // Without dn the handler itself answers, with an error.
        assertEquals("error", send("auth_req", new JSONObject().put("pass", "x")).get("result"));
        assertEquals("ok", send("ping", new JSONObject()).get("result"));
    }

    @Test
    @Order(8)
    void updateUsersAndSynchronizeUsersStartTheirPasses() throws Exception {
        // erin.cloud is marked pending on the server, and the pass that update_users starts must
        // clear the pending list.
        run.stub.state().markForUpdate(run.cloudUser("erin.cloud").getLong("id"));
        assertEquals("ok", send("update_users", new JSONObject()).get("result"));
        run.await(() -> run.stub.state().snapshot().getJSONArray("pending").isEmpty(), 30);
        // hal.hart exists only in the directory, so only the pass that synchronize_users starts
        // can give him an external id in the cloud.
        run.stub.directory().add("dn: uid=hal.hart,ou=Sales,dc=example,dc=com", "objectClass: inetOrgPerson",
                "uid: hal.hart", "cn: Hal Hart", "sn: Hart", "givenName: Hal", "mail: hal.hart@example.com");
        assertEquals("ok", send("synchronize_users", new JSONObject()).get("result"));
        run.await(() -> !run.cloudUser("hal.hart").optString("external_id").isEmpty(), 30);
    }

    @Test
    @Order(9)
    void reloadConfigTakesTheNewOusIntoTheNextPass() throws Exception {
        // carl.cole appears only after the reload adds Contractors to the ous, so he sits outside
        // Engineering and Sales.
        run.stub.state().updateConfiguration(new JSONObject().put("ous", new JSONArray().put(ou("Engineering"))
                .put(ou("Sales")).put(ou("Contractors"))));
        assertEquals("ok", send("reload_config", new JSONObject()).get("result"));
        run.await(() -> !run.cloudUser("carl.cole").optString("external_id").isEmpty(), 30);
    }

    @Test
    @Order(10)
    void userDeletedAndDeleteUser() throws Exception {
        JSONObject bob = new JSONObject().put("external-id", run.cloudUser("bob.berg").getString("external_id")).put("dn", BOB);
        // user_deleted answers ok but leaves bob's entry in place.
        assertEquals("ok", send("user_deleted", bob).get("result"));
        assertEquals(BOB, run.entry(BOB).getDN());
        // delete_user acts only when every field is outbound; the reloaded pass refills the sync cache first.
        JSONArray fields = new JSONArray();
        for (String name : new String[] {"givenname", "sn", "mail", "uid"}) {
            fields.put(new JSONObject().put("name", name).put("outbound", true));
        }
        run.stub.state().updateConfiguration(new JSONObject().put("fields", fields));
        // The count is taken before reload_config, so the wait below needs a cache load newer than
        // any already logged.
        int loads = count("Done loading SyncUser cache");
        send("reload_config", new JSONObject());
        run.await(() -> count("Done loading SyncUser cache") > loads, 30);
        assertEquals("ok", send("delete_user", bob).get("result"));
        // The deletion can finish after the reply, so the test polls until the entry is gone.
        run.await(() -> run.entry(BOB) == null, 30);
    }

    @Test
    @Order(11)
    void demoteAndPromoteWithTheRightTokenOnly() throws Exception {
        // A wrong token leaves the role ACTIVE; the demote with no token field is the one that
        // answers ok.
        send("demote", new JSONObject().put("token", "wrong"));
        assertEquals("ACTIVE", ping());
        assertEquals("ok", send("demote", new JSONObject()).get("result"));
        run.await(() -> "PASSIVE".equals(ping()), 30);
        // A standby connector runs no pass, so nothing takes the pending user.
        run.stub.state().markForUpdate(run.cloudUser("erin.cloud").getLong("id"));
        send("synchronize_users", new JSONObject());
        send("promote", new JSONObject().put("token", "wrong"));
        // A fixed wait, because the test checks that nothing happens: the role stays PASSIVE and
        // the pending user stays pending.
        Thread.sleep(3000);
        assertEquals("PASSIVE", ping());
        assertFalse(run.stub.state().snapshot().getJSONArray("pending").isEmpty());
        assertEquals("ok", send("promote", new JSONObject()).get("result"));
        // After the promote the connector is ACTIVE again, and its pass clears the pending user.
        run.await(() -> "ACTIVE".equals(ping()) && run.stub.state().snapshot().getJSONArray("pending").isEmpty(), 30);
    }

    private static JSONObject ou(String name) {
        return new JSONObject().put("name", "ou=" + name + ",dc=example,dc=com");
    }

    private static int count(String line) {
        try {
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // is the number of occurrences. For example, "xAyA" split on "A" gives three pieces,
            // which is two matches. The line is read as a regex.
            return run.log().split(line, -1).length - 1;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject send(String cmd, JSONObject fields) throws Exception {
        // Sends the command through the server's channel and waits up to 30000 for the reply
        // object.
        return run.stub.mux().send(cmd, fields, 30000);
    }

    private static String ping() {
        return reply("ping").getString("profile");
    }

    /**
     * Wraps checked exceptions in IllegalStateException so reply and ping can run inside await's
     * BooleanSupplier lambdas, which cannot throw them.
     */
    private static JSONObject reply(String cmd) {
        try {
            return send(cmd, new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean binds(String dn, String password) {
        try {
            // Binds on a connection taken straight from the test directory, bypassing the
            // connector. Any LDAPException, such as one from a wrong password, counts as false.
            run.stub.directory().getConnection().bind(dn, password);
            return true;
        } catch (LDAPException e) {
            return false;
        }
    }
}
