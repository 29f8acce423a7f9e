/*
 * Ties a SupermuxEmitterListener to a start/stop lifecycle and keeps a background control thread
 * alive while started. The constructor checks its four arguments and builds the emitter listener.
 * start starts the emitter, sets the started flag and launches the thread, whose run loop wakes
 * every 500 ms and exits once stop clears the flag. destroy stops a started service and drops the
 * emitter reference.
 */
package com.talvalor.ldc.connector.event;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.service.ServiceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector event service that starts a SupermuxEmitterListener and keeps
 * a control thread running while the service is started.
 */
public class SupermuxConnectorEventService implements ConnectorEventService {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(SupermuxConnectorEventService.class);	
	
    private final OnPremApiConfiguration onPremApiConfig;
    private final ConnectorEventListener eventListener;
    
    private SupermuxEmitterListener emitterListener;
    
	private Thread controlThread;
	/**
	 * Volatile because stop writes it on a caller's thread while run reads it on the control
	 * thread; without it the loop might never see the change.
	 */
	private volatile boolean started;
	
    public SupermuxConnectorEventService(
			final OnPremApiConfiguration onPremApiConfig,
			final LdapConnectorStatus connectorStatus,
			final ConnectorEventListener eventListener,
			final ServiceProvider serviceProvider
	) throws ConfigurationException {
    	// Each null argument is rejected with ConfigurationException before any field is set.
    	if ( onPremApiConfig == null ) { 
    		throw new ConfigurationException("null OnPremApiConfiguration");
    	}
    	
    	if ( connectorStatus == null ) {
    		throw new ConfigurationException("null LdapConnectorStatus");
    	}
    	
    	if ( eventListener == null ) {
    		throw new ConfigurationException("null ConnectorEventListener");
    	}
    	
    	if ( serviceProvider == null ) {
    		throw new ConfigurationException("null ServiceProvider");
    	}
    	
    	this.onPremApiConfig = onPremApiConfig;
    	this.eventListener = eventListener;
    	
    	this.emitterListener = new SupermuxEmitterListener(
    			onPremApiConfig,
    			connectorStatus,
    			eventListener,
    			serviceProvider
    	);
    	
    	// The first thread is created here and started in start(); a restart uses a new one.
    	this.controlThread = new Thread(this, "ldc-event-main");
    	this.started = false;
	}
    
    @Override
    public void start() throws LifecycleException {
    	if ( this.started ) {
    		LOGGER.warn("start(): ignoring request: already started");
    		return;
    	}
    	
    	LOGGER.debug("ConnectorEventService Starting");
    	
    	emitterListener.start();
    	
    	// A Java Thread can be started only once, so after a stop/start cycle the used thread,
    	// finished or still in its last sleep, is replaced by a fresh one.
    	if ( this.controlThread.getState() != Thread.State.NEW ) {
    		this.controlThread = new Thread(this, "ldc-event-main");
    	}
    	LOGGER.debug("ConnectorEventService Starting thread: " + controlThread.getName());
    	// Set before the thread starts so the loop's first check sees true; setting it afterwards
    	// could let run exit at once.
    	this.started = true;
    	this.controlThread.start();
    	LOGGER.debug("ConnectorEventService Started");
    }
    
    @Override
    public void stop() throws LifecycleException {
    	if ( !this.started ) {
    		LOGGER.warn("stop(): ignoring request: not started");
    		return;
    	}
    	
    	LOGGER.info("ConnectorEventService Stopping");
    	// Clearing the flag lets run leave its loop within about 500 ms; the thread is neither
    	// interrupted nor joined, so it may still be alive when stop returns.
    	this.started = false;
    	emitterListener.stop();
    	LOGGER.debug("ConnectorEventService Stopped");
    }
	
    @Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public boolean isAlive() {
		// Reports the control thread, not the flag: after stop it stays true until run finishes
		// its current sleep.
		return controlThread.isAlive() && ! Thread.State.TERMINATED.equals(controlThread.getState());
	}

	@Override
	public void run() {
    	LOGGER.debug("ConnectorEventService Started");
    	// The thread does no work besides staying alive; for example, stop at 1.2 s into the loop
    	// is seen at the 1.5 s check.
    	while ( this.started ) {
        	try {
        		Thread.sleep(500L);
        		LOGGER.debug("run(): after sleep");
        	} catch ( InterruptedException e ) {
        		// interruption only ends the sleep early; the loop re-checks started
        	}
    	}
    	LOGGER.debug("ConnectorEventService Exiting");
	}
	
	@Override
	public void destroy() {
		try {
			// Callable in either state: a started service is stopped first, and a failing stop is
			// only logged so teardown goes on.
			if ( this.started ) {
				stop();
			}
		} catch ( LifecycleException e ) {
			LOGGER.warn("ConnectorEventService ungraceful destroy exception" + e);
		}

    	LOGGER.debug("Destroying ConnectorEventService");
    	// Drops the emitter reference, so start after destroy fails on the missing emitter; a new
    	// service is needed instead.
    	this.emitterListener = null;
    	LOGGER.debug("Destroyed ConnectorEventService");
	}
}
