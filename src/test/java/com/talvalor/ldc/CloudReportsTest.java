/*
 * Starts one server on three free ports with data from stubs/data, writes a site file for it,
 * loads the on-premises settings through Main and fetches the configuration once. The static
 * fields share all of this among the tests. Each test drives one part of the connector and reads
 * back what the server recorded, polling with await where delivery runs on other threads.
 */
package com.talvalor.ldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.LdcV2ConfigurationClient;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.StdConfigurationService;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.console.Main;
import com.talvalor.ldc.event.StdNotificationServiceManager;
import com.talvalor.ldc.health.StdHealthServiceManager;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.MutableServiceProvider;
import com.talvalor.ldc.stubs.CloudStub;
import com.talvalor.ldc.testsupport.ConnectorRun;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the connector reports to the cloud, through the services the connector starts, each given
 * the settings Main loads and the configuration the stand-in answers.
 */
class CloudReportsTest {

    static CloudStub stub;
    static OnPremConfiguration onPrem;
    static Configuration config;

    @BeforeAll
    static void start() throws Exception {
        stub = CloudStub.start(ConnectorRun.freePort(), ConnectorRun.freePort(), ConnectorRun.freePort(), Paths.get("stubs", "data"));
        String site = ConnectorRun.writeSiteFile(Files.createTempDirectory("ldc-reports"), stub).toString();
        // loadOnPremConfiguration is private, hence getDeclaredMethod and setAccessible. It is
        // static, so invoke takes null. The array is cast to Object so it is passed as the single
        // String[] argument rather than spread as varargs.
        Method load = Main.class.getDeclaredMethod("loadOnPremConfiguration", String[].class);
        load.setAccessible(true);
        onPrem = (OnPremConfiguration) load.invoke(null, (Object) new String[] {"-f", site});
        StdConfigurationService configService = new StdConfigurationService(onPrem);
        configService.start();
        // The configuration fetched here is the payload of every ReloadedConfigConnectorEvent the
        // tests enqueue.
        config = configService.reloadConfiguration();
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static JSONArray received(String what) {
        // Takes a fresh snapshot on each call, so a condition that calls this sees records
        // arriving while await polls.
        return stub.state().snapshot().getJSONArray(what);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 200 ms apart (about 20 seconds), then asserts once more so that a
        // condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The report the 15-minute loop sends, sent once through the manager's send path. */
    @Test
    void healthReportReachesStandIn() throws Exception {
        StdHealthServiceManager health = new StdHealthServiceManager(onPrem, new MutableServiceProvider());
        // HealthReport is a shared singleton. Clearing its connector id makes the await below pass
        // only after the manager has handled the event and set the id to "stub-connector-1".
        HealthReport.getInstance().setConnectorId(null);
        health.start();
        health.enqueue(new ReloadedConfigConnectorEvent(this, "initial-id", config));
        await(() -> "stub-connector-1".equals(HealthReport.getInstance().getConnectorId()));
        HealthReport.getInstance().setCanReachLDAP(true);
        health.sendHealthReport();
        // Each send starts the next report with the directory's name.
        health.sendHealthReport();
        health.stop();

        // Index 1 is the second report sent, the one built after an earlier send.
        JSONObject sent = received("health").getJSONObject(1);
        assertEquals(stub.state().token(), sent.getString("directory_token"));
        JSONObject report = sent.getJSONObject("report").getJSONObject("healthReport");
        assertEquals("stub-connector-1", report.getString("connectorId"));
        assertEquals("Active", report.getString("profile"));
        assertTrue(report.getString("machineName").length() > 0);
        assertEquals(config.getLdapConfiguration().getBaseDn(),
                report.getJSONObject("entries").getJSONObject("DirectoryHealth").getString("name"));
    }

    /** Events wait until the configuration starts the worker, then arrive with their type ids. */
    @Test
    void eventsReachStandIn() throws Exception {
        StdNotificationServiceManager notifications = new StdNotificationServiceManager(onPrem);
        notifications.start();
        notifications.sendStartEvent();
        notifications.enqueue(new ReloadedConfigConnectorEvent(this, "initial-id", config));
        notifications.enqueue(new ReloadedConfigConnectorEvent(this, "reload", config));
        await(() -> received("events").length() == 2);
        notifications.stop();

        // The start event was sent before any configuration reached the manager, yet it is
        // recorded first, at index 0, with 300. The reload follows at index 1 with 303.
        assertEquals(300, received("events").getJSONObject(0).getInt("event_type_id"));
        assertEquals("LDAP Connector Started", received("events").getJSONObject(0).getString("notes"));
        assertEquals(303, received("events").getJSONObject(1).getInt("event_type_id"));
    }

    /** LdcV2ConfigurationClient's main prints the configuration and sends the capabilities. */
    @Test
    void configurationClientMain() throws Exception {
        String base = "http://127.0.0.1:" + stub.restPort() + "/";
        // Runs the client's main with the server's token and base URL as arguments, then checks
        // its printed output and the capabilities the server recorded.
        ConnectorRun.Result ok = ConnectorRun.java(LdcV2ConfigurationClient.class, stub.state().token(), base);
        assertTrue(ok.out.contains("connectorId=stub-connector-1"), ok.out);
        assertTrue(stub.state().snapshot().getJSONObject("capabilities").getBoolean("authenticate"));

        // With a wrong token the server refuses the configuration call, and main prints the 401
        // status line.
        ConnectorRun.Result refused = ConnectorRun.java(LdcV2ConfigurationClient.class, "wrong", base);
        assertTrue(refused.out.contains("getConfiguration endpoint response: HTTP/1.1 401"), refused.out);
    }
}
