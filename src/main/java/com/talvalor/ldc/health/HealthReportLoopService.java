/*
 * Runs a dedicated thread that, while the service is started, sleeps 15 minutes and then asks its
 * HealthServiceManager to send a health report, but only if that manager reports itself started.
 * start() launches the thread created in the constructor. stop() clears the started flag and
 * cancels the task flag and, when active, the sift cancelable. The loop sees the cleared flag only
 * after its current sleep ends. An interrupt during the sleep is logged, and the loop goes
 * straight on to the send step.
 */
package com.talvalor.ldc.health;

import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.sync.UserSyncLoopService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HealthReportLoopService sends Health Report at a fixed time interval (15 min) to OneLogin
 *
 */
public class HealthReportLoopService implements Lifecycle, Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(HealthReportLoopService.class);

	/**
	 * Sleep length for each pass; the first report is sent one full interval after start().
	 */
	private static final Integer MINUTES_BETWEEN_HEALTH_REPORTS = 15;  
	
	private HealthServiceManager healthServiceManager;
	private CancelFlag taskCancelFlag;
	private UserSyncLoopService.LdapSiftCancelable ldapSiftCancelable;
	/**
	 * Created once in the constructor, so every start() refers to this same Thread object.
	 */
	private Thread healthReportLoopThread;
	/**
	 * volatile because stop() writes it from a caller's thread while run() reads it as the loop
	 * condition.
	 */
	private volatile boolean started;

    /**
     * Creates a new HealthReportLoopService with the healthServiceManager
     */
	public HealthReportLoopService(HealthServiceManager healthServiceManager) throws ConfigurationException {
		if (healthServiceManager == null) {
			throw new ConfigurationException("null healthServiceManager");
		}

		this.taskCancelFlag = new CancelFlag();
		this.ldapSiftCancelable = new UserSyncLoopService.LdapSiftCancelable();
		this.healthReportLoopThread = new Thread(this, "health-report-loop");
		this.started = false;

		this.healthServiceManager = healthServiceManager;
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#start()
     */
	@Override
	public void start() throws LifecycleException {
        if (this.started) {
        	LOGGER.warn("start(): ignoring request: already started");
            return;
        }
    	this.started = true;

        LOGGER.debug("start(): starting control thread:" + this.healthReportLoopThread.getName());
        this.healthReportLoopThread.start();
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#stop()
     */
	@Override
	public void stop() throws LifecycleException {
		if(!this.started) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		
		LOGGER.info("stopping HealthReportLoopService");
		this.started = false;
		// The task flag is always cancelled; the sift cancelable below is cancelled only if it
		// reports active.
		this.taskCancelFlag.cancel();
		
		if (this.ldapSiftCancelable.isActive()) {
			LOGGER.info("Invoking ldapSiftCancelable.cancel()");
			this.ldapSiftCancelable.cancel();
		}
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#isStarted()
     */
	@Override
	public boolean isStarted() {
		return started;
	}

	/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */

	@Override
	public void run() {
        LOGGER.debug("run(): Started Thread: " + Thread.currentThread().getName());
		// started is checked only between passes, so after stop() the pass in progress still
		// finishes its sleep and its send step.
		while(started) {
			try {
				// The Health report loop send the Health Report Information
				// to OneLogin in a specified time interval
				TimeUnit.MINUTES.sleep(MINUTES_BETWEEN_HEALTH_REPORTS);
			} catch (InterruptedException e) {
				// An interrupt cuts the sleep short; control falls through to the send step
				// instead of ending the loop.
				LOGGER.error("run(): HealthServiceManager InterruptedException", e);
			}
			
			// running the HealthReport only when the HealthServiceManager is up
			if (healthServiceManager.isStarted()) {
        	    healthServiceManager.sendHealthReport();
			} else {
				LOGGER.warn("run(): HealthServiceManager stopped");
			}
		}
		
        LOGGER.debug("Exiting sync loop: Thread=" + Thread.currentThread().getName());
	}

	/* (non-Javadoc)
     * @see com.talvalor.ldc.common.lifecycle.Lifecycle#isAlive()
     */
	@Override
	public boolean isAlive() {
		boolean alive = false;
		if (started) {
			// Reports alive only while started and while the loop thread is running; returns false
			// before start() and after stop().
			alive = healthReportLoopThread.isAlive() && !Thread.State.TERMINATED.equals(healthReportLoopThread.getState());
		}
		return alive;
	}
}
