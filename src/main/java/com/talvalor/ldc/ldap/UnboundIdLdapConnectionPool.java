/*
 * Wraps an UnboundID LDAPConnectionPool in a start/stop lifecycle, and hands out and takes back
 * pooled connections. startConnectionPool builds the pool from the config object: timeouts,
 * optional SSL, a single, failover or round-robin server set, and an optional simple bind. It only
 * logs its failures, so start and getConnection judge success by whether a pool exists with at
 * least one available connection. The started flag gates the release and pool-access methods,
 * while getConnection instead starts the pool lazily when the flag is false. Callers pair each
 * getConnection with releaseConnection, or with releaseUnusableConnection when the connection has
 * failed.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the UnboundID LDAP connection pool editon
 *
 */
public class UnboundIdLdapConnectionPool implements Lifecycle {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnboundIdLdapConnectionPool.class);

    private final UnboundIdLdapConnectionPoolConfig config;

    /**
     * Stays null until the first pool is created, is replaced on each successful
     * startConnectionPool call, and is set back to null by destroy.
     */
    private LDAPConnectionPool connectionPool;

    /**
     * True only after a pool was created with at least one available connection; stop resets it,
     * destroy does not.
     */
    private boolean started;

    public UnboundIdLdapConnectionPool(
            final UnboundIdLdapConnectionPoolConfig config) throws ConfigurationException {
        super();

        // Rejecting null here lets every other method read config without its own null check.
        if (config == null) {
            throw new ConfigurationException("null UnboundIdLdapConnectionPoolConfig");
        }

        this.config = config;
        this.started = false;
    }

    @Override
    public void start() throws LifecycleException {
        LOGGER.debug("Starting UnboundID connection pooling service");

        // startConnectionPool throws no checked exceptions; on failure it logs and leaves
        // connectionPool as it was, so success is judged by the check below.
        startConnectionPool();
        if ((this.connectionPool == null)
         || (this.connectionPool.getCurrentAvailableConnections() <= 0)) {

            // Failure is logged, not thrown: started stays false, and a later getConnection
            // retries the start.
            LOGGER.error("UnboundID LDAP Connection Pool Service NOT started");
        }
        else {
            this.started = true;
            LOGGER.debug("UnboundID LDAP Connection Pool Service started");
        }
    }

    @Override
    public void stop() throws LifecycleException {
        LOGGER.info("Stopping UnboundID LDAP Connection Pool Service.");

        // Stopping twice, or stopping before a successful start, throws rather than closing
        // anything.
        if (this.started == false) {
            throw new LifecycleException("Service has not been started, cannot stop service");
        }

        if(connectionPool != null) {
            // The closed pool stays referenced; a later lazy start in getConnection closes it
            // again and then replaces it with a new one.
            connectionPool.close();
        }

        this.started = false;
        LOGGER.info("UnboundID LDAP Connection Pool Service stopped");
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public boolean isAlive() {
        // Aliveness is just the started flag; the health of the pool's connections is not checked.
        return isStarted();
    }

    public void destroy() {
        // Drops the pool reference without closing it or clearing started, so getConnection
        // afterwards reaches the null check below instead of restarting.
        this.connectionPool = null;
    }

    public LDAPConnection getConnection() throws LifecycleException, LDAPException {
        // Lazy start with the same creation and availability check as start, but here a failure is
        // thrown as LifecycleException so the caller gets no connection.
        if (this.started == false) {
            LOGGER.warn("Connection pool not started, attempting to start");

            startConnectionPool();
            if ((this.connectionPool == null)
             || (this.connectionPool.getCurrentAvailableConnections() <= 0)) {

                LOGGER.error("UnboundID LDAP Connection Pool Service NOT started");
                throw new LifecycleException("Service could not be started at this time");
            }

            this.started = true;
            LOGGER.debug("UnboundID LDAP Connection Pool Service started");
        }

        // Reached when started is still true but destroy has cleared the pool.
        if (connectionPool == null) {
            throw new LifecycleException("LdapConnectionPool is null");
        }

        LOGGER.debug("Getting connection from pool");
        // An LDAPException from the pool, for example when no connection can be obtained,
        // propagates unchanged to the caller.
        LDAPConnection connection = connectionPool.getConnection();
        if(config.isVerbose()) {
            LOGGER.debug("Got connection from pool");
            LOGGER.debug(connectionPool.getConnectionPoolStatistics().toString());
        }

        return connection;
    }

    public void releaseConnection(final LDAPConnection connection)
            throws LifecycleException, LDAPException {
        // Requiring started means a release after stop throws instead of touching the closed pool.
        if (this.started == false) {
            throw new LifecycleException("Service has not been started");
        }
        if (connection == null) {
            throw new LifecycleException("LDAPConnection is null");
        }

        if(config.isVerbose()) {
            // Logged before the release, while this caller still holds the connection.
            LOGGER.debug("Releasing connection:\n\tBound: '"
                         + String.valueOf(connection.getLastBindRequest())
                         + "'\n\tConnected to host: '"
                         + connection.getConnectedAddress()
                         + ":"
                         + connection.getConnectedPort()
                         + "'");
        }
        // Returns the connection for reuse; a connection that hit an error should go through
        // releaseUnusableConnection instead.
        connectionPool.releaseConnection(connection);

        if(config.isVerbose()) {
            LOGGER.debug("Connection released to pool");
            LOGGER.debug(connectionPool.getConnectionPoolStatistics().toString());
        }
    }

    public void releaseUnusableConnection(final LDAPConnection connection)
            throws LifecycleException, LDAPException {
        if (this.started == false) {
            throw new LifecycleException("Service has not been started");
        }
        if (connection == null) {
            throw new LifecycleException("LDAPConnection is null");
        }

        // releaseDefunctConnection closes this connection rather than putting it back for reuse.
        connectionPool.releaseDefunctConnection(connection);
    }

    /**
     * Exposes the raw pool for operations this wrapper does not cover, with the same started and
     * null guards as getConnection but no lazy start.
     */
    public LDAPConnectionPool getLDAPConnectionPool() throws LifecycleException {
        if (this.started == false) {
            throw new LifecycleException("Service has not been started");
        }
        if (this.connectionPool == null) {
            throw new LifecycleException("LDAPConnectionPool is null");
        }

        return this.connectionPool;
    }

    /**
     * Builds a new pool from config and swaps it in; GeneralSecurityException and LDAPException
     * are caught and logged, leaving connectionPool unchanged.
     */
    private void startConnectionPool() {
        try {
            LOGGER.debug("Creating LDAP connection pool");
            SSLSocketFactory sslSocketFactory = null;

            // Connection options.
            final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
            // Both values are in milliseconds, and the config builder defaults each to 5000.
            connectionOptions.setConnectTimeoutMillis(config.getConnectionTimeout());
            connectionOptions.setResponseTimeoutMillis(config.getResponseTimeout());

            // With SSL off the factory stays null, and the server sets then open plain sockets.
            if (config.getSSL()) {
                SSLUtil sslUtil =
                        new SSLUtil();
                // createSSLSocketFactory can throw GeneralSecurityException, which the first catch
                // block below handles.
                sslSocketFactory = sslUtil.createSSLSocketFactory();
            }

            // Create our connection pool, based on the options set in the config object.
            ServerSet serverSet;
            // Creation time is measured from here and reported only in verbose mode.
            long timer = System.currentTimeMillis();
            // Hosts and ports go in as parallel arrays, where index i of each names one server.
            if (config.getServerSetType().equals(UnboundIdLdapConnectionPoolConfig.ServerSetType.FAILOVER)) {
                LOGGER.debug("Using 'FAILOVER' ServerSet for LDAP connection");
                serverSet = new FailoverServerSet(
                        config.getConnectionHosts(),
                        config.getConnectionPorts(),
                        sslSocketFactory,
                        connectionOptions);
            }
            else if (config.getServerSetType().equals(UnboundIdLdapConnectionPoolConfig.ServerSetType.ROUNDROBIN)) {
                LOGGER.debug("Using 'ROUND_ROBIN' ServerSet for LDAP connection");
                serverSet = new RoundRobinServerSet(
                        config.getConnectionHosts(),
                        config.getConnectionPorts(),
                        sslSocketFactory,
                        connectionOptions);
            }
            else { // ServerSetType.SINGLE by default
                LOGGER.debug("Using 'SINGLE' ServerSet for LDAP connection");
                // Only the first host and port are used here; build switches SINGLE to FAILOVER
                // whenever more than one host was added, so a built config with SINGLE has exactly
                // one host.
                String host = config.getConnectionHosts()[0];
                int port = config.getConnectionPorts()[0];
                LOGGER.debug("host: " + host + ":" + port);
                serverSet = new SingleServerSet(
                        host,
                        port,
                        sslSocketFactory,
                        connectionOptions);
            }

            SimpleBindRequest bindRequest = null;
            // A bind happens only when both DN and password are non-null; if either is missing,
            // the pool gets a null bind request and does not authenticate its connections.
            if ((config.getBindDN() != null) && (config.getBindPassword() != null)) {
                bindRequest = new SimpleBindRequest(config.getBindDN(), config.getBindPassword());
            }

            // The constructor opens initialConnections connections and can throw LDAPException;
            // because the new pool is built before the old one is closed, a failed rebuild leaves
            // the existing pool in place.
            final LDAPConnectionPool newPool = new LDAPConnectionPool(
                    serverSet,
                    bindRequest,
                    config.getInitialConnections(),
                    config.getMaxConnections());
            if (connectionPool != null) {
                connectionPool.close();
            }
            connectionPool = newPool;

            connectionPool.setConnectionPoolName(config.getName());
            if (config.isVerbose()) {
                LOGGER.debug("Connection pool name set to: '"
                             + connectionPool.getConnectionPoolName()
                             + "'");
            }

            if (config.isVerbose()) {
                LOGGER.debug("Time to create pool: '"
                             + (System.currentTimeMillis() - timer)
                             + "'");
                LOGGER.debug(connectionPool.getConnectionPoolStatistics().toString());
            }
        }
        catch (final GeneralSecurityException e) {
            LOGGER.error("General security error", e);
        }
        catch (final LDAPException e) {
            LOGGER.error("LDAP error", e);
            // Walks the cause chain. For example, when e is caused by A and A by B, this logs
            // "CAUSE 1" with A's message and then "CAUSE 2" with B's.
            int i = 1;
            Throwable cause = e.getCause();
            while (cause != null) {
                LOGGER.error("LDAP error: CAUSE " + i + ": " + cause.getMessage());
                cause = cause.getCause();
                ++i;
            }
        }
    }

}
