/*
 * Holds the validated, immutable settings for one HttpClientProvider: endpoint name, pool size,
 * idle and keep-alive timeouts, TLS protocol, proxy settings and verbose flag. The constructor is
 * private, so instances come only from Builder.build(name). The builder starts from the DEFAULT_
 * values and takes overrides through chained setters. Before constructing the object, it clamps
 * each numeric setting into its MIN_/MAX_ range and logs a warning for each change. The provider
 * reads these values through the getters when it builds its pool, client, keep-alive strategy and
 * monitor thread.
 */
package com.talvalor.ldc.common.http;

import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.config.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientProviderConfig
{
    // The minimum number of HTTP connections
    public static final int MIN_CONNECTIONS = 2;
    // The maximum number of HTTP connections
    public static final int MAX_CONNECTIONS = 50;
    // The default number of HTTP connections
    public static final int DEFAULT_MAX_CONNECTIONS = 5;
    // The minimum idle connection timeout (in seconds).
    public static final int MIN_IDLE_CONNECTION_TIMEOUT = 20;
    // The maximum idle connection timeout (in seconds).
    public static final int MAX_IDLE_CONNECTION_TIMEOUT = 120;
    // The default idle connection timeout (in seconds).
    public static final int DEFAULT_IDLE_CONNECTION_TIMEOUT = 30;
    // The minimum HTTP keep-alive time (in seconds).
    public static final int MIN_KEEP_ALIVE_SECONDS = 10;
    // The maximum HTTP keep-alive time (in seconds).
    public static final int MAX_KEEP_ALIVE_SECONDS = 120;
    // The default HTTP keep-alive time (in seconds).
    public static final int DEFAULT_KEEP_ALIVE_SECONDS = 30;
    // The SLF4J logger for this class.
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientProviderConfig.class);
    // This providers application ("end-point") name.
    private final String name;
    // Maximum number of pooled HTTP connections
    private final int maxConnections;
    // The time (in seconds) after which idle pooled connections are closed.
    private final int idleConnectionTimeout;
    // The HTTP keep-alive time (in seconds).
    private final int keepAliveSeconds;
    // VERBOSE logging indicator.
    private final boolean verbose;
    // Proxy enabled indicator.
    private final boolean proxyEnabled;
    // Proxy configuration
    private final ProxyConfiguration proxyConfiguration;
    // TLS protocol name (e.g. "TLSv1.1")
    private final String tlsProtocolName;
    /**
     * Construct a new configuration; use the Builder.
     */
    private HttpClientProviderConfig(
            String name,
            int maxConnections,
            int idleConnectionTimeout,
            int keepAliveSeconds,
            boolean proxyEnabled,
            ProxyConfiguration proxyConfiguration,
            String tlsProtocolName,
            boolean verbose)
    {
        // No checks happen here, because Builder.build has already clamped the numeric values and
        // verified the name.
        this.name = name;
        this.maxConnections = maxConnections;
        this.idleConnectionTimeout = idleConnectionTimeout;
        this.keepAliveSeconds = keepAliveSeconds;
        this.proxyEnabled = proxyEnabled;
        this.proxyConfiguration = proxyConfiguration;
        this.tlsProtocolName = tlsProtocolName;
        this.verbose = verbose;
    }
    // GETTERS
    public String getName()
    {
        return name;
    }
    public int getMaxConnections()
    {
        return maxConnections;
    }
    public int getIdleConnectionTimeout()
    {
        return idleConnectionTimeout;
    }
    public int getKeepAliveSeconds()
    {
        return keepAliveSeconds;
    }
    public boolean isVerbose()
    {
        return verbose;
    }
    public boolean isProxyEnabled()
    {
        return proxyEnabled;
    }
    public ProxyConfiguration getProxyConfiguration()
    {
        return proxyConfiguration;
    }
    public String getTlsProtocolName()
    {
        return tlsProtocolName;
    }
    /**
     * Log the configuration (DEBUG level).
     */
    public void log(Logger logger)
    {
        // A null logger makes this a no-op instead of failing.
        if (logger == null)
        {
            return;
        }
        logger.debug("HttpClientProviderConfig");
        logger.debug("{");
        logger.debug("    name="+name);
        logger.debug("    maxConnections="+maxConnections);
        logger.debug("    idleConnectionTimeout="+idleConnectionTimeout);
        logger.debug("    keepAliveSeconds="+keepAliveSeconds);
        logger.debug("    proxyEnabled="+proxyEnabled);
        logger.debug("    tlsProtocolName="+tlsProtocolName);
        logger.debug("    verbose="+verbose);
        logger.debug("}");
        // Proxy details are logged only when the proxy is enabled, through the
        // ProxyConfiguration's own log method.
        if (proxyEnabled)
        {
            proxyConfiguration.log();
        }
    }
    /**
     * A builder for the HttpClientProviderConfig class.
     */
    public static final class Builder
    {
        /**
         * Builder defaults are 5 connections, 30 seconds idle timeout and 30 seconds keep-alive,
         * with the proxy off. tlsProtocolName stays null and verbose stays false unless they are
         * set.
         */
        private int maxConnections = DEFAULT_MAX_CONNECTIONS;
        private int idleConnectionTimeout = DEFAULT_IDLE_CONNECTION_TIMEOUT;
        private int keepAliveSeconds = DEFAULT_KEEP_ALIVE_SECONDS;
        private boolean proxyEnabled = false;
        private ProxyConfiguration proxyConfiguration;
        private String tlsProtocolName;
        private boolean verbose;

        public HttpClientProviderConfig build(String name)
            throws ConfigurationException
        {
            // Trimming means a whitespace-only name such as "  " is rejected the same way as null
            // or "".
            if (name == null || "".equals(name.trim()))
            {
                throw new ConfigurationException("null or empty HttpClientProvider name");
            }
            // Out-of-range values are clamped to the nearest bound: 0 becomes 2, 100 becomes 50,
            // and anything from 2 to 50 passes unchanged.
            if (maxConnections < MIN_CONNECTIONS)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured maxConnections="+maxConnections
                        +" is smaller than the minimum pool size="+MIN_CONNECTIONS+", using: "+MIN_CONNECTIONS);
                // Overwrites the builder's own field, so a second build() from the same builder
                // already sees the clamped value and logs no warning.
                maxConnections = MIN_CONNECTIONS;
            }
            else if (maxConnections > MAX_CONNECTIONS)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured maxConnections="+maxConnections
                        +" is larger than the maximum pool size="+MAX_CONNECTIONS+", using: "+MAX_CONNECTIONS);
                maxConnections = MAX_CONNECTIONS;
            }
            // Clamped into 20..120 seconds, so 10 becomes 20 and 300 becomes 120.
            if (idleConnectionTimeout < MIN_IDLE_CONNECTION_TIMEOUT)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured idleConnectionTimeout="+idleConnectionTimeout
                        +" is less than the minimum="+MIN_IDLE_CONNECTION_TIMEOUT+", using: "+MIN_IDLE_CONNECTION_TIMEOUT);
                idleConnectionTimeout = MIN_IDLE_CONNECTION_TIMEOUT;
            }
            else if (idleConnectionTimeout > MAX_IDLE_CONNECTION_TIMEOUT)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured idleConnectionTimeout="+idleConnectionTimeout
                        +" is larger the maximum="+MAX_IDLE_CONNECTION_TIMEOUT+", using: "+MAX_IDLE_CONNECTION_TIMEOUT);
                idleConnectionTimeout = MAX_IDLE_CONNECTION_TIMEOUT;
            }
            // Clamped into 10..120 seconds, so 5 becomes 10 and 200 becomes 120. This range is
            // checked independently of the idle timeout.
            if (keepAliveSeconds < MIN_KEEP_ALIVE_SECONDS)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured keepAliveSeconds="+keepAliveSeconds
                        +" is less than the minimum="+MIN_KEEP_ALIVE_SECONDS+", using: "+MIN_KEEP_ALIVE_SECONDS);
                keepAliveSeconds = MIN_KEEP_ALIVE_SECONDS;
            }
            else if (keepAliveSeconds > MAX_KEEP_ALIVE_SECONDS)
            {
                LOGGER.warn("HTTP_CONNECTION_POOL: configured keepAliveSeconds="+keepAliveSeconds
                        +" is larger the maximum="+MAX_KEEP_ALIVE_SECONDS+", using: "+MAX_KEEP_ALIVE_SECONDS);
                keepAliveSeconds = MAX_KEEP_ALIVE_SECONDS;
            }

            // The proxy settings and TLS protocol name are passed through as given, without any
            // checks.
            return new HttpClientProviderConfig(
                    name,
                    maxConnections,
                    idleConnectionTimeout,
                    keepAliveSeconds,
                    proxyEnabled,
                    proxyConfiguration,
                    tlsProtocolName,
                    verbose);
        }
        /**
         * The setters store values as given, and the ranges are enforced only when build() runs.
         */
        public Builder maxConnections(int maxConnections)
        {
            this.maxConnections = maxConnections;
            return this;
        }
        public Builder idleConnectionTimeout(int idleConnectionTimeout)
        {
            this.idleConnectionTimeout = idleConnectionTimeout;
            return this;
        }
        public Builder keepAliveSeconds(int keepAliveSeconds)
        {
            this.keepAliveSeconds = keepAliveSeconds;
            return this;
        }
        public Builder proxyEnabled(boolean enabled)
        {
            this.proxyEnabled = enabled;
            return this;
        }
        public Builder proxyConfiguration(ProxyConfiguration proxyConfig)
        {
            this.proxyConfiguration = proxyConfig;
            return this;
        }
        public Builder tlsProtocolName(String name)
        {
            this.tlsProtocolName = name;
            return this;
        }
        public Builder verbose(boolean verbose)
        {
            this.verbose = verbose;
            return this;
        }
    }
}
