/*
 * Provisions users into an LDAP directory from three unbounded queues, one each for adds, modifies
 * and deletes, which callers fill through the queueFor methods. start() launches a control thread
 * whose run() builds one LdapUserSyncDispatcherRunnable per queue, each on its own thread. Each
 * dispatcher drains its queue in batches of up to 25 and submits a worker from its factory to a
 * thread pool that all three share. Workers write through LdapClient, report to the notification
 * manager and HealthReport, and keep the shared syncUserMap in step; the add worker also writes
 * the external id back through ApiClient. One pool and one CancelFlag serve a whole run, so stop()
 * ends everything together, and start() after stop() builds fresh ones.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.UpdateUserExternalIdResponse;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.ldap.LdapClient;
import com.talvalor.ldc.ldap.LdapClientException;
import com.talvalor.ldc.ldap.LdapClientResult;
import com.talvalor.ldc.model.Cancelable;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard implementation of LdapProvisioning Worker Service: Handles add/modify/delete User to LDAP, concurrently using a ThreadPool
 *
 */
public class StdLdapProvisioningWorkerService implements LdapProvisioningWorkerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StdLdapProvisioningWorkerService.class);

	/**
	 * Only the pool size comes from onPremConfig; the field list and advanced mode used by the
	 * workers come from configuration, read in run().
	 */
	private final OnPremConfiguration onPremConfig;
	private final Configuration configuration;
	private final ApiClient apiClient;
	private final LdapClient ldapClient;
	/**
	 * Keyed by external id and handed to every worker as is; workers on several pool threads add,
	 * replace and remove entries in it at once, so the map given must allow concurrent access.
	 */
	private final Map<String,SyncUser> syncUserMap;
	/**
	 * Only the modify worker writes here, copying the SyncUser entry of a user whose LDAP modify
	 * threw LdapClientException.
	 */
	private final Map<String,SyncUser> syncInvalidUserMap;
	private final NotificationServiceManager notificationServiceManager;

	/**
	 * Runs this object's run(); start() replaces it after a stop because a Thread can run only
	 * once.
	 */
	private Thread controlThread;
	private Thread addDispatcherThread;
	private Thread modifyDispatcherThread;
	private Thread deleteDispatcherThread;
	/**
	 * Set by run() and left set after run() returns; stop() and isWorkersStillRunning() read them.
	 */
	private LdapUserSyncDispatcherRunnable addUserDispatcherRunnable;
	private LdapUserSyncDispatcherRunnable modifyUserDispatcherRunnable;
	private LdapUserSyncDispatcherRunnable deleteUserDispatcherRunnable;
	/**
	 * The queues are built once and kept across stop and start, so users queued while stopped are
	 * handled on the next start.
	 */
	private BlockingQueue<User>addQueue;
	private BlockingQueue<User> modifyQueue;
	private BlockingQueue<SyncUser> deleteQueue;
	/**
	 * Shared by all three dispatchers of a run; start() replaces it after a stop because a
	 * shut-down ThreadPoolExecutor accepts no new tasks.
	 */
	private ThreadPoolExecutor executorService;
	/**
	 * One flag for all dispatchers and workers of a run: cancelling it through any worker or
	 * dispatcher stops every worker at its next user.
	 */
	private CancelFlag cancelFlag;

	/**
	 * True from the moment start() begins the control thread until stop() has stopped the
	 * dispatchers.
	 */
	private boolean started;

	private HealthReport healthReport;

	/**
	 * Workers test errorCount > 10, so a batch is abandoned after its 11th exception; the users
	 * left in that batch are not put back on any queue.
	 */
	private static final int WORKER_ERROR_THRESHHOLD = 10;

	/**
	 * Constructor
	 *
	 * @param onPremConfig
	 * @param configuration
	 * @param apiClient
	 * @param ldapClient
	 * @param syncUserMap
	 * @param syncInvalidUserMap
	 * @param notificationServiceManager
	 * @throws ConfigurationException
	 */
	public StdLdapProvisioningWorkerService(OnPremConfiguration onPremConfig, Configuration configuration, ApiClient apiClient, LdapClient ldapClient, Map<String,SyncUser> syncUserMap,
	Map<String,SyncUser> syncInvalidUserMap, NotificationServiceManager notificationServiceManager) throws ConfigurationException {
		// The arguments are checked in this order and the first null one is named in the
		// ConfigurationException; nothing is assigned before all checks pass.
		if (onPremConfig == null) {
			throw new ConfigurationException("null OnPremConfiguration");
		}
		if (configuration == null) {
			throw new ConfigurationException("null Configuration");
		}
		if (ldapClient == null) {
			throw new ConfigurationException("null LdapClient");
		}
		if (apiClient == null) {
			throw new ConfigurationException("null ApiClient");
		}
		if (syncUserMap == null) {
			throw new ConfigurationException("null SyncUser Map");
		}
		if (syncInvalidUserMap == null) {
			throw new ConfigurationException("null syncInvalidUserMap Map");
		}
		if (notificationServiceManager == null) {
			throw new ConfigurationException("null NotificationServiceManager");
		}
		this.onPremConfig = onPremConfig;
		this.configuration = configuration;
		this.apiClient = apiClient;
		this.ldapClient = ldapClient;
		this.syncUserMap = syncUserMap;
		this.syncInvalidUserMap = syncInvalidUserMap;
		this.notificationServiceManager = notificationServiceManager;
		// Unbounded queues, so the queueFor methods never wait for space.
		addQueue = new LinkedBlockingQueue<User>();
		modifyQueue = new LinkedBlockingQueue<User>();
		deleteQueue = new LinkedBlockingQueue<SyncUser>();
		// A Thread can be started only once, so start() makes a new one after a stop.
		controlThread = new Thread(this, "ldap-prov-main");
		// Dispatcher threads and runnables are made per run in run(), not here.
		addDispatcherThread = null;
		modifyDispatcherThread = null;
		deleteDispatcherThread = null;
		this.addUserDispatcherRunnable = null;
		// create thread pool
		int maxWorkerThreads = onPremConfig.getSyncConfiguration().getMaxSyncThreads();
		LOGGER.debug("Creating ThreadPool with maxWorkerThreads=" + maxWorkerThreads);
		// Task queue capacity equals the maximum pool size. With 8: two core threads take the
		// first tasks, the next 8 wait in this queue, further tasks add threads up to 8, so 16
		// tasks fit at once and the 17th goes to the rejection handler.
		BlockingQueue<Runnable> workerQueue = new ArrayBlockingQueue<Runnable>(maxWorkerThreads);
		// CallerRunsPolicy makes a rejected worker run on the submitting dispatcher thread, which
		// stops that dispatcher from polling until the batch is done; after shutdown it drops the
		// task instead.
		RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		// Threads above the two core threads end after 1000 ms without work.
		executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000, TimeUnit.MILLISECONDS, workerQueue, rejectedExecutionHandler);
		cancelFlag = new CancelFlag();
		started = false;
		healthReport = HealthReport.getInstance();
	}

	/**
	 * Start the control thread
	 *
	 */
	@Override
	public void start() throws LifecycleException {
		// A second start() while running does nothing.
		if (started) {
			LOGGER.warn("start(): ignoring request: already started");
			return;
		}
		// After a stop, the old control thread is awaited so that its end does not clear the new
		// dispatchers, and a new thread, pool and cancel flag replace the used ones.
		if (!Thread.State.NEW.equals(controlThread.getState())) {
			try {
				// The old control thread ends only after its dispatchers return, which stop() has
				// already told them to do.
				controlThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LifecycleException("Interrupted waiting for the stopped control thread", e);
			}
			controlThread = new Thread(this, controlThread.getName());
			// The size is copied from the old pool rather than read from configuration again, so a
			// restart keeps the pool size this service was built with.
			int maxWorkerThreads = executorService.getMaximumPoolSize();
			executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000, TimeUnit.MILLISECONDS,
					new ArrayBlockingQueue<Runnable>(maxWorkerThreads), new ThreadPoolExecutor.CallerRunsPolicy());
			cancelFlag = new CancelFlag();
		}
		LOGGER.debug("start(): starting control thread: " + controlThread.getName());
		// Set before the thread starts so isStarted() is already true while run() builds the
		// dispatchers.
		this.started = true;
		controlThread.start();
	}

	/**
	 * Stop StdLdapProvisioningWorkerService dispatchers and thread pool
	 *
	 */
	@Override
	public void stop() throws LifecycleException {
		// stop() before start(), or twice, is ignored.
		if (!started) {
			LOGGER.warn("stop(): ignoring request: not started");
			return;
		}

		LOGGER.info("stopping LdapProvisioningWorkerService");

		// All three dispatchers share one pool and one cancel flag, so the first of these calls
		// cancels every worker, shuts the pool down and waits up to 5 seconds; the caller's thread
		// blocks during these waits.
		if (addUserDispatcherRunnable != null) {
			addUserDispatcherRunnable.stop();
		}
		if (modifyUserDispatcherRunnable != null) {
			modifyUserDispatcherRunnable.stop();
		}

		if (deleteUserDispatcherRunnable != null) {
			deleteUserDispatcherRunnable.stop();
		}

		// The control thread ends once the joins return; start() runs a new one.
		started = false;
		LOGGER.info("LdapProvisioningWorkerService stopped");
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isAlive() {
		// True only while the control thread has started and not yet ended, that is, while run()
		// is still waiting on its dispatchers.
		return controlThread.isAlive() && !Thread.State.TERMINATED.equals(controlThread.getState());
	}

	/**
	 * dispatch new add/modify/delete user thread managers
	 *
	 */
	@Override
	public void run() {
		LOGGER.info("Starting User sync to LDAP");

		// Read once per run, so changes to the field list or mode take effect only when start()
		// runs a new control thread.
		FieldsConfiguration fieldsConfiguration = configuration.getSyncConfiguration().getFieldsConfiguration();
		// Each dispatcher gets exactly one non-null queue, which picks its loop in
		// LdapUserSyncDispatcherRunnable.run(); the 100 ms poll timeout bounds how long a
		// dispatcher waits before it checks keepRunning again.
		addUserDispatcherRunnable = new LdapUserSyncDispatcherRunnable(executorService, apiClient, ldapClient, syncUserMap, syncInvalidUserMap, configuration.isAdvancedMode(), fieldsConfiguration, new AddLdapUserSyncWorkerFactory(), addQueue, null, 100L, TimeUnit.MILLISECONDS, cancelFlag, notificationServiceManager);
		addDispatcherThread = new Thread(addUserDispatcherRunnable, "ldap-add-user-wk-dispatcher");
		modifyUserDispatcherRunnable = new LdapUserSyncDispatcherRunnable(executorService, apiClient, ldapClient, syncUserMap, syncInvalidUserMap, configuration.isAdvancedMode(), fieldsConfiguration, new ModifyLdapUserSyncWorkerFactory(), modifyQueue, null, 100L, TimeUnit.MILLISECONDS, cancelFlag, notificationServiceManager);
		modifyDispatcherThread = new Thread(modifyUserDispatcherRunnable, "ldap-modify-user-wk-dispatcher");
		deleteUserDispatcherRunnable = new LdapUserSyncDispatcherRunnable(executorService, apiClient, ldapClient, syncUserMap, syncInvalidUserMap, configuration.isAdvancedMode(), fieldsConfiguration, new DeleteLdapUserSyncWorkerFactory(), null, deleteQueue, 100L, TimeUnit.MILLISECONDS, cancelFlag, notificationServiceManager);
		deleteDispatcherThread = new Thread(deleteUserDispatcherRunnable, "ldap-delete-user-wk-dispatcher");
		// All three start before any join, so adds, modifies and deletes run at the same time on
		// the shared pool.
		addDispatcherThread.start();
		modifyDispatcherThread.start();
		deleteDispatcherThread.start();
		// The joins return once stop() clears each dispatcher's keepRunning; an interrupt during
		// one join is logged and the next join still runs.
		try {
			addDispatcherThread.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Add User Dispatcher Thread interrupted", e);
		}
		try {
			modifyDispatcherThread.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Modify User Dispatcher Thread interrupted", e);
		}
		try {
			deleteDispatcherThread.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Delete User Dispatcher Thread interrupted", e);
		}
		// Only the thread fields are cleared; the runnable fields stay set until the next run()
		// replaces them.
		this.addDispatcherThread = null;
		this.modifyDispatcherThread = null;
		this.deleteDispatcherThread = null;
		LOGGER.info("Stopping User sync to LDAP");

	}

	@Override
	public void queueForAdd(User user) throws UserSyncServiceException {
		if (user == null) {
			throw new UserSyncServiceException("Cannot put null User in LDAP 'Add User' queue");
		}
		try {
			// The queue is unbounded, so put() does not wait for space. If the thread is already
			// interrupted, put() throws InterruptedException, and then the user is not queued, the
			// interrupt status is restored and the caller gets a UserSyncServiceException.
			this.addQueue.put(user);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in LDAP 'Add User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in LDAP 'Add User' queue");
		}
	}

	@Override
	public void queueForModify(User user) throws UserSyncServiceException {
		if (user == null) {
			throw new UserSyncServiceException("Cannot put null User in LDAP 'Modify User' queue");
		}
		try {
			// Same rules as queueForAdd: unbounded queue, and on interrupt the user is not queued
			// and the interrupt status is restored.
			this.modifyQueue.put(user);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in LDAP 'Modify User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in LDAP 'Modify User' queue");
		}
	}

	@Override
	public void queueForDelete(SyncUser syncUser) throws UserSyncServiceException {
		if (syncUser == null) {
			throw new UserSyncServiceException("Cannot put null SyncUser Onelogin ID in LDAP 'Delete User' queue");
		}
		try {
			// Unlike the User queues, nothing here or in the delete dispatcher touches the
			// HealthReport queue count.
			LOGGER.debug("Queing SyncUser for LDAP Delete: SyncUser=" + syncUser);
			this.deleteQueue.put(syncUser);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in LDAP 'Delete User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in LDAP 'Delete User' queue");
		}
	}

	/**
	 * get queue sizes for monitoring
	 *
	 */
	@Override
	public ProvisioningQueueSizes getQueueSizes() {
		// The three sizes are read one after another without a lock, so they can come from
		// slightly different moments.
		return new ProvisioningQueueSizes(addQueue.size(), modifyQueue.size(), deleteQueue.size());
	}

	/**
	 * Checks whether the thread pool and the dispatchers are still running
	 *
	 */
	@Override
	public boolean isWorkersStillRunning() {
		// Reports false when the pool is shut down, when a queue holds items but its dispatcher
		// was never built, or when the pool has no threads.
		boolean allWorkersRunning = true;
		// Check if threadpool destroyed
		if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
			allWorkersRunning = false;
		} else {
			// services running on queues with entries but no dispatcher, means error
			if (addQueue.size() > 0 && addUserDispatcherRunnable == null) {
				allWorkersRunning = false;
				LOGGER.warn("Add User dispatcher stopped suddenly");
			} else if (modifyQueue.size() > 0 && modifyUserDispatcherRunnable == null) {
				allWorkersRunning = false;
				LOGGER.warn("Modify User dispatcher stopped suddenly");
			} else if (deleteQueue.size() > 0 && deleteUserDispatcherRunnable == null) {
				allWorkersRunning = false;
				LOGGER.warn("Delete User dispatcher stopped suddenly");
			}
			// ThreadPoolExecutor creates threads only as tasks arrive, so before the first worker
			// is submitted the pool size is 0 and this reports false even while dispatchers are
			// polling.
			if (executorService.getPoolSize() == 0) {
				allWorkersRunning = false;
			}
		}
		return allWorkersRunning;
	}

	@Override
	public void clearQueues() {
		// Only items still waiting are dropped; batches already taken by a dispatcher or running
		// in a worker go on, and the HealthReport queue count is not decremented.
		this.addQueue.clear();
		this.modifyQueue.clear();
		this.deleteQueue.clear();
	}

	/**
	 * Polls a User or SyncUser queue and delegates to LdapUserSyncWorker instances. Uses batches and executes LdapUserSyncWorker on the ThreadPoolExecutor to achieve multithreading
	 *
	 */
	public static class LdapUserSyncDispatcherRunnable implements Runnable {

		/**
		 * A batch holds the polled item plus at most 24 more.
		 */
		private static final int MAX_USERS_PER_WORKER = 25;

		private final ExecutorService executorService;
		private final ApiClient apiClient;
		private final LdapClient ldapClient;
		private final Map<String,SyncUser> syncUserMap;
		private final Map<String,SyncUser> syncInvalidUserMap;
		private final boolean advancedMode;
		private final FieldsConfiguration fieldsConfig;
		private final LdapUserSyncWorkerFactory workerFactory;
		private final long timeout;
		private final TimeUnit timeUnit;
		private final CancelFlag cancelFlag;
		NotificationServiceManager notificationServiceManager;
		/**
		 * Exactly one of these two is expected to be non-null; run() picks the loop by which one
		 * is set.
		 */
		private BlockingQueue<User> userQueue;
		private BlockingQueue<SyncUser> syncUserQueue;
		/**
		 * Volatile because stop() writes it on another thread while the loops read it each pass.
		 */
		private volatile boolean keepRunning = true;

		private HealthReport healthReport;

		/**
		 * Contructor
		 *
		 * @param executorService
		 * @param apiClient
		 * @param ldapClient
		 * @param syncUserMap
		 * @param syncInvalidUserMap
		 * @param advancedMode
		 * @param fieldsConfig
		 * @param workerFactory
		 * @param userQueue
		 * @param syncUserQueue
		 * @param timeout
		 * @param timeUnit
		 * @param cancelFlag
		 * @param notificationServiceManager
		 */
		public LdapUserSyncDispatcherRunnable(ExecutorService executorService, ApiClient apiClient, LdapClient ldapClient
				, Map<String,SyncUser> syncUserMap ,Map<String,SyncUser> syncInvalidUserMap , boolean advancedMode
				, FieldsConfiguration fieldsConfig, LdapUserSyncWorkerFactory workerFactory
				, BlockingQueue<User> userQueue, BlockingQueue<SyncUser> syncUserQueue
				, long timeout, TimeUnit timeUnit, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			this.executorService = executorService;
			this.apiClient = apiClient;
			this.ldapClient = ldapClient;
			this.syncUserMap = syncUserMap;
			this.syncInvalidUserMap = syncInvalidUserMap;
			this.advancedMode = advancedMode;
			this.fieldsConfig = fieldsConfig;
			this.workerFactory = workerFactory;
			this.userQueue = userQueue;
			this.syncUserQueue = syncUserQueue;
			this.timeout = timeout;
			this.timeUnit = timeUnit;
			this.cancelFlag = cancelFlag;
			this.notificationServiceManager = notificationServiceManager;
			healthReport = HealthReport.getInstance();
		}

		/**
		 * poll user queues
		 *
		 */
		@Override
		public void run() {
			if (this.userQueue != null) {
				runWithUserQueue();
			} else if (this.syncUserQueue != null) {
				runWithSyncUserQueue();
			} else {
				LOGGER.error("No UserQueue or SyncUserQueue provided");
			}
		}

		// dispatch User queue
		public void runWithUserQueue() {
			while (keepRunning) {
				User user = null;
				try {
					// Waits up to timeout and yields null when the queue stays empty, so the loop
					// checks keepRunning again at least every 100 ms.
					user = this.userQueue.poll(timeout, timeUnit);
					if (user != null) {
						// Each user removed from an add or modify queue lowers the HealthReport
						// queue count by one, here and in the batch loop below.
						healthReport.decrementUserQueueCount();
					}
				} catch (InterruptedException e) {
					// An interrupt during poll clears the thread's interrupt status; user stays
					// null and the loop goes on.
					e.printStackTrace();
				}
				// dispatch batch of LdapUserSyncWorker, if any available
				if (user != null) {
					List<User> userList = null;
					// grab more users from queue
					if (this.userQueue.size() > 0) {
						int n = Math.min(this.userQueue.size(), MAX_USERS_PER_WORKER);
						userList = new ArrayList<User>(n);
						userList.add(user); // add first user given
						int i = 0;
						// An interrupted take is retried and i only advances on success, so the
						// list always ends with exactly n users.
						while (i < n - 1) { // -1 for existing user
							try {
								userList.add(this.userQueue.take());
								i++;
								healthReport.decrementUserQueueCount();
							} catch (InterruptedException e) {
								// retry take
							}
						}
					} else {
						userList = new ArrayList<User>(1);
						userList.add(user);
					}
					LdapUserSyncWorker worker = workerFactory.createWithUserList(this.apiClient, this.ldapClient, userList, this.syncUserMap, this.syncInvalidUserMap, this.advancedMode, this.fieldsConfig, this.cancelFlag, this.notificationServiceManager);
					// When the pool and its queue are full, CallerRunsPolicy runs this worker on
					// the dispatcher thread, pausing polling until the batch ends.
					this.executorService.submit(logFailures(worker));
					LOGGER.debug("Submitted worker with list size=" + userList.size());
				}
			}
		}

		// dispatch SyncUser queue
		public void runWithSyncUserQueue() {
			while (keepRunning) {
				SyncUser syncUser = null;
				try {
					// No HealthReport count is kept for this queue.
					syncUser = this.syncUserQueue.poll(timeout, timeUnit);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// dispatch batch of LdapUserSyncWorker, if any available
				if (syncUser != null) {
					List<SyncUser> syncUserList = null;
					// grab more syncUsers from queue
					if (this.syncUserQueue.size() > 0) {
						// Same batching as the User queue: n counts the items waiting after the
						// poll, capped at 25, and n - 1 more are taken.
						int n = Math.min(this.syncUserQueue.size(), MAX_USERS_PER_WORKER);
						syncUserList = new ArrayList<SyncUser>(n);
						syncUserList.add(syncUser); // add first user given
						int i = 0;
						while (i < n - 1) { // -1 for existing user
							try {
								syncUserList.add(this.syncUserQueue.take());
								i++;
							} catch (InterruptedException e) {
								// retry take
							}
						}
					} else {
						syncUserList = new ArrayList<SyncUser>(1);
						syncUserList.add(syncUser);
					}
					// This factory method receives neither syncInvalidUserMap nor the notification
					// manager, so the delete worker reports only through logs and HealthReport.
					LdapUserSyncWorker worker = workerFactory.createWithSyncUserList(this.apiClient,this. ldapClient, syncUserList, this.syncUserMap, this.advancedMode, this.fieldsConfig, this.cancelFlag);
					this.executorService.submit(logFailures(worker));
					LOGGER.debug("Submitted worker with list size=" + syncUserList.size());
				}
			}
		}

		/**
		 * submit() stores a task's exception in the returned Future, which the dispatchers drop;
		 * catching RuntimeException here makes a worker failure reach the log instead.
		 */
		private static Runnable logFailures(final LdapUserSyncWorker worker) {
			return new Runnable() {
				@Override
				public void run() {
					try {
						worker.run();
					} catch (RuntimeException e) {
						LOGGER.error("LdapUserSyncWorker failed", e);
					}
				}
			};
		}

		/**
		 * Stops thread pool gracefully
		 */
		public void stop() {
			LOGGER.info("Stopping StdLdapProvisioningWorkerService");
			// The dispatcher loop sees this within one poll timeout, or after a batch it is
			// running itself through CallerRunsPolicy.
			this.keepRunning = false;
			// Workers check the flag before each user, so a running batch stops at its next user
			// boundary.
			this.cancelFlag.cancel();
			// Queued workers still run after shutdown(), but workers submitted from now on are
			// dropped by CallerRunsPolicy.
			this.executorService.shutdown();
			try {
				LOGGER.info("StdLdapProvisioningWorkerService stop(): waiting for workers to finish");
				if (!this.executorService.awaitTermination(5, TimeUnit.SECONDS)) {
					LOGGER.warn("StdLdapProvisioningWorkerService: After awaitTermination() by timeout");
					// shutdownNow() interrupts running workers, which they also check before each
					// user, and returns the queued workers that never started.
					List<Runnable> remainingList = this.executorService.shutdownNow();
					if (remainingList != null && !remainingList.isEmpty()) {
						LOGGER.warn("StdLdapProvisioningWorkerService: After awaitTerminate(): halted with " + remainingList.size() + " runnables never executed");
					}
				}
			} catch (InterruptedException e) {
				// On interrupt the wait ends here, leaving the pool shut down but not forced.
				LOGGER.error("StdLdapProvisioningWorkerService awaitTermination(): Got InterruptedException", e);
			}
			LOGGER.info("Stopped StdLdapProvisioningWorkerService");
		}

	};

	/**
	 * LdapUserSynWorker Factory, clean code.
	 *
	 */
	public interface LdapUserSyncWorkerFactory {
		/**
		 * Dispatchers on a User queue call createWithUserList and the one on the SyncUser queue
		 * calls createWithSyncUserList; each concrete factory builds a worker from only one of the
		 * two and returns null from the other.
		 */
		public LdapUserSyncWorker createWithUserList(ApiClient apiClient, LdapClient ldapClient,
			List<User> userList, Map<String,SyncUser> syncUserMap, Map<String,SyncUser> syncInvalidUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager);

		public LdapUserSyncWorker createWithSyncUserList(ApiClient apiClient, LdapClient ldapClient, List<SyncUser> userList
			, Map<String,SyncUser> syncUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag);
	}

	/**
	 * LdapUserSyncWorker interface
	 *
	 */
	public interface LdapUserSyncWorker extends Runnable, Cancelable {

	}

	/**
	 * LdapUserSyncWorker Factory, clean code
	 *
	 */
	public static class AddLdapUserSyncWorkerFactory implements LdapUserSyncWorkerFactory {

		public AddLdapUserSyncWorkerFactory() {

		}

		@Override
		public LdapUserSyncWorker createWithUserList(ApiClient apiClient, LdapClient ldapClient,
			List<User> userList, Map<String,SyncUser> syncUserMap, Map<String,SyncUser> syncInvalidUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			// The add worker is not given syncInvalidUserMap.
			return new AddLdapUserSyncWorker(apiClient, ldapClient, userList, syncUserMap, advancedMode, fieldsConfig, cancelFlag, notificationServiceManager);
		}

		@Override
		public LdapUserSyncWorker createWithSyncUserList(ApiClient apiClient, LdapClient ldapClient, List<SyncUser> userList,
			Map<String,SyncUser> syncUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag) {
			// Returns null because this factory is used only with a User queue. Passing its result
			// to a dispatcher would fail with NullPointerException when the worker runs.
			return null;
		}

	}

	/**
	 * LdapUserSyncWorker Factory, clean code
	 *
	 */
	public static class ModifyLdapUserSyncWorkerFactory implements LdapUserSyncWorkerFactory {

		public ModifyLdapUserSyncWorkerFactory() {

		}

		@Override
		public LdapUserSyncWorker createWithUserList(ApiClient apiClient, LdapClient ldapClient,
			List<User> userList, Map<String,SyncUser> syncUserMap, Map<String, SyncUser> syncInvalidUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			// The modify worker makes no ApiClient calls, so apiClient is not passed on.
			return new ModifyLdapUserSyncWorker(ldapClient, userList, syncUserMap, syncInvalidUserMap, advancedMode, fieldsConfig, cancelFlag, notificationServiceManager);
		}

		@Override
		public LdapUserSyncWorker createWithSyncUserList(ApiClient apiClient, LdapClient ldapClient, List<SyncUser> userList,
			Map<String,SyncUser> syncUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag) {
			// Returns null because this factory is used only with a User queue.
			return null;
		}

	}

	/**
	 * Delete LDAP User worker factory. See LdapUserSynWorker
	 *
	 */
	public static class DeleteLdapUserSyncWorkerFactory implements LdapUserSyncWorkerFactory {

		public DeleteLdapUserSyncWorkerFactory() {

		}

		@Override
		public LdapUserSyncWorker createWithUserList(ApiClient apiClient, LdapClient ldapClient,
			List<User> userList, Map<String,SyncUser> syncUserMap, Map<String,SyncUser> syncInvalidUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			// Returns null because this factory is used only with the SyncUser queue.
			return null;
		}

		@Override
		public LdapUserSyncWorker createWithSyncUserList(ApiClient apiClient, LdapClient ldapClient, List<SyncUser> syncUserList,
			Map<String,SyncUser> syncUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag) {
			// apiClient and advancedMode are not passed on; the delete worker needs neither.
			return new DeleteLdapUserSyncWorker(ldapClient, syncUserList, syncUserMap, fieldsConfig, cancelFlag);
		}

	}

	/**
	 * Add User LdapUserSyncWorker. Takes care of add new User to LDAP and update back to OneLogin, the External ID
	 *
	 */
	public static class AddLdapUserSyncWorker implements LdapUserSyncWorker {

		private ApiClient apiClient;
		private LdapClient ldapClient;
		/**
		 * The batch built by the dispatcher; the worker only reads it.
		 */
		private List<User> userList;
		private Map<String,SyncUser> syncUserMap;
		private boolean advancedMode;
		private FieldsConfiguration fieldsConfig;
		private CancelFlag cancelFlag;
		private NotificationServiceManager notificationServiceManager;
		private HealthReport healthReport;

		public AddLdapUserSyncWorker(ApiClient apiClient, LdapClient ldapClient, List<User> userList,
			Map<String,SyncUser> syncUserMap, boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			this.apiClient = apiClient;
			this.ldapClient = ldapClient;
			this.userList = userList;
			this.syncUserMap = syncUserMap;
			this.advancedMode = advancedMode;
			this.fieldsConfig = fieldsConfig;
			this.cancelFlag = cancelFlag;
			this.notificationServiceManager = notificationServiceManager;
			healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			// These counters feed only the cancel log line; processedCount counts users started,
			// so remaining is the number not yet reached.
			int totalCount = userList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			for (User user : userList) {
				// Checked before each user: the shared flag or the interrupt sent by shutdownNow()
				// ends the batch, and unstarted users are not requeued.
				if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
					String msg = String.format("Canceling Add Users to LDAP Worker: success=%d,failed=%d,error=%d,remaining=%d",
						successCount,
						failedCount,
						errorCount,
						(totalCount - processedCount));
					LOGGER.warn(msg);
					break;
				}
				processedCount++;
				String oneloginIdStr = user.get(User.StaticField.ONELOGIN_ID);
				String externalId = null;
				long startTime = System.currentTimeMillis();
				try {
					String userDN = user.get(User.StaticField.DN);
					LOGGER.info("prov:add - Attempting to create new LDAP User: DN=" + userDN + ", id:" + oneloginIdStr + ", count=" + processedCount + " :: " + JvmUtil.getCurrentMemoryFootprintMessage());
					// A false result is a refusal without an exception and goes to the else branch
					// at the end of this block.
					boolean ldapUserCreated = ldapClient.addUser(user, fieldsConfig);
					long time = System.currentTimeMillis() - startTime;
					if (ldapUserCreated) {
						successCount++;
						healthReport.incrementCreatedUpdatedUserCount();
						LOGGER.debug("Successfully added User=" + userDN);
						// get complete LDAP User and update back to OneLogin Directory
						User addedUser = ldapClient.getUser(userDN, fieldsConfig.getFieldNameArray());
						externalId = addedUser.get(User.StaticField.EXTERNAL_ID);
						LOGGER.info("prov:add - Successfully added user:" + externalId + ", id:" + oneloginIdStr +
							", time:" + time + " ms");
						this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION, "User added to LDAP Server Successfully", userDN));
						// The external id is written back only when no SyncUser already exists for
						// it; otherwise the API call is skipped.
						SyncUser olSyncUser = syncUserMap.get(externalId);
						if (olSyncUser == null) {
							LOGGER.info("prov:add - Attempting to update User's externalId in OneLogin Directory: user:" +
								externalId + ", id:" + oneloginIdStr);
							// Combines the values read from LDAP with the OneLogin id taken from
							// the queued user, so the API update targets that user.
							User.Builder b = new User.Builder(addedUser);
							b.setField(User.StaticField.ONELOGIN_ID, oneloginIdStr);
							User userCombined = b.build();
							startTime = System.currentTimeMillis();
							UpdateUserExternalIdResponse response = apiClient.updateUserExternalId(userCombined, null); // clear error message if any
							time = System.currentTimeMillis() - startTime;
							if (!response.getStatus().isError()) {
								LOGGER.info("prov:add - Sucessfully updated user's externalId in OneLogin Directory: " +
									"user:" + externalId + ", id:" + oneloginIdStr + ", time:" + time + " ms" +
									" :: " + JvmUtil.getCurrentMemoryFootprintMessage());
								// add to SyncUser Map
								if (!this.advancedMode) {
									try {
										// A non-numeric id such as "12a" throws
										// NumberFormatException: the user stays counted as a
										// success but gets no syncUserMap entry.
										int oneloginId = Integer.parseInt(oneloginIdStr);
										String distinguishedName = addedUser.get(User.StaticField.DN);
										// The digest is computed from the entry as read back from
										// LDAP, not from the queued user.
										String digest = UserUtils.computeMD5Digest(addedUser, this.advancedMode, this.fieldsConfig);
										SyncUser syncUser = new SyncUser(externalId, distinguishedName, oneloginId, digest);
										LOGGER.debug("Adding newly created LDAP User to SyncUser Map: externalId={}", externalId);
										syncUserMap.put(externalId, syncUser);
									} catch (NumberFormatException e) {
										LOGGER.warn("prov:add - Created LDAP User {} does not have a valid oneloginId (not a number): {}, time: {} ms",
											externalId, oneloginIdStr, time);
									}
								}
							} else {
								LOGGER.error("prov:add - Failed updated OneLogin User with the external_id of newly added LDAP User= {}, externalId={}, time: {} ms",
									addedUser.get(User.StaticField.DN), externalId, time);
							}
						} else {
							LOGGER.info("prov:add - The added LDAP User already has an assigned external_id at OneLogin: externalId={}, id: {}, time:{} ms",
								externalId, oneloginIdStr, time);
						}
					} else {
						failedCount++;
						String warnMessage = String.format("Failed to add LDAP UserDN= %s,  id: %s",
							userDN,
							oneloginIdStr);
						LOGGER.warn("prov:add - {}, time: {} ms", warnMessage, time);
						this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, warnMessage, userDN));
						// update OL User with failure to provision to LDAP message
						apiClient.updateUserExternalId(user, warnMessage);
						healthReport.getSyncUserHealth().reportError("Failed to add LDAP user", user);
					}

				} catch (LdapClientException e) {
					String warnMessage = String.format("Failed to add LDAP UserDN= %s,  error: %s",
						user.get(User.StaticField.DN),
						e.getCause().getMessage());
					LOGGER.error("prov:add - " + warnMessage + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
					healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(), user);
					this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, warnMessage, user.get(User.StaticField.DN)));
					// Nested so that a failure to report the error to the API is logged as a
					// warning and does not replace the LDAP error handling.
					try {
						apiClient.updateUserExternalId(user, warnMessage);
					} catch (ApiClientException e1) {
						LOGGER.error("prov:add - Failed reporting provisioning error to OneLogin for User dn:" + user.get(User.StaticField.DN) +
							", time:" + (System.currentTimeMillis() - startTime) + " ms", e1);
						healthReport.getSyncUserHealth().reportWarning(e1.getLocalizedMessage(), user);
					}
					failedCount++;
					errorCount++;
					// Example: after the 11th exception in this batch errorCount is 11, which is
					// above 10, and the loop ends.
					if (errorCount > WORKER_ERROR_THRESHHOLD) {
						LOGGER.error("prov:add - Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
						break;
					}
				} catch (ApiClientException e) {
					LOGGER.error("prov:add - Failed updated OneLogin User with the external_id of newly added LDAP User:" +
						user.get(User.StaticField.DN) + ", externalId:" + externalId + ", time:" +
						(System.currentTimeMillis() - startTime) + " ms", e);
					healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(), user);
					failedCount++;
					errorCount++;
					if (errorCount > WORKER_ERROR_THRESHHOLD) {
						LOGGER.error("prov:add - Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
						break;
					}
				}
			}
		}

		@Override
		public void cancel() {
			// The flag is shared, so this cancels every worker and dispatcher of the run, not only
			// this worker.
			this.cancelFlag.cancel();
		}

	}

	/**
	 * Modify existing LDAP User LdapUserSyncWorker. Takes care of updating pre-existing LDAP User
	 *
	 */
	public static class ModifyLdapUserSyncWorker implements LdapUserSyncWorker {

		private LdapClient ldapClient;
		private List<User> userList;
		private Map<String,SyncUser> syncUserMap;
		private Map<String,SyncUser> syncInvalidUserMap;
		private boolean advancedMode;
		private FieldsConfiguration fieldsConfig;
		private CancelFlag cancelFlag;
		private NotificationServiceManager notificationServiceManager;
		private HealthReport healthReport;


		/**
		 * Contructor
		 *
		 * @param ldapClient
		 * @param userList
		 * @param syncUserMap
		 * @param syncInvalidUserMap
		 * @param advancedMode
		 * @param fieldsConfig
		 * @param cancelFlag
		 * @param notificationServiceManager
		 */
		public ModifyLdapUserSyncWorker(LdapClient ldapClient, List<User> userList, Map<String,SyncUser> syncUserMap,
			Map<String,SyncUser> syncInvalidUserMap,
			boolean advancedMode, FieldsConfiguration fieldsConfig, CancelFlag cancelFlag, NotificationServiceManager notificationServiceManager) {
			this.ldapClient = ldapClient;
			this.userList = userList;
			this.syncUserMap = syncUserMap;
			this.syncInvalidUserMap = syncInvalidUserMap;
			this.advancedMode = advancedMode;
			this.fieldsConfig = fieldsConfig;
			this.cancelFlag = cancelFlag;
			this.notificationServiceManager = notificationServiceManager;
			healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			int totalCount = userList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			for (User user : userList) {
				if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
					String msg = String.format("Canceling Updating Users to LDAP Worker: success=%d,failed=%d,error=%d,remaining=%d",
						successCount,
						failedCount,
						errorCount,
						(totalCount - processedCount));
					LOGGER.warn(msg);
					break;
				}
				processedCount++;
				long startTime = System.currentTimeMillis();
				String oneloginIdStr = user.get(User.StaticField.ONELOGIN_ID);
				// The external id comes from the queued user; it keys both syncUserMap lookups
				// below.
				String externalId = user.get(User.StaticField.EXTERNAL_ID);
				String distinguishedName = user.get(User.StaticField.DN);
				try {
					LOGGER.info("prov:update - Attempting to modifiy existingLDAP User: user:"  + externalId +
						", id:" + oneloginIdStr + ", count=" + processedCount);
					// The result carries success and a message, so a refusal is handled without an
					// exception.
					LdapClientResult ldapUserModified = ldapClient.modifyUser(user, fieldsConfig);
					long time = System.currentTimeMillis() - startTime;
					if (ldapUserModified.isSuccess()) {
						successCount++;
						healthReport.incrementCreatedUpdatedUserCount();
						LOGGER.debug("Successfully modified User=" + externalId);
						this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION, "User modified in LDAP Server Successfully", distinguishedName));
						// 0 is kept when no SyncUser exists and the user's id is empty or not a
						// number; e.g. id "abc" with no entry stores 0.
						int oneloginId = 0;
						// An existing entry's OneLogin id wins over the one on the queued user.
						SyncUser syncUser = syncUserMap.get(externalId);
						if (syncUser == null) {
							if (!StringUtils.isEmpty(oneloginIdStr)) {
								try {
									oneloginId = Integer.parseInt(oneloginIdStr);
								} catch (NumberFormatException e) {
									LOGGER.warn("prov:update - Modified LDAP User " + externalId + " does not have " +
										"a valid oneloginId (not a number): " + oneloginIdStr + ", time:" + time + " ms");
								}
							}
						} else {
							oneloginId = syncUser.getOneLoginId();
						}
						String digest = UserUtils.computeMD5Digest(user, advancedMode, this.fieldsConfig);
						// The entry is always replaced after a successful modify, carrying the
						// digest of the queued user in the current mode.
						syncUser = new SyncUser(externalId, distinguishedName, oneloginId, digest);
						LOGGER.debug("Adding newly modified LDAP User to SyncUser Map: externalId=" + externalId);
						LOGGER.info("prov:update - Successfully updated LDAP user:" + externalId + ", id:" +
							oneloginIdStr + ", time:" + (time) + " ms");
						syncUserMap.put(externalId, syncUser);
					} else {
						// A refused modify leaves syncUserMap and syncInvalidUserMap as they are.
						failedCount++;
						LOGGER.warn("prov:update - Failed modifying LDAP User=" + externalId + ", dn:" + distinguishedName +
							", time:" + (time) + " ms" + ", message: " + ldapUserModified.getMessage());
						healthReport.getSyncUserHealth().reportError("Failed to update user on LDAP", user);
						this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, "Failed modifying LDAP User: " + ldapUserModified.getMessage(), distinguishedName));
					}
				} catch (LdapClientException e) {
					LOGGER.error("prov:update - Failed modifying LDAP User=" + externalId + ", dn:" + distinguishedName +
						", error: " + e.getCause().getMessage() + ", time:"+ (System.currentTimeMillis() - startTime) + " ms", e);
					healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(), user);
					this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, "Failed modifying LDAP user, error = " + e.getCause().getMessage(), distinguishedName));
					// report these DNs to syncInvalidUserMap
					SyncUser syncUser = syncUserMap.get(externalId);
					if (syncUser != null) {
						syncInvalidUserMap.put(externalId, syncUser);
					}
					failedCount++;
					errorCount++;
					// Same limit as the add worker: the batch ends after its 11th exception.
					if (errorCount > WORKER_ERROR_THRESHHOLD) {
						LOGGER.error("prov:update - Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
						break;
					}
				}
			}

		}

		@Override
		public void cancel() {
			this.cancelFlag.cancel();
		}

	}

	/**
	 * Delete existing LDAP User. This LdapUserSyncWorker handles deleting User from LDAP
	 *
	 */
	public static class DeleteLdapUserSyncWorker implements LdapUserSyncWorker {

		private LdapClient ldapClient;
		private List<SyncUser> syncUserList;
		private Map<String,SyncUser> syncUserMap;
		private FieldsConfiguration fieldsConfig;
		private CancelFlag cancelFlag;
		private boolean keepRunning;
		private HealthReport healthReport;

		/**
		 * Constructor
		 *
		 * @param ldapClient
		 * @param syncUserList
		 * @param syncUserMap
		 * @param fieldsConfig
		 * @param cancelFlag
		 */
		public DeleteLdapUserSyncWorker(LdapClient ldapClient, List<SyncUser> syncUserList, Map<String,SyncUser> syncUserMap,
			FieldsConfiguration fieldsConfig, CancelFlag cancelFlag) {
			this.ldapClient = ldapClient;
			this.syncUserList = syncUserList;
			this.syncUserMap = syncUserMap;
			this.fieldsConfig = fieldsConfig;
			this.cancelFlag = cancelFlag;
			keepRunning = true;
			healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			int totalCount = syncUserList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			// The batch size comes from the dispatcher, at most 25.
			LOGGER.debug("RUNNING: total users to delete=" + totalCount);
			for (SyncUser syncUser : syncUserList) {
				LOGGER.debug("LDAP User to delete: User=" + syncUser);
				if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
					String msg = String.format("Cancel Deleting Users to LDAP Worker: success=%d,failed=%d,error=%d,remaining=%d",
						successCount,
						failedCount,
						errorCount,
						(totalCount - processedCount));
					LOGGER.warn(msg);
					break;
				}
				processedCount++;
				// DN, external id and OneLogin id all come from the cached SyncUser; no LDAP
				// lookup is made before the delete.
				String userDN = syncUser.getDistinguishedName();
				String externalId = syncUser.getExternalId();
				int oneloginId = syncUser.getOneLoginId();
				long startTime = System.currentTimeMillis();
				try {
					// remove from LDAP
					LOGGER.info("prov:update - Attempting to delete existing LDAP User: user:"  + externalId +
						", id:" + oneloginId + ", count=" + processedCount);
					boolean userDeleted = ldapClient.deleteUser(userDN);
					long time = System.currentTimeMillis() - startTime;
					// The cache entry is removed whether deleteUser returns true or false; a false
					// result is reported only as a warning.
					if (userDeleted) {
						successCount++;
						healthReport.incrementDeletedDirectoryUserCount();
						LOGGER.info("prov:delete - Successfully deleted LDAP user:" + externalId + ", dn:" + userDN + ", id:" + oneloginId + ", time:" + time + " ms");
						LOGGER.debug("Removing user from SyncUser Cache: externalId=" + externalId);
						syncUserMap.remove(externalId);
					} else {
						failedCount++;
						LOGGER.warn("prov:delete - Failed deleting LDAP user:" + externalId + ", dn:" + userDN + ", id:" + oneloginId + ", time:" + time + " ms");
						healthReport.getSyncUserHealth().reportWarning("Failed deleting LDAP user", userDN, externalId);
						LOGGER.debug("Removing user from SyncUser Cache: externalId=" + externalId);
						syncUserMap.remove(externalId);
					}

				} catch (LdapClientException e) {
					LOGGER.error("prov:delete - Failed deleting LDAP user:" + externalId + ", dn:" + userDN + ", error:" + e.getCause().getMessage() + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
					healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(), userDN, externalId);
					failedCount++;
					errorCount++;
					// The batch ends after its 11th exception, as in the other workers.
					if (errorCount > WORKER_ERROR_THRESHHOLD) {
						LOGGER.error("prov:add - Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
						break;
					}
				}
			}
		}

		@Override
		public void cancel() {
			keepRunning = false;
			// The shared flag stops every worker of the run at its next user.
			this.cancelFlag.cancel();
		}

	}

}
