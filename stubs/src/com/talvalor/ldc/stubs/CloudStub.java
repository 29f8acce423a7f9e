/*
 * The stand-in of the cloud service (stubs/), not the real service: it starts the REST API and the
 * operator's endpoints (CloudApi), the socket.io command channel (MuxChannel) and the LDAP
 * directory for runs (StubDirectory), all on 127.0.0.1, with state seeded from stubs/data.
 */
package com.talvalor.ldc.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run it with stubs/run.sh, or start it in-process with {@link #start(int, int, int, Path)}.
 */
public class CloudStub {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudStub.class);

    private final CloudState state;
    private InMemoryDirectoryServer directory;
    private MuxChannel mux;
    private int muxPort;
    private Server http;

    private CloudStub(CloudState state) {
        this.state = state;
    }

    /**
     * Starts the directory on ldapPort, the channel on muxPort and the HTTP side on restPort, with
     * the state seeded from dataDir. The configuration then names the directory's actual port.
     */
    public static CloudStub start(int restPort, int muxPort, int ldapPort, Path dataDir) throws Exception {
        CloudStub stub = new CloudStub(new CloudState(dataDir));
        try {
            stub.directory = StubDirectory.start(ldapPort, dataDir, stub.state.configuration());
            stub.state.updateConfiguration(new JSONObject()
                    .put("ldap_server_host", "127.0.0.1")
                    .put("ldap_server_port", stub.directory.getListenPort()));
            stub.muxPort = muxPort;
            stub.mux = new MuxChannel(muxPort, stub.state::token, stub.state::apiKey);
            stub.mux.start();
            stub.state.setRegistered(stub.mux::isRegistered);
            stub.http = new Server(new InetSocketAddress("127.0.0.1", restPort));
            stub.http.setHandler(new CloudApi(stub));
            stub.http.start();
        } catch (Exception e) {
            stub.stop();
            throw e;
        }
        LOGGER.info("cloud service stand-in: REST and operator http://127.0.0.1:{}/, channel port {}, LDAP ldap://127.0.0.1:{} ({}), data {}",
                stub.restPort(), muxPort, stub.directory.getListenPort(),
                stub.state.configuration().getString("base_dn"), dataDir.toAbsolutePath());
        return stub;
    }

    /** Stops whatever has started. */
    public void stop() {
        if (http != null) {
            try {
                http.stop();
            } catch (Exception e) {
                LOGGER.warn("stopping the HTTP side", e);
            }
        }
        if (mux != null) {
            mux.stop();
        }
        if (directory != null) {
            directory.shutDown(true);
        }
    }

    public CloudState state() {
        return state;
    }

    public MuxChannel mux() {
        return mux;
    }

    public InMemoryDirectoryServer directory() {
        return directory;
    }

    /** The port the HTTP side listens on. */
    public int restPort() {
        return ((ServerConnector) http.getConnectors()[0]).getLocalPort();
    }

    /** The port the channel listens on. */
    public int muxPort() {
        return muxPort;
    }

    /** Options: --rest-port N --mux-port N --ldap-port N --data DIR (defaults 8700, 8701, 8389, stubs/data). */
    public static void main(String[] args) throws Exception {
        int restPort = 8700;
        int muxPort = 8701;
        int ldapPort = 8389;
        Path data = Paths.get("stubs", "data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--rest-port": restPort = Integer.parseInt(args[i + 1]); break;
                case "--mux-port": muxPort = Integer.parseInt(args[i + 1]); break;
                case "--ldap-port": ldapPort = Integer.parseInt(args[i + 1]); break;
                case "--data": data = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("option " + args[args.length - 1] + " needs a value");
        }
        CloudStub stub = start(restPort, muxPort, ldapPort, data);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        stub.http.join();
    }
}
