/*
 * Tracks a started or stopped state for the LDAP client service and guards client requests with
 * it. start and stop can be repeated safely: a repeated call logs a warning instead of failing.
 * destroy stops a started service first. getLdapClient refuses with LdapClientProviderException
 * while the service is not started.
 */
package com.talvalor.ldc.ldap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller service for Ldap client provider. Handles lifecycle of provider dependencies.
 * Gateway for ldap clients.
 *
 */
public class UnboundIdLdapClientService implements LdapClientService, LdapClientProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnboundIdLdapClientService.class);
 
    /**
     * The only state. It begins false, so start must be called before getLdapClient.
     */
    private boolean started = false;

    /**
     * Constructor.
     *
     */
    public UnboundIdLdapClientService() {
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() throws LdapClientServiceException {
        if (started) {
            LOGGER.warn("Ignoring start request: already started");
            return;
        }
        
        // NOTE currently no lifecycle resources to intialize
        
        started = true;
    }

	@Override
	public void stop() throws LdapClientServiceException {
        if (! started) {
            LOGGER.warn("Ignoring stop request: not started");
            return;
        }
		LOGGER.info("stopping UnboundIdLdapClientService");
        // NOTE currently no lifecycle resources to destroy
        started = false;
	}

    @Override
	public void destroy() {
        if (started) {
            try {
                stop();
            } catch (LdapClientServiceException e) {
                // A failing stop is logged rather than propagated, since destroy declares no
                // checked exception.
                LOGGER.error("Error on destroy: should call stop() before destroy()", e);
            }
        }
        // Cleared even when stop failed, so the service is stopped after destroy in every case.
        started = false;
    }

    @Override
    public LdapClient getLdapClient() throws LdapClientProviderException {
        // Checked first, so callers get a clear not-started error.
        if (! started) {
            throw new LdapClientProviderException("No LdapClient instances available: the LdapClientService is not started");
        }

        throw new LdapClientProviderException("Implement me!");

    }

}
