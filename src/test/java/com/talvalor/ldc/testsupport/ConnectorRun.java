package com.talvalor.ldc.testsupport;

import com.talvalor.ldc.console.Main;
import com.talvalor.ldc.console.StopClient;
import com.talvalor.ldc.stubs.CloudStub;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A connector run for the tests: the cloud service's stand-in in this JVM, and the connector
 * started the way a user starts it, as Main in a child JVM with a site file (-f) that points at
 * the stand-in.
 */
public final class ConnectorRun implements AutoCloseable {

    /** The output and exit status of a finished child JVM. */
    public static final class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    public final CloudStub stub;
    public final Path siteFile;
    public final Path logFile;
    private final Process connector;

    private ConnectorRun(CloudStub stub, Path siteFile, Path logFile, Process connector) {
        this.stub = stub;
        this.siteFile = siteFile;
        this.logFile = logFile;
        this.connector = connector;
    }

    /**
     * Starts the stand-in and the connector, and waits until the connector has registered on the
     * channel. Each extra setting is a "key=value" line for the site file.
     */
    public static ConnectorRun start(String... extraSettings) throws Exception {
        CloudStub stub = CloudStub.start(freePort(), freePort(), freePort(), Paths.get("stubs", "data"));
        try {
            Path dir = Files.createTempDirectory("ldc-run");
            Path siteFile = writeSiteFile(dir, stub, extraSettings);
            Path logFile = dir.resolve("connector.log");
            Process connector = javaProcess(Main.class, "-f", siteFile.toString())
                    .redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
            ConnectorRun run = new ConnectorRun(stub, siteFile, logFile, connector);
            run.await(() -> stub.state().snapshot().optBoolean("registered"), 60);
            return run;
        }
        catch (Exception | AssertionError e) {
            stub.stop();
            throw e;
        }
    }

    /** Writes a location file and a site file for the stand-in into dir, and returns the site file. */
    public static Path writeSiteFile(Path dir, CloudStub stub, String... extraSettings) throws IOException {
        Path location = dir.resolve("location.conf");
        Files.write(location, Arrays.asList(
                "API_BASE_URL=http://127.0.0.1:" + stub.restPort() + "/",
                "MUX_ENDPOINT=http://127.0.0.1",
                "MUX_PORT=" + stub.muxPort()), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>(Arrays.asList(
                "ldc.api.token=" + stub.state().token(),
                "ldc.api.location.file=" + location.toString().replace('\\', '/'),
                "ldc.admin.server.port=" + freePort()));
        lines.addAll(Arrays.asList(extraSettings));
        Path siteFile = dir.resolve("ldc.conf");
        Files.write(siteFile, lines, StandardCharsets.UTF_8);
        return siteFile;
    }

    /** Waits up to the given seconds for the condition, failing the test when it never holds. */
    public void await(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s; connector log:\n" + log());
            }
            if (!connector.isAlive()) {
                throw new AssertionError("connector exited with " + connector.exitValue() + "; log:\n" + log());
            }
            Thread.sleep(200);
        }
    }

    /** The directory's entry with its operational attributes, or null when there is none. */
    public Entry entry(String dn) {
        try {
            return stub.directory().getEntry(dn, "*", "+");
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's cloud user with that ldap_uid, or an empty object. */
    public JSONObject cloudUser(String uid) {
        JSONArray users = stub.state().snapshot().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (uid.equals(users.getJSONObject(i).optString("ldap_uid"))) {
                return users.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /** The connector's output so far. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
    }

    /** Stops the connector with StopClient and the same site file, and returns Main's exit status. */
    public int stop() throws Exception {
        Result stop = java(StopClient.class, "-f", siteFile.toString());
        if (!connector.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("connector did not stop; StopClient said:\n" + stop.out + "\nlog:\n" + log());
        }
        return connector.exitValue();
    }

    @Override
    public void close() throws Exception {
        connector.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        stub.stop();
    }

    /** Runs a main class of the project in a child JVM to its end. */
    public static Result java(Class<?> mainClass, String... args) throws Exception {
        Process process = javaProcess(mainClass, args).redirectErrorStream(true).start();
        process.getOutputStream().close();
        byte[] out = readAll(process);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass.getSimpleName() + " did not end");
        }
        return new Result(process.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    public static ProcessBuilder javaProcess(Class<?> mainClass, String... args) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = process.getInputStream().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
