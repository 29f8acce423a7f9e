/*
 * Builds and owns one pooled Apache HttpClient per provider instance. Each instance has its own
 * connection pool, keep-alive policy, retry handler, optional proxy, and a monitor thread that
 * prunes stale connections. The constructor creates the pool and strategies from an
 * HttpClientProviderConfig, and start() launches the monitor thread and sets the started flag.
 * After that, getHttpClient() lazily builds the client on the shared pool, while stop() halts the
 * monitor and closes and clears the client. getHttpClient() throws until start() has run; after
 * stop(), a later start() lets the next call build a fresh client on the same pool.
 */
package com.talvalor.ldc.common.http;

import com.talvalor.ldc.config.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pooled HTTP client provider.
 * <p>
 * This class supports:
 * <ul>
 * <li>pooled HTTP connections</li>
 * <li>multiple provider instances that manage distinct HTTP connection pools
 * per each application endpoint.</li>
 * </ul>
 */
public class HttpClientProvider
{
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientProvider.class);
    /**
     * The number of retries used by the HTTP Client RetryHandler.
     */
    private static final int MAX_RETRY = 3;
    // Configuration parameter holder.
    private final HttpClientProviderConfig config;
    // The HTTP Client retry handler.
    private final HttpRequestRetryHandler retryHandler;
    // Synchronize object.
    private Object LOCK = new Object();
    // Synchronized instance of the HttpClient.
    private volatile CloseableHttpClient currentHttpClient;
    // Started flag.
    private volatile boolean started;
    // The HTTP Connection Pool manager for this provider instance.
    private PoolingHttpClientConnectionManager cm;
    // The HTTP connection keep-alive strategy handler.
    private ConnectionKeepAliveStrategy keepAliveStrategy;
    // The HTTP connection monitor thread that manages HTTP connection
    // pool cleanup.
    private IdleConnectionMonitorThread icmThread;

    /**
     * Construct a new HTTP Client Provider instance.
     */
    public HttpClientProvider(HttpClientProviderConfig config)
        throws ConfigurationException
    {
        // A null config is rejected up front because every later step in the constructor reads
        // settings from it.
        if (config == null)
        {
            throw new ConfigurationException("null HttpClientProviderConfig");
        }
        // Assigned before createConnectionManager runs, because that method reads the TLS protocol
        // name from this field.
        this.config = config;
        // The per-route limit equals the total limit, so with the default of 5 a single host can
        // lease all 5 pooled connections.
        int maxConnectionsPerRoute = config.getMaxConnections();
        cm = createConnectionManager(
                config.getMaxConnections(),
                maxConnectionsPerRoute);
        // The strategy is an inner class, so it also reads this provider's config for its verbose
        // flag.
        keepAliveStrategy = new LdcConnectionKeepAliveStrategy(config.getKeepAliveSeconds());
        this.started = false;
        // Allows up to 3 retries after an I/O failure, and passing true lets a request be retried
        // even after it was fully sent.
        retryHandler = new DefaultHttpRequestRetryHandler(
                MAX_RETRY, true);
    }

    /**
     * Start this provider instance.
     */
    public void start()
    {
        // The volatile flag keeps a repeated sequential call from launching a second monitor
        // thread; start() itself takes no lock.
        if (started)
        {
            LOGGER.warn("HTTP_CONNECTION_POOL: Ignoring start request: already started.");
            return;
        }
        LOGGER.debug("HTTP_CONNECTION_POOL: Starting idle connection monitor thread.");
        // A new monitor thread is created on each start, because a Thread cannot be started again
        // after stop() shut the previous one down.
        icmThread = new IdleConnectionMonitorThread(cm, config.getIdleConnectionTimeout());
        icmThread.start();
        LOGGER.debug("HTTP_CONNECTION_POOL: Started idle connection monitor thread.");
        // Set only after the monitor is running, so getHttpClient() refuses to build a client
        // before that point.
        this.started = true;
        LOGGER.debug("HTTP_CONNECTION_POOL: Start is complete.");
    }

    /**
     * Stop this provider instance.
     * <p>
     * The stop request is ignored if the instance is not started.
     */
    public void stop()
    {
        if (started)
        {
            LOGGER.info("HTTP_CONNECTION_POOL: Stopping HttpClientProvider.");
            if (icmThread != null)
            {
                LOGGER.info("HTTP_CONNECTION_POOL: Stopping idle connection monitor thread.");
                // Holding the lock keeps getHttpClient() from building a client while the old one
                // is being closed and cleared.
                synchronized(LOCK)
                {
                    icmThread.shutdown();
                    icmThread = null;
                    if (currentHttpClient != null)
                    {
                        try
                        {
                            LOGGER.info("HTTP_CONNECTION_POOL: Closing HttpClient.");
                            // The client was built with a shared connection manager, so closing it
                            // leaves the pool cm open for reuse after a later start().
                            currentHttpClient.close();
                            LOGGER.info("HTTP_CONNECTION_POOL: Closed HttpClient.");
                        }
                        catch(IOException e)
                        {
                            LOGGER.error("HTTP_CONNECTION: Error closing HttpClient", e);
                        }
                        finally
                        {
                            // Cleared in finally so that even a failed close lets the first
                            // getHttpClient() after a restart build a new client.
                            currentHttpClient = null;
                            LOGGER.info("HTTP_CONNECTION_POOL: set HttpClient to null.");
                        }
                    }
                }
                LOGGER.info("HTTP_CONNECTION_POOL: Stopped idle connection monitor thread.");
            }
            this.started = false;
            LOGGER.info("HTTP_CONNECTION_POOL: Stopped HttpClientProvider.");
        }
        else
        {
            LOGGER.warn("HTTP_CONNECTION_POOL: Ignoring stop request: not started.");
        }
    }

    /**
     * Returns the shared HttpClient, creating it on first use.
     * 
     * @throws GeneralSecurityException if the provider is not started
     */
    public CloseableHttpClient getHttpClient()
        throws GeneralSecurityException
    {
        // snag the current HttpClient instance.
        CloseableHttpClient client = currentHttpClient;
        // Fast path: a non-null volatile read returns the existing client without taking the lock.
        if (client == null)
        {
            synchronized(LOCK)
            {
                // Only reached when no client exists. For example, start(), getHttpClient(),
                // stop(), getHttpClient() throws on the last call, because stop() cleared both the
                // client and the flag.
                if (!started)
                {
                    throw new GeneralSecurityException("HttpClientProvider is not started");
                }
                // Rechecked because another thread may have built the client while this one was
                // waiting for the lock.
                if (currentHttpClient == null)
                {
                    if (config.isVerbose())
                    {
                        LOGGER.debug("HTTP_CONNECTION_POOL: HttpClient is null, creating a new HttpClient instance.");
                    }
                    currentHttpClient = createHttpClient();
                    if (config.isVerbose())
                    {
                        LOGGER.debug("HTTP_CONNECTION_POOL: HttpClient="+currentHttpClient);
                    }
                }
                client = currentHttpClient;
            }
        }
        if (config.isVerbose())
        {
            LOGGER.debug("HTTP_CONNECTION_POOL: returning HttpClient="+client);
        }
        return client;
    }

    // Log the configuration for this provider.
    public void logConfig()
    {
        LOGGER.debug(String.format(
                "HTTP_CONNECTION_POOL: name=%s, maxConnections=%d, idleConnectionTimeout=%d, keepAliveSeconds=%d, verbose=%s",
                config.getName(),
                config.getMaxConnections(),
                config.getIdleConnectionTimeout(),
                config.getKeepAliveSeconds(),
                (config.isVerbose() ? "true" : "false")));
    }

    // Log the configured HTTP connection pool statistics.
    public void logPoolStats()
    {
        // Totals across all routes of this provider's pool, where pending counts requests waiting
        // to lease a connection.
        PoolStats stats = cm.getTotalStats();
        LOGGER.debug(String.format(
                "HTTP_CONNECTION_POOL: max=%d, available=%d, leased=%d, pending=%d",
                stats.getMax(),
                stats.getAvailable(),
                stats.getLeased(),
                stats.getPending()));
    }

    /**
     * Builds up an Http client.
     * 
     * @throws GeneralSecurityException 
     */
    private CloseableHttpClient createHttpClient()
        throws GeneralSecurityException
    {
        LOGGER.debug("Building HTTP client with pooled connections");

        // Applies the default cookie handling to every request that does not set its own config.
        RequestConfig globalConfig = RequestConfig.custom()
            .setCookieSpec(CookieSpecs.DEFAULT)
            .build();

        // Marking the manager shared keeps client.close() from shutting down cm, which is created
        // once in the constructor and reused by each client this provider builds. With redirects
        // disabled, callers receive 3xx responses unchanged.
        HttpClientBuilder httpBuilder = HttpClientBuilder.create()
            .setConnectionManager(cm)
            .setConnectionManagerShared(true)
            .setKeepAliveStrategy(keepAliveStrategy)
            .disableRedirectHandling()
            .setDefaultRequestConfig(globalConfig)
            .setRetryHandler(retryHandler);

        // Requests are routed through the configured proxy host and port only when the proxy flag
        // is set.
        if (config.isProxyEnabled())
        {
            LOGGER.debug("Building HTTP client with proxy");
            HttpHost proxy = new HttpHost(
                    config.getProxyConfiguration().getProxyHost(),
                    config.getProxyConfiguration().getProxyPort());
            httpBuilder.setProxy(proxy);
             
            // Credentials and a proxy authentication strategy are added only when the proxy
            // demands authentication.
            if (config.getProxyConfiguration().isProxyAuthenticationRequired())
            {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Scoped to the proxy host and port, so these credentials are offered only to
                // the proxy.
                credsProvider.setCredentials(
                        new AuthScope(proxy),
                        HttpUtils.getCredentials(config.getProxyConfiguration().getProxyCredentials()));
                httpBuilder
                    .setDefaultCredentialsProvider(credsProvider)
                    .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }

        return httpBuilder.build();
    }

    private PoolingHttpClientConnectionManager createConnectionManager(int maxConnections, int maxConnectionsPerRoute)
    {
        // Only the one configured TLS protocol is enabled. The null cipher-suite argument keeps
        // the platform defaults, and the default verifier checks the server certificate against
        // the host name.
        SSLConnectionSocketFactory sslConnectionSocketFactory =
                new SSLConnectionSocketFactory(
                        SSLContexts.createDefault(),
                        new String[] {config.getTlsProtocolName()},
                        null,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // Maps URL schemes to socket factories, so http targets get plain sockets and https
        // targets get the TLS factory above.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = 
                RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionSocketFactory)
                .build();
        // Wraps the system resolver so that a null host fails with UnknownHostException and each
        // lookup is logged before delegating.
        DnsResolver dnsResolver =
                new SystemDefaultDnsResolver()
                {
                    @Override
                    public InetAddress[] resolve(final String host)
                            throws UnknownHostException
                    {
                        if (host == null)
                        {
                            throw new UnknownHostException("Invalid null host name");
                        }
                        LOGGER.debug("Pooled HttpClient: DnsResolver.resolve("+host+")");
                        return super.resolve(host);
                    }
                };
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry, dnsResolver);
        // default is 20 and 2.
        cm.setMaxTotal(maxConnections);
        cm.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        return cm;
    }

    /**
     * Keeps a connection alive for the smaller of the configured seconds and the timeout the
     * server announces in its Keep-Alive header.
     */
    private class LdcConnectionKeepAliveStrategy
        implements ConnectionKeepAliveStrategy
    {
        private Logger LOCAL_LOGGER = LoggerFactory.getLogger(LdcConnectionKeepAliveStrategy.class);
        private long keepAliveSeconds;
        /**
         * Construct a strategy with the configured keep-alive time (in seconds).
         */
        public LdcConnectionKeepAliveStrategy(int keepAliveSeconds)
        {
            this.keepAliveSeconds = keepAliveSeconds;
        }
        /**
         * Compute the keep-alive duration.
         */
        @Override
        public long getKeepAliveDuration(HttpResponse response, HttpContext context)
        {
            // Starts from the configured value, and the header loop below can only lower it.
            long keepAliveSeconds = this.keepAliveSeconds;
            HeaderElementIterator it =
                    new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext())
            {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                // Only the timeout parameter counts. With 30 configured, "Keep-Alive: timeout=5,
                // max=100" lowers the result to 5 and ignores max, while timeout=60 leaves it at
                // 30.
                if (value != null && param.equalsIgnoreCase("timeout"))
                {
                    try
                    {
                        long serverKeepAliveSeconds = Long.parseLong(value);
                        if (serverKeepAliveSeconds < keepAliveSeconds)
                        {
                            keepAliveSeconds = serverKeepAliveSeconds;
                        }
                        if (config.isVerbose())
                        {
                            LOCAL_LOGGER.debug("HTTP_CONNECTION_POOL: HTTP Response Keep-Alive timeout value="+value);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric value such as timeout=abc is logged and skipped, so the
                        // value found so far stays in effect.
                        LOCAL_LOGGER.warn("HTTP_CONNECTION_POOL: Error parsing HTTP Response Keep-Alive timeout value="+value, e);
                    }
                }
            }
            if (config.isVerbose())
            {
                LOCAL_LOGGER.info("HTTP_CONNECTION_POOL: Using HTTP Keep-Alive timeout="+keepAliveSeconds+" (seconds)");
            }
            // HttpClient expects milliseconds, so 30 seconds is returned as 30000.
            return keepAliveSeconds * 1000;
        }
    }

    /**
     * The HttpClientProvider connection pool monitor thread.
     */
    public class IdleConnectionMonitorThread extends Thread
    {
        private Logger LOCAL_LOGGER = LoggerFactory.getLogger(IdleConnectionMonitorThread.class);
        private final HttpClientConnectionManager connMgr;
        private volatile boolean shutdown;
        private int idleConnectionTimeout;
        /**
         * Construct a monitor for the given connection manager and idle timeout (in seconds).
         */
        public IdleConnectionMonitorThread(PoolingHttpClientConnectionManager connMgr, int idleConnectionTimeout)
        {
            this.connMgr = connMgr;
            this.idleConnectionTimeout = idleConnectionTimeout;
        }
        @Override
        public void run()
        {
            try
            {
                while (!shutdown)
                {
                    synchronized (this)
                    {
                        // Waits up to one second on this thread's own monitor, which shutdown()
                        // notifies to end the wait early. A wake-up still runs one more cleanup
                        // pass before the loop condition is checked again.
                        wait(1000);
                        if (config.isVerbose())
                        {
                            LOCAL_LOGGER.debug("HTTP_CONNECTION_POOL: Closing Expired and Idle Connections: idleConnectionTimeout="+idleConnectionTimeout);
                        }
                        // Drops connections past the duration set by the keep-alive strategy, then
                        // those unused for idleConnectionTimeout seconds, which is 30 by default.
                        connMgr.closeExpiredConnections();
                        connMgr.closeIdleConnections(idleConnectionTimeout, TimeUnit.SECONDS);
                    }
                }
            }
            catch (InterruptedException e)
            {
                if (config.isVerbose())
                {
                    LOCAL_LOGGER.debug("HTTP_CONNECTION_POOL: Idle Connection Thread interrupted: initiating shutdown", e);
                }
                // An interrupt is turned into a normal shutdown, so the flag is set and the loop
                // is not re-entered.
                shutdown();
                if (config.isVerbose())
                {
                    LOCAL_LOGGER.debug("HTTP_CONNECTION_POOL: Idle Connection Thread interrupted: shutdown complete", e);
                }
            }
        }
        public void shutdown()
        {
            shutdown = true;
            // notifyAll must hold the same monitor that run() waits on, or it throws
            // IllegalMonitorStateException.
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    /**
     * stop() nulls the reference, so this turns false right after stop() even if the thread is
     * still finishing its last pass.
     */
    public boolean isAlive()
    {
        // The monitor thread only exists between start() and stop().
        return icmThread != null && icmThread.isAlive();
    }
}
