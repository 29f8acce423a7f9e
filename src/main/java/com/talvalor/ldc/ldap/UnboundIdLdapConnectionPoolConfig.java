/*
 * Holds the settings for the LDAP connection pool wrapper: a name, parallel host and port lists,
 * an SSL flag, bind and base DNs, the server-set type, timeouts, pool sizes and a verbose flag.
 * Instances come only from Builder.build, because the constructor is private. build checks the
 * name, hosts and ports, and switches SINGLE to FAILOVER when several hosts were added. The pool
 * wrapper reads the values through the getters when it creates its pool, turning the lists into
 * arrays.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.config.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundIdLdapConnectionPoolConfig {

    // Enumerations
    public enum ServerSetType {
        SINGLE("SINGLE"),
        FAILOVER("FAILOVER"),
        ROUNDROBIN("ROUNDROBIN");

        private final String name;

        private ServerSetType(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    // DEFAULTS
    public static final ServerSetType DEFAULT_SINGLE_SERVER_SET_TYPE = ServerSetType.SINGLE;
    public static final ServerSetType DEFAULT_MULTIPLE_SERVER_SET_TYPE = ServerSetType.FAILOVER;
    /**
     * The connection timeout is an int because the pool wrapper passes it to
     * setConnectTimeoutMillis, and the response timeout is a long for setResponseTimeoutMillis.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000; // 5 seconds in millis
    public static final long DEFAULT_RESPONSE_TIMEOUT = 5000l; // 5 seconds in millis
    /**
     * By default two connections are opened when the pool is created, and the pool holds at most
     * five.
     */
    public static final int DEFAULT_INITIAL_CONNECTIONS = 2;
    public static final int DEFAULT_MAX_CONNECTIONS = 5;

    private static final Logger LOGGER =
            LoggerFactory.getLogger(UnboundIdLdapConnectionPoolConfig.class);

    private final String name;

    /**
     * Parallel lists: the host at index i pairs with the port at index i, and they stay aligned
     * because addHostAndPort adds to both or to neither.
     */
    private final List<String> connectionHostList;
    private final List<Integer> connectionPortList;

    private final boolean useSSL;

    /**
     * The pool wrapper binds only when both bindDN and bindPassword are non-null.
     */
    private final String bindDN;
    private final String bindPassword;
    /**
     * Stored and returned as given; the pool wrapper does not read it.
     */
    private final String baseDN;

    private final ServerSetType serverSetType;
    private final int connectionTimeout;
    private final long responseTimeout;
    private final int initialConnections;
    private final int maxConnections;

    /**
     * Turns on the pool wrapper's extra debug logging of pool statistics, pool name, creation time
     * and connection details.
     */
    private boolean verbose;

    /**
     * Private, so every instance passes through Builder.build's checks; the lists are stored as
     * passed, not copied.
     */
    private UnboundIdLdapConnectionPoolConfig(
            final String name,
            final List<String> connectionHostList,
            final List<Integer> connectionPortList,
            final boolean useSSL,
            final String bindDN,
            final String bindPassword,
            final String baseDN,
            final ServerSetType serverSetType,
            final int connectionTimeout,
            final long responseTimeout,
            final int initialConnections,
            final int maxConnections,
            final boolean verbose) {
        super();

        this.name = name;
        this.connectionHostList = connectionHostList;
        this.connectionPortList = connectionPortList;
        this.useSSL = useSSL;
        this.bindDN = bindDN;
        this.bindPassword = bindPassword;
        this.baseDN = baseDN;
        this.serverSetType = serverSetType;
        this.connectionTimeout = connectionTimeout;
        this.responseTimeout = responseTimeout;
        this.initialConnections = initialConnections;
        this.maxConnections = maxConnections;
        this.verbose = verbose;
    }

    public String getName() {
        return this.name;
    }

    public String[] getConnectionHosts() {
        // Returns a new array on each call, in the order the hosts were added.
        return this.connectionHostList.toArray(new String[connectionHostList.size()]);
    }

    public int[] getConnectionPorts() {
        // Unboxes into a new int array with the same length and order as getConnectionHosts, so
        // index i of both names one server.
        int[] portArray = new int[this.connectionPortList.size()];
        for(int i = 0; i < portArray.length; i++) {
            Integer portInteger = this.connectionPortList.get(i);
            portArray[i] = portInteger.intValue();
        }
        return portArray;
    }

    public boolean getSSL() {
        return this.useSSL;
    }

    public String getBindDN() {
        return this.bindDN;
    }

    public String getBindPassword() {
        return this.bindPassword;
    }

    public String getBaseDN() {
        return this.baseDN;
    }

    public ServerSetType getServerSetType() {
        return this.serverSetType;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public long getResponseTimeout() {
        return this.responseTimeout;
    }

    public int getInitialConnections() {
        return this.initialConnections;
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    /**
     * Implementation of the Builder pattern. Used to create immutable instances of the config
     */
    public static final class Builder {

        /**
         * Filled only through addHostAndPort, which keeps both lists the same length.
         */
        private List<String> hostList;
        private List<Integer> portList;

        private boolean sslFlag;

        private String bindDN;
        private String bindPassword;
        private String baseDN;

        private ServerSetType serverSetType;
        private int connectionTimeout;
        private long responseTimeout;
        private int initialConnections;
        private int maxConnections;
        private boolean verbose;

        /**
         * Defaults: no SSL, no bind, SINGLE, 5000 ms for both timeouts, and 2 initial and 5
         * maximum connections; verbose keeps Java's default of false.
         */
        public Builder() {
            this.sslFlag = false;

            this.bindDN = null;
            this.bindPassword = null;
            this.baseDN = null;

            this.serverSetType = DEFAULT_SINGLE_SERVER_SET_TYPE;
            this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
            this.responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
            this.initialConnections = DEFAULT_INITIAL_CONNECTIONS;
            this.maxConnections = DEFAULT_MAX_CONNECTIONS;

            this.hostList = new ArrayList<String>();
            this.portList = new ArrayList<Integer>();
        }

        public UnboundIdLdapConnectionPoolConfig build(final String name)
                throws ConfigurationException {
            // A name made only of spaces is rejected just like null or an empty string.
            if ((name == null) || "".equals(name.trim())) {
                throw new ConfigurationException(
                        "null or empty LDAP connection pool name");
            }

            // At least one host is required, and since hosts only arrive through addHostAndPort,
            // each one already has a matching port.
            if (hostList.size() == 0) {
                throw new ConfigurationException(
                        "No LDAP server host/port provided: at least one required");
            }
            else {
                for (String host : hostList) {
                    if ((host == null) || "".equals(host.trim())) {
                        throw new ConfigurationException("null or empty host name/IP addressd");
                    }
                }
                // Only ports below 1 are rejected; there is no upper bound, so any positive int
                // passes.
                for (Integer port : portList) {
                    if (port.intValue() < 1) {
                        throw new ConfigurationException(
                                "Invalid LDAP server port number: " + port.intValue());
                    }
                }
                // Correct serverSetType if necessary
                if ((this.hostList.size() > 1) && this.serverSetType.equals(ServerSetType.SINGLE)) {
                    // For example, two hosts with the default SINGLE become FAILOVER, while an
                    // explicit ROUNDROBIN or a single host is left as set. The change is written
                    // into the builder, so later builds keep FAILOVER.
                    this.serverSetType = ServerSetType.FAILOVER;
                }
            }

            return new UnboundIdLdapConnectionPoolConfig(
                    name,
                    hostList,
                    portList,
                    this.sslFlag,
                    this.bindDN,
                    this.bindPassword,
                    this.baseDN,
                    this.serverSetType,
                    this.connectionTimeout,
                    this.responseTimeout,
                    this.initialConnections,
                    this.maxConnections,
                    this.verbose);
        }

        public Builder addHostAndPort(final String host, final int port) {
            // Invalid pairs are dropped with a warning instead of an exception, so a builder given
            // only invalid hosts fails later in build with the "No LDAP server host/port provided"
            // error.
            if ((host == null) || "".equals(host.trim())) {
                LOGGER.warn("Ignoring addHostAndPort request: host value is null or empty");
                return this;
            }
            if (port < 1) {
                LOGGER.warn("Ignoring addHostAndPort request: invalid fport value: " + port);
                return this;
            }

            // Both lists grow together, which keeps host i paired with port i.
            this.hostList.add(host);
            this.portList.add(Integer.valueOf(port));
            return this;
        }

        /**
         * When true, the pool wrapper creates one SSLSocketFactory and uses it for every server in
         * the set.
         */
        public Builder ssl(boolean sslFlag) {
            this.sslFlag = sslFlag;
            return this;
        }

        public Builder bindDN(final String bindDN) {
            this.bindDN = bindDN;
            return this;
        }

        public Builder bindPassword(final String bindPassword) {
            this.bindPassword = bindPassword;
            return this;
        }

        public Builder baseDN(final String baseDN) {
            this.baseDN = baseDN;
            return this;
        }

        public Builder serverSetType(final ServerSetType serverSetType) {
            this.serverSetType = serverSetType;
            return this;
        }

        /**
         * In milliseconds, passed to setConnectTimeoutMillis; the response timeout below is passed
         * to setResponseTimeoutMillis.
         */
        public Builder connectionTimeout(final int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder responseTimeout(final long responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        /**
         * Both pool sizes go straight to the LDAPConnectionPool constructor; build does not
         * compare them with each other.
         */
        public Builder initialConnections(final int initialConnections) {
            this.initialConnections = initialConnections;
            return this;
        }

        public Builder maxConnnections(final int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder verbose(final boolean verbose) {
            this.verbose = verbose;
            return this;
        }
    }

}
