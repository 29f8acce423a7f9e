/*
 * Runs an embedded Jetty HTTP server with one admin endpoint, /tasks/stop, served by StopHandler
 * using the configured API token and the connector event listener. The constructor reads the
 * listen port, builds the server and its handler tree, and creates a control thread whose body is
 * this object's run method, but does not start it. start launches that thread, which starts the
 * server and blocks in join. stop stops the server, which lets join return and the thread end.
 * m_started holds the lifecycle state that start, stop and isAlive all read.
 */
package com.talvalor.ldc.admin;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.Constants;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.util.StringUtils;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyWebServerAdminService implements AdminService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JettyWebServerAdminService.class);

    /** admin connector event listener */
    private final ConnectorEventListener m_connectorEventListener;

    /** admin web server */
    private final Server m_server;
    /** admin web server listen port */
    private final int m_port;

    /** shutdown control thread */
    private final Thread m_controlThread;
    /** admin service started flag */
    private boolean m_started;

    /**
     * Both arguments are required, and a null one raises ConfigurationException. A non-numeric
     * port such as "80a" also raises it, with the NumberFormatException as cause, so a bad
     * configuration fails here rather than after the thread starts.
     */
    public JettyWebServerAdminService(final OnPremConfiguration onPremConfig,
            final ConnectorEventListener connectorEventListener) throws ConfigurationException {
        if (onPremConfig == null) {
            throw new ConfigurationException("null OnPremConfiguration");
        }
        if (connectorEventListener == null) {
            throw new ConfigurationException("null ConnectorEventListener");
        }

        // resolve admin services configuration
        final OnPremServicesConfiguration serviceConfig = onPremConfig.getServicesConfiguration();
        // The port property is optional: when StringUtils finds it empty,
        // Constants.ADMIN_SERVER_PORT_DEFAULT is used instead.
        final String portValue = serviceConfig.getProperty("ldc.admin.server.port");
        if (StringUtils.isNotEmpty(portValue)) {
            try {
                m_port = Integer.parseInt(portValue);
            }
            catch (final NumberFormatException e) {
                throw new ConfigurationException("Invalid admin server port value: ldap.admin.server.port="+portValue, e);
            }
        } else {
            m_port = Constants.ADMIN_SERVER_PORT_DEFAULT;
        }

        m_connectorEventListener = connectorEventListener;

        // configure server
        m_server = new Server(m_port);

        // Requests under the /tasks/stop context path go to StopHandler, which compares the token
        // in the request body with the token from the API configuration.
        final ContextHandler stopContextHandler = new ContextHandler("/tasks/stop");
        final String apiToken = onPremConfig.getApiConfiguration().getToken();
        stopContextHandler.setHandler(new StopHandler(m_connectorEventListener, apiToken));

        // The collection dispatches requests by context path, and the stop context is the only one
        // registered here.
        final ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
        contextHandlerCollection.setHandlers(new Handler[] { stopContextHandler });

        m_server.setHandler(contextHandlerCollection);

        // configure control thread
        m_controlThread = new Thread(this, "admin-service");
        m_started = false;
    }

    @Override
    public void start() throws LifecycleException {
        // A repeated start is logged and ignored. The control thread is built once in the
        // constructor, and a Java Thread can be started only once, so this object supports a
        // single start.
        if (m_started) {
            // ignore start: already started
            LOGGER.warn("start(): ignoring request: already started");
            return;
        }

        // start control thread
        LOGGER.debug("start(): starting control thread: "+m_controlThread.getName());
        // start returns as soon as the thread is launched, so m_started becomes true before the
        // server may be listening. Errors from m_server.start() appear only in the control
        // thread's log.
        m_controlThread.start();

        // update our start state
        m_started = true;
    }

    @Override
    public void stop() throws LifecycleException {
        if (!m_started) {
            // ignore stop: not started
            LOGGER.warn("stop(): ignoring request: not started");
            return;
        }
        // otherwise stop web server
        LOGGER.info("stopping WebServerAdminService");

        // stop web server
        if (m_server != null) {
            try {
                LOGGER.info("stopping AdminService");
                // Stopping the server makes join in run return, which ends the control thread. A
                // failure is logged and rethrown as LifecycleException, and m_started stays true.
                m_server.stop();
            }
            catch (final Exception e) {
                LOGGER.error("Error stopping AdminService web server", e);
                throw new LifecycleException("Error stopping AdminService web server", e);
            }
        }

        m_started = false;
        LOGGER.info("AdminService Stopped");
    }

    @Override
    public boolean isStarted() {
        return m_started;
    }

    /**
     * Body of the control thread: it starts the server and then blocks in join until stop stops
     * the server. Any exception from start or join is logged, not rethrown, and the thread then
     * ends, which isAlive reports.
     */
    @Override
    public void run() {
        // start the server
        // service our control thread
        try {
            LOGGER.info("AdminService starting");
            m_server.start();
            LOGGER.info("AdminService started: listening for requests on port: "+m_port);
            m_server.join(); // block until the server stops
        }
        catch (final Exception e) {
            LOGGER.error("Error starting AdminService", e);
        }
    }

    /**
     * Before start, and after a successful stop, this returns true, because only a started service
     * is checked. Once started, it is true only while the control thread is alive and not
     * TERMINATED, so a server that failed to start in run shows as false.
     */
    @Override
    public boolean isAlive() {
        boolean alive = true;
        if (m_started) {
            alive = (m_controlThread.isAlive() && !(Thread.State.TERMINATED.equals(m_controlThread.getState())));
        }
        return alive;
    }
}
