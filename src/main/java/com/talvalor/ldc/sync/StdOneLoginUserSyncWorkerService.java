/*
 * Pushes directory users to a remote user API through four work queues (add, update, delete,
 * delete-unselected) that are drained on a shared thread pool. start() launches a control thread
 * whose run() builds one dispatcher per queue; each dispatcher polls its queue, batches up to 25
 * entries into a worker and submits it to the pool. Workers call ApiClient once per entry and
 * record results in the shared sync-user map, the invalid-user map and the health report, checking
 * one CancelFlag before each entry. stop() cancels that flag and stops the dispatchers, which shut
 * the pool down; a later start() waits for the old control thread and replaces the thread, pool
 * and flag.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.CreateUserResponse;
import com.talvalor.ldc.api.DeleteUserCandidateResponse;
import com.talvalor.ldc.api.DeleteUserResponse;
import com.talvalor.ldc.api.UpdateUserResponse;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.model.StdTaskManager;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.Task;
import com.talvalor.ldc.model.TaskManager;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.UserUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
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
 * Simple OneLogin Worker Service implementation using Java concurrency libraries.
 * <p>
 * <b>WARNING: </b>This implementation is for a single JVM deployment.
 * This is not a distributed implementation.
 */
public class StdOneLoginUserSyncWorkerService implements OneLoginUserSyncWorkerService {

	/**
	 * Static, so the nested static worker and dispatcher classes log through this same logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StdOneLoginUserSyncWorkerService.class);
	
	/**
	 * runWorkers() reuses these names when it recreates a dead dispatcher thread, so a restarted
	 * dispatcher keeps its name in logs and thread dumps.
	 */
	private static final String ADD_USER_THREAD_NAME = "ol-add-user-wk-dispatcher";
	private static final String UPDATE_USER_THREAD_NAME = "ol-update-user-wk-dispatcher";
	private static final String DELETE_USER_THREAD_NAME = "ol-delete-user-wk-dispatcher";
	private static final String DELETE_UNSELECTED_USER_THREAD_NAME = "ol-delete-unselected-user-wk-dispatcher";
	
	/**
	 * Read for the maximum pool size and the send-activated-user flag; the other configuration
	 * supplies advanced mode and the fields configuration that the workers' digests use.
	 */
	private final OnPremConfiguration onPremConfig;
	private final Configuration configuration;
	private final ApiClient apiClient;
	/**
	 * Keyed by external ID. Add and update workers put entries into it and the delete worker
	 * removes them, all from pool threads. The same map instance is handed to every dispatcher and
	 * worker.
	 */
	private final Map<String, SyncUser> syncUserMap;
	/**
	 * Add and update workers put an entry here, with a false flag, when the API answers
	 * UNPROCESSABLE_ENTITY for a user.
	 */
	Map<String, SyncUser> syncInvalidUserMap;
	
	/**
	 * Runs this object's run(). Once started it cannot be started again, so start() replaces it
	 * after a stop.
	 */
	private Thread controlThread;
	/**
	 * Assigned in run() and set back to null when run() returns. runWorkers() and
	 * isWorkersStillRunning() dereference them, so those calls need run() to be between creating
	 * and clearing them.
	 */
	private Thread addDispatcherThread;
	private Thread updateDispatcherThread;
	private Thread deleteDispatcherThread;
	private Thread deleteUnselectedDispatcherThread;
	
	/**
	 * Kept in fields so stop() and runWorkers() can reach them. stop() tests each for null because
	 * they exist only once the control thread has entered run().
	 */
	private UserSyncDispatcherRunnable addUserDispatcherRunnable;
	private UserSyncDispatcherRunnable updateUserDispatcherRunnable;
	private UserSyncDispatcherRunnable deleteUserDispatcherRunnable;
	private UserSyncDispatcherRunnable deleteUnselectedUserDispatcherRunnable;

	//Queues for work
	private BlockingQueue<User> addQueue;
	private BlockingQueue<User> updateQueue;
	/**
	 * The delete queues carry SyncUser cache entries, not User objects, since a delete needs the
	 * stored remote ID and DN rather than directory attributes.
	 */
	private BlockingQueue<SyncUser> deleteQueue;
	private BlockingQueue<SyncUser> deleteUnselectedQueue;
	
	//Executor Service
	private ThreadPoolExecutor executorService;

    /**
     * start() replaces this field after a stop, but each dispatcher and worker keeps the instance
     * it was built with, so only dispatchers created by the next run() see the new flag.
     */
    private CancelFlag cancelFlag;
    
    /**
     * Guards start() and stop() against repeats. It is set true before the control thread starts
     * and false at the end of stop().
     */
    private boolean started;
    
    private HealthReport healthReport;
    
    /**
     * A worker returns early once its ApiClientException count exceeds this value, which happens
     * at the 11th exception in one batch. Users left in that batch are not sent. A failed response
     * without an exception adds to failedCount only and does not count toward this limit.
     */
    public static final int WORKER_ERROR_THRESHHOLD = 10;
    
    /**
     * Instantiates a new std one login user sync worker service.
     *
     * @param onPremConfig the on-premise configuration
     * @param configuration the configuration
     * @param apiClient the api client
     * @param syncUserMap the sync user map
     * @param syncInvalidUserMap the sync invalid user map
     * @throws ConfigurationException the configuration exception
     */
    public StdOneLoginUserSyncWorkerService(
    		OnPremConfiguration onPremConfig,
    		Configuration configuration, 
    		ApiClient apiClient,
    		Map<String, SyncUser> syncUserMap,
			Map<String, SyncUser> syncInvalidUserMap
    		) throws ConfigurationException {
    	
    	// The required dependencies are checked before any field is set or thread and pool are
    	// created, so a rejected construction leaves nothing running.
    	if (onPremConfig == null) {
    		throw new ConfigurationException("null OnPremConfiguration");
    	}
    	if (configuration == null ) {
    		throw new ConfigurationException("null Configuration");
    	}
    	if (apiClient == null) {
    		throw new ConfigurationException("null ApiClient");
    	}
    	if (syncUserMap == null) {
    		throw new ConfigurationException("null SyncUser Map");
    	}
    	
    	this.onPremConfig = onPremConfig;
    	this.configuration = configuration;
    	this.apiClient = apiClient;
    	this.syncUserMap = syncUserMap;
    	this.syncInvalidUserMap = syncInvalidUserMap;
    	
    	// No capacity is given, so these queues are unbounded. put() in the queueFor methods never
    	// waits for room and throws only when the calling thread is interrupted.
    	this.addQueue = new LinkedBlockingQueue<>();
    	this.updateQueue = new LinkedBlockingQueue<>();
    	this.deleteQueue = new LinkedBlockingQueue<>();
    	this.deleteUnselectedQueue = new LinkedBlockingQueue<>();
    	
    	// Created but not started. start() looks at its state: NEW means first start, any other
    	// state means a restart.
    	this.controlThread = new Thread(this, "ol-user-sync-main");
    	this.addDispatcherThread = null;
    	this.updateDispatcherThread = null;
    	this.deleteDispatcherThread = null;
    	this.addUserDispatcherRunnable = null;
    	
		// ThreadPoolExecutor throws IllegalArgumentException if this is below 2, because the
		// maximum may not be smaller than the core size of 2 used below. ArrayBlockingQueue also
		// refuses a capacity of 0.
		int maxWorkerThreads = onPremConfig.getSyncConfiguration().getMaxSyncThreads();
		LOGGER.debug("Creating ThreadPool with maxWorkerThreads=" + maxWorkerThreads);
    	// The task queue holds as many waiting batches as the pool has maximum threads. This
    	// bounds how many workers can wait before the pool grows past its core size.
    	BlockingQueue<Runnable> workerQueue = new ArrayBlockingQueue<>(maxWorkerThreads);
    	RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
    	// With maxWorkerThreads=4: batches 1 and 2 get core threads, batches 3 to 6 wait in the
    	// queue, and batches 7 and 8 add threads up to 4. A 9th batch is rejected, and
    	// CallerRunsPolicy runs it on the submitting dispatcher thread, which stops that
    	// dispatcher polling until the batch ends. Threads above the core size end after 1000 ms
    	// idle.
    	this.executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000L, TimeUnit.MILLISECONDS, workerQueue, rejectedExecutionHandler);
	
		// One flag is shared by all dispatchers and workers. Cancelling it stops every worker at
		// its next user; only a start after a stop replaces it.
		this.cancelFlag = new CancelFlag();
		
		this.started = false;
		
		// Kept from HealthReport.getInstance() at construction time.
		this.healthReport = HealthReport.getInstance();
	}
 
	@Override
	public void start() throws LifecycleException {
		// A second start() while running only logs a warning. It never throws and never starts a
		// second control thread.
		if (this.started) {
			LOGGER.warn("start(): ignoring request: already started");
			return;
		}
		// After a stop, the old control thread is awaited so that its end does not clear the new
		// dispatchers, and a new thread, pool and cancel flag replace the used ones.
		if (!Thread.State.NEW.equals(controlThread.getState())) {
			try {
				// Blocks until the previous run() returns, which happens after its four dispatcher
				// joins. Without this wait, the old run() could null the dispatcher thread fields
				// after the new run() had set them.
				controlThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LifecycleException("Interrupted waiting for the stopped control thread", e);
			}
			// The name is kept; a Thread cannot be restarted once it has run, so a new one wraps
			// this same object.
			this.controlThread = new Thread(this, controlThread.getName());
			// The size is taken from the old pool, not from configuration, so a changed
			// max-sync-threads value takes effect only in a new service instance.
			int maxWorkerThreads = executorService.getMaximumPoolSize();
			// The old pool was shut down by the dispatchers' stop() and rejects new tasks, so the
			// restart needs a fresh pool with the same settings as the constructor. The four
			// queues are not replaced, so entries queued while stopped are dispatched after the
			// restart.
			this.executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000L, TimeUnit.MILLISECONDS,
					new ArrayBlockingQueue<>(maxWorkerThreads), new ThreadPoolExecutor.CallerRunsPolicy());
			// The old flag stays cancelled, and workers built with it would stop at their first
			// user.
			this.cancelFlag = new CancelFlag();
		}
		LOGGER.debug("start(): starting control thread: " + controlThread.getName());
		// The flag is set before the thread starts, so a start() racing this one is ignored rather
		// than starting the thread twice.
		this.started = true;
		controlThread.start();
	}

	@Override
	public void stop() throws LifecycleException {
		if (!this.started) {
    		LOGGER.warn("stop(): ignoring request: not started");
			return;
		}
		
		// Cancelled first, so running workers break at their next user while the dispatchers below
		// are still being stopped.
		cancelFlag.cancel();
		
		LOGGER.info("stopping OneLoginUserSyncWorkerService");

		// All dispatchers share one pool. The first stop() shuts it down and waits up to 5 seconds
		// for it; later calls wait up to 5 seconds each if it has not terminated yet.
		if (addUserDispatcherRunnable != null) {
			addUserDispatcherRunnable.stop();
		}
		if (updateUserDispatcherRunnable != null) {
			updateUserDispatcherRunnable.stop();
		}
		if (deleteUserDispatcherRunnable != null) {
			deleteUserDispatcherRunnable.stop();
		}
		if (deleteUnselectedUserDispatcherRunnable != null) {
			deleteUnselectedUserDispatcherRunnable.stop();
		}
		// Cleared even though the control thread may still be joining its dispatchers. A later
		// start() waits for it. The queues keep any entries not yet taken.
		this.started = false;
		LOGGER.info("OneLoginUserSyncWorkerService stopped");
	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public boolean isAlive() {
		// Reports only the control thread. It is false before start() and after run() has
		// returned, even while queues still hold entries.
		return (controlThread.isAlive() && !Thread.State.TERMINATED.equals(controlThread.getState())); 
	}

	@Override
	public void run() {
		LOGGER.info("Starting User sync to OneLogin");
		
		// Add and update dispatchers get a User queue and a null SyncUser queue; the delete
		// dispatchers get the reverse. That choice selects the loop in
		// UserSyncDispatcherRunnable.run(). The 100 ms poll timeout bounds how long a dispatcher
		// takes to notice keepRunning going false.
		addUserDispatcherRunnable = new UserSyncDispatcherRunnable(executorService, apiClient, this.syncUserMap, this.syncInvalidUserMap, 
				configuration.isAdvancedMode(), new AddUserSyncWorkerFactory(), addQueue, null, 100L, TimeUnit.MILLISECONDS,
				this.configuration.getSyncConfiguration().getFieldsConfiguration(), cancelFlag, "ADD");
		addDispatcherThread = new Thread(addUserDispatcherRunnable, ADD_USER_THREAD_NAME);

		updateUserDispatcherRunnable = new UserSyncDispatcherRunnable(executorService, apiClient, this.syncUserMap, this.syncInvalidUserMap,
				configuration.isAdvancedMode(), new UpdateUserSyncWorkerFactory(), updateQueue, null, 100L, TimeUnit.MILLISECONDS,
				this.configuration.getSyncConfiguration().getFieldsConfiguration(), cancelFlag,"UPDATE");
		updateDispatcherThread = new Thread(updateUserDispatcherRunnable, UPDATE_USER_THREAD_NAME);

		deleteUserDispatcherRunnable = new UserSyncDispatcherRunnable(executorService, apiClient, this.syncUserMap, this.syncInvalidUserMap,
				configuration.isAdvancedMode(), new DeleteUserSyncWorkerFactory(), null, deleteQueue, 100L, TimeUnit.MILLISECONDS,
				this.configuration.getSyncConfiguration().getFieldsConfiguration(), cancelFlag, "DELETE");
		deleteDispatcherThread = new Thread(deleteUserDispatcherRunnable, DELETE_USER_THREAD_NAME);

		deleteUnselectedUserDispatcherRunnable = new UserSyncDispatcherRunnable(executorService, apiClient, this.syncUserMap, this.syncInvalidUserMap,
				configuration.isAdvancedMode(), new DeleteUnselectedUserSyncWorkerFactory(), null, deleteUnselectedQueue, 100L, TimeUnit.MILLISECONDS,
				this.configuration.getSyncConfiguration().getFieldsConfiguration(), cancelFlag, "DELETE_UNSELECTED");
		deleteUnselectedDispatcherThread = new Thread(deleteUnselectedUserDispatcherRunnable, DELETE_UNSELECTED_USER_THREAD_NAME);

		// The threads are started only after all four runnables exist, so a stop() arriving during
		// this step finds runnables to stop for every thread that runs.
		addDispatcherThread.start();
		updateDispatcherThread.start();
		deleteDispatcherThread.start();
		deleteUnselectedDispatcherThread.start();
		
		// The joins run in order and each returns only when its dispatcher leaves its loop,
		// normally after stop(). An interrupt of the control thread ends one join early with a
		// warning, and the next join is tried, so run() can return while a dispatcher still runs.
		try {
			addDispatcherThread.join();
			LOGGER.info("Add User Dispatcher Thread is finished");
		} catch (InterruptedException e) {
			LOGGER.warn("Add User Dispatcher Thread interrupted", e);
		}
		try {
			updateDispatcherThread.join();
			LOGGER.info("Update User Dispatcher Thread is finished");
		} catch (InterruptedException e) {
			LOGGER.warn("Update User Dispatcher Thread interrupted",e);
		}
		try {
			deleteDispatcherThread.join();
			LOGGER.info("Delete User Dispatcher Thread is finished");
		} catch (InterruptedException e) {
			LOGGER.warn("Delete User Dispatcher Thread interrupted",e);
		}
		try {
			deleteUnselectedDispatcherThread.join();
			LOGGER.info("Delete Unselected User Dispatcher Thread is finished");
		} catch (InterruptedException e) {
			LOGGER.warn("Delete Unselected User Dispatcher Thread interrupted",e);
		}
		
		// After this, runWorkers() and isWorkersStillRunning() have no threads to inspect until
		// the next run() creates them.
		addDispatcherThread = null;
		updateDispatcherThread = null;
		deleteDispatcherThread = null;
		deleteUnselectedDispatcherThread = null;
		
		LOGGER.info("Stopping User sync to OneLogin");
	}
	
	@Override
	public void queueForAdd(User user) throws UserSyncServiceException {
		if (user == null) {
			throw new UserSyncServiceException("Cannot put null User in 'Add User' queue");
		}

		// The status is removed from the caller's User object itself before queuing, so the caller
		// sees the change too.
		if(!onPremConfig.getApiConfiguration().isSendActivatedUser()){
			user.removeStatus();
		}
		
		// On interrupt the user is not queued, the thread's interrupt status is restored and the
		// caller gets a UserSyncServiceException.
		try {
			addQueue.put(user);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in 'Add User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in 'Add User' queue");
		}
	}
	
	@Override
	public void queueForUpdate(User user) throws UserSyncServiceException {
		if (user == null) {
			throw new UserSyncServiceException("Cannot put null User in 'Update User' queue");
		}

		if(!onPremConfig.getApiConfiguration().isSendActivatedUser()){
			user.removeStatus();
		}
		
		// Interrupt handling is the same as in queueForAdd: the user is not queued, the interrupt
		// status is restored and UserSyncServiceException is thrown.
		try {
			updateQueue.put(user);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in 'Update User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in 'Update User' queue");
		}
	}
	
	@Override
	public void queueForDelete(SyncUser syncUser) throws UserSyncServiceException {
		// Only null is rejected; a SyncUser with ID 0 is queued and later sent to the API as "0".
		if (syncUser == null) {
			throw new UserSyncServiceException("Cannot put null User Onelogin ID in 'Delete User' queue");
		}
		try {
			LOGGER.debug("Queing User for Delete: SyncUser=" + syncUser);
			// The delete queue is unbounded, so this blocks only until the element is linked in,
			// or until the thread is interrupted.
			deleteQueue.put(syncUser);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in 'Delete User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in 'Delete User' queue");
		}
	}

	@Override
	public void queueUnselectedForDelete(SyncUser syncUser) throws UserSyncServiceException {
		if (syncUser == null) {
			throw new UserSyncServiceException("Cannot put null User Onelogin ID in 'Delete Unselected User' queue");
		}
		try {
			LOGGER.debug("Queing Unselected User for Delete: SyncUser=" + syncUser);
			// Entries here go to the delete-unselected dispatcher, whose worker calls
			// deleteUserCandidate and leaves the sync-user map unchanged.
			deleteUnselectedQueue.put(syncUser);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted when putting User in 'Delete Unselected User' queue", e);
			Thread.currentThread().interrupt();
			throw new UserSyncServiceException("Interrupted when putting User in 'Delete Unselected User' queue");
		}
	}

	@Override
	public OneLoginQueueSizes getOneLoginQueueSizes() {
		// Each size is read separately, so the four values are not one snapshot. Entries already
		// batched into a worker have left their queue and are not counted.
		return new OneLoginQueueSizes(addQueue.size(), updateQueue.size(), deleteQueue.size(), deleteUnselectedQueue.size());
	}

	@Override
	public void runWorkers() {
		// A dead dispatcher gets a new thread around the same runnable. After stop() that
		// runnable's keepRunning is false, so the new thread leaves its loop at once, and its pool
		// has been shut down.
		if (!addDispatcherThread.isAlive()) {
			LOGGER.warn("Thread '" + ADD_USER_THREAD_NAME + "' is not alive. Restarting thread."); 
			addDispatcherThread = new Thread(addUserDispatcherRunnable, ADD_USER_THREAD_NAME);
			addDispatcherThread.start();
		}
		if (!updateDispatcherThread.isAlive()) {
			LOGGER.warn("Thread '" + UPDATE_USER_THREAD_NAME + "' is not alive. Restarting thread."); 
			updateDispatcherThread = new Thread(updateUserDispatcherRunnable, UPDATE_USER_THREAD_NAME);
			updateDispatcherThread.start();
		}
		if (!deleteDispatcherThread.isAlive()) {
			LOGGER.warn("Thread '" + DELETE_USER_THREAD_NAME + "' is not alive. Restarting thread."); 
			deleteDispatcherThread = new Thread(deleteUserDispatcherRunnable, DELETE_USER_THREAD_NAME);
			deleteDispatcherThread.start();
		}
		if (!deleteUnselectedDispatcherThread.isAlive()) {
			LOGGER.warn("Thread '" + DELETE_UNSELECTED_USER_THREAD_NAME + "' is not alive. Restarting thread."); 
			deleteUnselectedDispatcherThread = new Thread(deleteUnselectedUserDispatcherRunnable, DELETE_UNSELECTED_USER_THREAD_NAME);
			deleteUnselectedDispatcherThread.start();
		}
	}

	@Override
	public boolean isWorkersStillRunning() {
		boolean allWorkersRunning = true;
		// A missing, shut-down or terminated pool counts as not running, whatever the dispatcher
		// threads are doing.
		if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
			allWorkersRunning = false;
		}
		else {
			// A dead dispatcher counts only while its queue still has entries. The else-if chain
			// logs just the first such dispatcher found.
			if (addQueue.size() > 0 && !addDispatcherThread.isAlive()) {
				allWorkersRunning = false;
				LOGGER.warn("Add User dispatcher stopped suddenly");
			}
			else if (updateQueue.size() > 0 && !updateDispatcherThread.isAlive()) {
				allWorkersRunning = false;
				LOGGER.warn("Update User dispatcher stopped suddenly");
			}

			else if (deleteQueue.size() > 0 && !deleteDispatcherThread.isAlive()) {
				allWorkersRunning = false;
				LOGGER.warn("Delete User dispatcher stopped suddenly");
			}
			// Core threads start only when the first task is submitted, so before any batch has
			// been dispatched the pool size is 0 and this method returns false.
			if (executorService.getPoolSize() == 0) {
				allWorkersRunning = false;
			}
		}
		return allWorkersRunning;
	}

	@Override
	public void clearQueues() {
		// Drops only entries the dispatchers have not taken yet. Batches already handed to workers
		// keep running.
		addQueue.clear();
		updateQueue.clear();
		deleteQueue.clear();
	}

	/* Classes */
	
	public static class AddUserSyncWorker implements UserSyncWorker {
		/**
		 * Each instance gets its own batch deque from the dispatcher, while the API client, both
		 * maps and the cancel flag are shared with every other worker.
		 */
		private ApiClient apiClient;
		private Queue<User> userList;
		private Map<String, SyncUser> syncUserMap;
		private Map<String, SyncUser> syncInvalidUserMap;
		private boolean advancedMode;
		private FieldsConfiguration fieldsConfiguration;
		private CancelFlag cancelFlag;
		private HealthReport healthReport;
		
		public AddUserSyncWorker(ApiClient apiClient, Queue<User> userList, Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			this.apiClient = apiClient;
			this.userList = userList;
			this.syncUserMap = syncUserMap;
			this.syncInvalidUserMap = syncInvalidUserMap;
			this.advancedMode = advancedMode;
			this.cancelFlag = cancelFlag;
			this.fieldsConfiguration = fieldsConfiguration;
			this.healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			// Taken before the first poll so the cancel log can report remaining=total-processed.
			// For example, a 25-user batch cancelled after 10 users logs remaining=15.
			int totalCount = userList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			// An empty batch sends nothing and only logs the memory footprint.
			if (totalCount > 0) {
				User user = userList.poll();
				do {
					// Checked before each user, so cancelling ends the batch between API calls,
					// never during one.
					if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
						String msg = String.format("Canceling Add Users to OneLogin Worker: success=%d,failed=%d,error=%d,remaining=%d", successCount, failedCount, errorCount, totalCount - processedCount);
						LOGGER.warn(msg);
						break;
					}
					// Counted before the call, so users that fail or raise an exception count as
					// processed.
					processedCount++;
					long startTime = System.currentTimeMillis();
					try {
						// -- ADD USER --
						String externalId = user.get(User.StaticField.EXTERNAL_ID);
						LOGGER.info("sync:add - Attempting to add user at OneLogin: user=" + externalId + ", count=" + processedCount);
						CreateUserResponse response = apiClient.createUser(user);
						long time = System.currentTimeMillis() - startTime;
						// A rejected user is stored in the invalid-user map with remote ID 0 and a
						// digest of the queued user, and a notification is sent. The response user
						// is still checked below, which decides whether the attempt counts as
						// success or failure.
						if(response.getStatus().getCode() == Status.Code.UNPROCESSABLE_ENTITY){
							String postExternalId = user.get(User.StaticField.EXTERNAL_ID);
							String distinguishedName = user.get(User.StaticField.DN);
							int oneloginId = 0;
							String digest = UserUtils.computeMD5Digest(user, advancedMode, fieldsConfiguration);
							SyncUser syncInvalidUser = new SyncUser(postExternalId, distinguishedName, oneloginId, digest, false);
							LOGGER.info("sync:add - Failed to add user:" + postExternalId + ", time:" + time + " ms");
							syncInvalidUserMap.put(postExternalId, syncInvalidUser);	
							apiClient.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION,"Failed to add user with uuid: " + externalId + " : "+ response.getStatus().getMessage(), distinguishedName));
						}
						user = null;
						User createdUser = response.getUser();
						// A returned user counts as success even when its remote ID is missing or
						// unparsable. In those cases it is reported to health and kept out of the
						// sync-user map.
						if (createdUser != null) {
							successCount++;
							String postExternalId = createdUser.get(User.StaticField.EXTERNAL_ID);
							LOGGER.debug("Successfully added user:" + postExternalId);
							String oneloginIdStr = null;
							try {
								oneloginIdStr = createdUser.get(User.StaticField.ONELOGIN_ID);
								if (!StringUtils.isEmpty(oneloginIdStr)) {
									// Non-numeric values such as "12a" and values beyond int range
									// such as "3000000000" throw NumberFormatException, which is
									// caught below.
									int oneloginId = Integer.parseInt(oneloginIdStr);
									String distinguishedName = createdUser.get(User.StaticField.DN);
									// -- UPDATE SYNC USER --
									String digest = UserUtils.computeMD5Digest(createdUser, advancedMode, fieldsConfiguration);
									SyncUser syncUser = new SyncUser(postExternalId, distinguishedName, oneloginId, digest);
									LOGGER.info("sync:add - Successfully added user:" + postExternalId + ", id:" + oneloginId + ", time:" + time + " ms");
									// Replaces any earlier cache entry for the same external ID.
									syncUserMap.put(postExternalId, syncUser);		
								}
								else {
									LOGGER.error("sync:add - Created User " + externalId +" does not have onelogin id: cannot add to SyncUser Map, time:" + time + " ms");
									healthReport.getSyncUserHealth().reportError(" Created User does not have onelogin id", createdUser);
								}
							} catch (NumberFormatException e) { 
								LOGGER.error("sync:add - Created User "+ externalId + " does not have a valid oneloginId (not a number): " + oneloginIdStr + ", time:" + time + " ms");
								healthReport.getSyncUserHealth().reportError(" Created User does not have a valid oneloginId (not a number)", createdUser);
							}
						}
						else {
							// A null user without an exception counts as failed but not as an
							// error, so it never brings the worker nearer the abort threshold.
							failedCount++;
							LOGGER.warn("sync:add - Failed adding user:" + externalId + ", time:" + time + " ms");
						}
					} catch (ApiClientException e) {
						// ApiClientException from any API call in the try, including sendEvent,
						// ends up here and is reported as an error for this user.
						LOGGER.error("sync:add - Failed adding user:" + user.get(User.StaticField.EXTERNAL_ID) + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
						healthReport.getSyncUserHealth().reportError(e.getMessage(), user); 
								
						failedCount++;
						errorCount++;
						// Returning skips the rest of the batch and the memory log at the end.
						if (errorCount > WORKER_ERROR_THRESHHOLD) {
							LOGGER.error("Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
							 return; 
							
						}
					}
					
					// -- GET FROM QUEUE --
					user = userList.poll();
				} while (user != null);
			}
			LOGGER.info("After Adding Users Completed : " + JvmUtil.getCurrentMemoryFootprintMessage());			
		}

		@Override
		public void cancel() {
			// The flag is shared, so cancelling one worker cancels all workers and dispatchers
			// built with the same flag.
			this.cancelFlag.cancel();
		}
	}

	/**
	 * Same batch loop as the add worker, but calls updateUser and also falls back to the cached
	 * remote ID when the response lacks one.
	 */
	public static class UpdateUserSyncWorker implements UserSyncWorker {
		private ApiClient apiClient;
		private Queue<User> userList;
		private Map<String, SyncUser> syncUserMap;
		private Map<String, SyncUser> syncInvalidUserMap;
		private boolean advancedMode;
		private FieldsConfiguration fieldsConfiguration;
		private CancelFlag cancelFlag;
		private HealthReport healthReport;
		
		public UpdateUserSyncWorker(ApiClient apiClient, Queue<User> userList, Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			this.apiClient = apiClient;
			this.userList = userList;
			this.syncUserMap = syncUserMap;
			this.syncInvalidUserMap = syncInvalidUserMap;
			this.cancelFlag = cancelFlag;
			this.advancedMode = advancedMode;
			this.fieldsConfiguration = fieldsConfiguration;
			this.healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			int totalCount = userList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;

			if (totalCount > 0) {
				User user = userList.poll();
				do {
					if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
						String msg = String.format("Canceling Updating Users to OneLogin Worker: success=%d,failed=%d,error=%d,remaining=%d", successCount, failedCount, errorCount, totalCount - processedCount);
						LOGGER.warn(msg);
						break;
					}
					processedCount++;
					long startTime = System.currentTimeMillis();
					// Read before the try from the queued user for use in notifications. It is
					// overwritten later with the DN from the response when the update succeeds.
					String distinguishedName = user.get(User.StaticField.DN);
					try {
					
						// -- UPDATE USER --
						String externalId = user.get(User.StaticField.EXTERNAL_ID);
						LOGGER.info("sync:update - Attempting to update user at OneLogin: user=" + externalId + ", count=" + processedCount + " :: " + JvmUtil.getCurrentMemoryFootprintMessage());
						UpdateUserResponse response = apiClient.updateUser(user);
						long time = System.currentTimeMillis() - startTime;
						// On UNPROCESSABLE_ENTITY the remote ID comes from the queued user. Only a
						// numeric ID produces an invalid-user entry; a missing or non-numeric ID
						// sends a notification and a health error but stores nothing.
						if(response.getStatus().getCode() == Status.Code.UNPROCESSABLE_ENTITY){
							String postExternalId = user.get(User.StaticField.EXTERNAL_ID);
							String oneloginIdStr = null;
							int oneloginId = 0;
							try {
								oneloginIdStr = user.get(User.StaticField.ONELOGIN_ID);
								if (!StringUtils.isEmpty(oneloginIdStr)) {
									oneloginId = Integer.parseInt(oneloginIdStr);
									String digest = UserUtils.computeMD5Digest(user, advancedMode, fieldsConfiguration);
									SyncUser syncInvalidUser = new SyncUser(postExternalId, distinguishedName, oneloginId, digest, false);
									LOGGER.info("sync:update - Failed to update user:" + postExternalId + ", time:" + time + " ms");
									syncInvalidUserMap.put(postExternalId, syncInvalidUser);
									apiClient.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION,"Failed to Update user " + externalId + " : "+ response.getStatus().getMessage(), distinguishedName));
									healthReport.getSyncUserHealth().reportError(response.getStatus().getMessage(), user);								
								}
								else {
									LOGGER.error("sync:update - Invalid Updated user " + externalId +" does not have onelogin id: cannot add to SyncInvalidUser Map, time:" + time + " ms");
									apiClient.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION,"Invalid updated user with UUID " + externalId +"doesn't have associated a OneLogin ID ", distinguishedName));
									healthReport.getSyncUserHealth().reportError("Invalid Updated user doesn't have associated a OneLogin ID", user);
								}
							} catch (NumberFormatException e) { 
								LOGGER.error("sync:update - Invalid Update user "+ externalId + " does not have a valid oneloginId (not a number): " + oneloginIdStr + ", time:" + time + " ms");
								apiClient.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION,"Invalid updated user with UUID " + externalId +". The OneLogin ID is not valid.", distinguishedName));
								healthReport.getSyncUserHealth().reportError("Invalid Updated user. The OneLogin ID is not valid (not a number)", user);
							}
						}
						// -- CHECK RESPONSE --
						User updatedUser = response.getUser();
						if (updatedUser != null) {
							successCount++;

							String postExternalId = updatedUser.get(User.StaticField.EXTERNAL_ID);
							LOGGER.debug("Successfully updated user:" + postExternalId);
							String oneloginIdStr = null;
							int oneloginId = 0;
							oneloginIdStr = updatedUser.get(User.StaticField.ONELOGIN_ID);
							// If the response ID is not a number, oneloginId stays 0. The SyncUser
							// written below then carries 0.
							if (!StringUtils.isEmpty(oneloginIdStr)) {
								try {
									oneloginId = Integer.parseInt(oneloginIdStr);
								} catch (NumberFormatException e) { 
									LOGGER.error("sync:update - Updated User "+ externalId + " does not have a valid oneloginId (not a number): " + oneloginIdStr + ", time:" + time + " ms");
									healthReport.getSyncUserHealth().reportWarning("Invalid Updated user on response. The OneLogin ID is not valid (not a number)", user);
								}
							}
							else {
								// No OneLogin ID in the response: fall back to the cached SyncUser
								SyncUser cacheSyncUser = syncUserMap.get(postExternalId);
								if (cacheSyncUser != null) {
									oneloginId = cacheSyncUser.getOneLoginId();
								}
								else {
									LOGGER.warn("sync:update - Updated User " + externalId +" does not have onelogin id: cannot add to SyncUser Map, time:" + time + " ms");
								}
							}
							distinguishedName = updatedUser.get(User.StaticField.DN);
							// -- UPDATE SYNC USER --
							String digest = UserUtils.computeMD5Digest(updatedUser, advancedMode, fieldsConfiguration);
							SyncUser syncUser = new SyncUser(postExternalId, distinguishedName, oneloginId, digest);
							LOGGER.info("sync:update - Successfully updated user:" + postExternalId + ", id:" + oneloginId + ", time:" + time + " ms :: " + JvmUtil.getCurrentMemoryFootprintMessage());
							syncUserMap.put(postExternalId, syncUser);		
						}
						else {
							// A missing response user is reported as a health warning, not an
							// error, together with a notification carrying the status type and
							// message.
							failedCount++;
							Status status = response.getStatus();
							Status.Code code = status.getCode();
							String message = status.getMessage();
							LOGGER.warn("sync:update - Failed updating User=" + externalId+ ", code=" + code.intValue() + ", message=" + message +  ", time:" + time + " ms");
							apiClient.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION,"Failed updating user " +externalId+ ", "+" reason : "+status.getType()+", "+" message : "+message, distinguishedName));
							healthReport.getSyncUserHealth().reportWarning("Failed updating user"+", "+" reason : "+status.getType()+", "+" message : "+message, user);

						}
					} catch (ApiClientException e) {
						// Exceptions count both as failed and as errors. Only errors count toward
						// the abort threshold.
						LOGGER.error("sync:update - Failed updating User=" + user.get(User.StaticField.EXTERNAL_ID) + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
						healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(),user);
						failedCount++;
						errorCount++;
						if (errorCount > WORKER_ERROR_THRESHHOLD) {
							LOGGER.error("Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
							 return; 
							
						}
					}
					// -- GET FROM QUEUE --
					user = userList.poll();
				} while (user != null);
			}
			LOGGER.info("After Updating Users Completed : " + JvmUtil.getCurrentMemoryFootprintMessage());
				
		}

		@Override
		public void cancel() {
			this.cancelFlag.cancel();
		}
	}
	
	/**
	 * Takes SyncUser entries and deletes each by its stored remote ID, keeping the sync-user map
	 * in step with the results.
	 */
	public static class DeleteUserSyncWorker implements UserSyncWorker {
		private ApiClient apiClient;
		private Queue<SyncUser> syncUserList;
		private Map<String, SyncUser> syncUserMap;
		private CancelFlag cancelFlag;
		private HealthReport healthReport;
		
		public DeleteUserSyncWorker(ApiClient apiClient, Queue<SyncUser> syncUserList, Map<String, SyncUser> syncUserMap,
				CancelFlag cancelFlag) {
			this.apiClient = apiClient;
			this.syncUserList = syncUserList;
			this.syncUserMap = syncUserMap;
			this.cancelFlag = cancelFlag;
			this.healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			int totalCount = syncUserList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			LOGGER.debug("RUNNING: total users to delete=" + totalCount);
			if (totalCount > 0) {
				SyncUser syncUser = syncUserList.poll();
				do {
					LOGGER.debug("User to delete: syncUser=" + syncUser);
					if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
						String msg = String.format("Cancel Deleting Users to OneLogin Worker: success=%d,failed=%d,error=%d,remaining=%d", successCount, failedCount, errorCount, totalCount - processedCount);
						LOGGER.warn(msg);
						break;
					}
					processedCount++;
					// The cached int ID is sent as its decimal string; for example, 4711 becomes
					// "4711".
					int oneloginId = syncUser.getOneLoginId();
					String externalId = syncUser.getExternalId();
					long startTime = System.currentTimeMillis();
					try {
						// -- DELETE USER --
						LOGGER.info("sync:delete - Attempting to delete user at OneLogin: user=" + externalId + ", id:" + oneloginId);
						DeleteUserResponse response = apiClient.deleteUserById(oneloginId + "");
						
						// -- CHECK RESPONSE --
						long time = System.currentTimeMillis() - startTime;
						Status.Code code = response.getStatus().getCode();
						// Only OK and ACCEPTED count as success. They bump the health report's
						// deleted-user counter and drop the cache entry.
						if (code == Status.Code.OK || code == Status.Code.ACCEPTED) {
							successCount++;
							healthReport.incrementDeletedOneloginUserCount();
							LOGGER.info("sync:delete - Successfully deleted User:" + externalId + ", id:" + oneloginId + ", time:" + time + " ms");
							LOGGER.debug("Removing user from SyncUser Cache: externalId=" + externalId);
							syncUserMap.remove(externalId);
						}
						else if (code == Status.Code.GONE) {
							// Already gone at OneLogin: treated as synced
							LOGGER.warn("sync:delete - Failed on Delete User: " + externalId + ", id:" + oneloginId + ", time:" + time + "ms, user reported already gone: code=" + code);
							LOGGER.debug("Removing user from SyncUser Cache: externalId=" + externalId);
							// GONE removes the cache entry too but counts as neither success nor
							// failure.
							syncUserMap.remove(externalId);
						}
						else {
							// Any other code keeps the cache entry and reports a warning, not an
							// error, so it does not count toward the abort threshold.
							failedCount++;
							LOGGER.warn("Failed deleting User with OneLogin ID=" + oneloginId + ", code=" + code);
							healthReport.getSyncUserHealth().reportWarning("Failed deleting User, code=" + code, syncUser.getDistinguishedName(), externalId);
						}
					} catch (ApiClientException e) {
						LOGGER.error("sync:delete - Failed deleting User=" + externalId + ", id:" + oneloginId + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
						healthReport.getSyncUserHealth().reportError(e.getLocalizedMessage(), syncUser.getDistinguishedName(), externalId);
						failedCount++;
						errorCount++;
						// The 11th exception in one batch ends the worker and leaves the rest of
						// the batch unsent.
						if (errorCount > WORKER_ERROR_THRESHHOLD) {
							LOGGER.error("Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
							 return; 		
						}						
					}
					
					// -- GET FROM QUEUE --
					syncUser = syncUserList.poll();
				} while (syncUser != null);
			}
			LOGGER.info("After Deleting Users Completed : " + JvmUtil.getCurrentMemoryFootprintMessage());
				
		}

		@Override
		public void cancel() {
			this.cancelFlag.cancel();
		}
	}

	
	/**
	 * Sends each cached user through deleteUserCandidate with its ID and DN. Unlike the delete
	 * worker, it never changes the sync-user map.
	 */
	public static class DeleteUnselectedUserSyncWorker implements UserSyncWorker {
		private ApiClient apiClient;
		private Queue<SyncUser> syncUserList;
		private Map<String, SyncUser> syncUserMap;
		private CancelFlag cancelFlag;
		private HealthReport healthReport;
		
		public DeleteUnselectedUserSyncWorker(ApiClient apiClient, Queue<SyncUser> syncUserList, Map<String, SyncUser> syncUserMap,
				CancelFlag cancelFlag) {
			this.apiClient = apiClient;
			this.syncUserList = syncUserList;
			this.syncUserMap = syncUserMap;
			this.cancelFlag = cancelFlag;
			this.healthReport = HealthReport.getInstance();
		}

		@Override
		public void run() {
			int totalCount = syncUserList.size();
			int successCount = 0;
			int failedCount = 0;
			int errorCount = 0;
			int processedCount = 0;
			LOGGER.debug("RUNNING: total unselected users to delete=" + totalCount);
			// Iterates the batch without removing entries. The deque belongs to this worker alone,
			// so no other code observes it.
			for (SyncUser syncUser : syncUserList) {
				LOGGER.debug("Unselected User to delete: syncUser=" + syncUser);
				if (cancelFlag.isCancelled() || Thread.currentThread().isInterrupted()) {
					String msg = String.format("Cancel Deleting Unselected Users to OneLogin Worker: success=%d,failed=%d,error=%d,remaining=%d", successCount, failedCount, errorCount, totalCount - processedCount);
					LOGGER.warn(msg);
					break;
				}
				processedCount++;
				// The moved-or-out-of-scope counter rises for each entry reached, before the API
				// call and whatever its outcome.
				healthReport.incrementMovedOrOutOfScopeUserCount();
				
				int oneloginId = syncUser.getOneLoginId();
				String userDN = syncUser.getDistinguishedName();
				String externalId = syncUser.getExternalId();
				
				long startTime = System.currentTimeMillis();
				try {
					// -- DELETE UNSELECTED USER --
					LOGGER.info("sync:deleteUnselected - Attempting to delete unselected user:" + externalId + ",id:"+ oneloginId + ", dn:"+ userDN + ", count="+ processedCount);
					DeleteUserCandidateResponse response = apiClient.deleteUserCandidate(oneloginId + "", userDN);
					
					// -- CHECK RESPONSE --
					long time = System.currentTimeMillis() - startTime;
					Status.Code code = response.getStatus().getCode();
					// Success here only logs; the cache entry for this user stays in the sync-user
					// map.
					if (code == Status.Code.OK || code == Status.Code.ACCEPTED) {
						successCount++;
						LOGGER.info("sync:deleteUnselected - Successfully sent delete unselected user:" + externalId + ",id:" + oneloginId + ", dn:" + userDN + ", time:" + time + " ms");
					}
					else if (code == Status.Code.GONE) {
						// Already gone at OneLogin: neither counted as success nor failure
						LOGGER.info("sync:deleteUnselected - Failed on delete unselected user: " + externalId + ", id:" + oneloginId + ", time:" + time + "ms, user reported already gone: code=" + code);
					}
					else {
						// Other codes count as failed but not as errors, so only exceptions move
						// the worker toward the abort threshold.
						failedCount++;
						LOGGER.warn("sync:deleteUnselected - Failed sending delete unselected user: " + externalId + ", id:" + oneloginId + ", time:" + time + "ms, response code=" + code);
					}
				} catch (ApiClientException e) {
					LOGGER.error("sync:deleteUnselected - sending delete unselected user:" + externalId + ", id:" + oneloginId + ", time:" + (System.currentTimeMillis() - startTime) + " ms", e);
					failedCount++;
					errorCount++;
					// Past the threshold the worker returns and the remaining entries of the batch
					// are not sent.
					if (errorCount > WORKER_ERROR_THRESHHOLD) {
						LOGGER.error("Aborting Worker: Reached max worker error threshhold=" + WORKER_ERROR_THRESHHOLD);
						 return; 		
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
	 * Each factory supports only the creation method that matches its queue type; the other throws
	 * UnsupportedOperationException. The dispatcher picks the method by which queue is non-null,
	 * so pairing a factory with the wrong queue kind throws on the dispatcher thread at its first
	 * batch and ends that thread.
	 */
	public static class AddUserSyncWorkerFactory implements UserSyncWorkerFactory {
		@Override
		public UserSyncWorker createWithUserList(ApiClient apiClient, Queue<User> userList,
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			return new AddUserSyncWorker(apiClient, userList, syncUserMap, syncInvalidUserMap, advancedMode, fieldsConfiguration, cancelFlag);
		}

		@Override
		public UserSyncWorker createWithSyncUserList(ApiClient apiClient,
				Queue<SyncUser> userList, Map<String, SyncUser> syncUserMap, boolean advancedMode,
				CancelFlag cancelFlag) {
			throw new UnsupportedOperationException("AddUserSyncWorkerFactory must use createWithUserList() factory method");
		}
	}
	
	/**
	 * Builds update workers from User batches; the SyncUser method throws, as in the add factory.
	 */
	public static class UpdateUserSyncWorkerFactory implements UserSyncWorkerFactory {
		@Override
		public UserSyncWorker createWithUserList(ApiClient apiClient, Queue<User> userList,
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			return new UpdateUserSyncWorker(apiClient, userList, syncUserMap, syncInvalidUserMap, advancedMode, fieldsConfiguration, cancelFlag);
		}

		@Override
		public UserSyncWorker createWithSyncUserList(ApiClient apiClient,
				Queue<SyncUser> userList, Map<String, SyncUser> syncUserMap, boolean advancedMode,
				CancelFlag cancelFlag) {
			throw new UnsupportedOperationException("UpdateUserSyncWorkerFactory must use createWithUserList() factory method");
		}
	}
	
	/**
	 * Builds delete workers from SyncUser batches; the User method throws, since the delete worker
	 * works from cached IDs.
	 */
	public static class DeleteUserSyncWorkerFactory implements UserSyncWorkerFactory {
		@Override
		public UserSyncWorker createWithUserList(ApiClient apiClient, Queue<User> userList,
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			throw new UnsupportedOperationException("DeleteUserSyncWorkerFactory must use createSyncUserList() factory method");
		}

		@Override
		public UserSyncWorker createWithSyncUserList(ApiClient apiClient,
				Queue<SyncUser> userList, Map<String, SyncUser> syncUserMap, boolean advancedMode,
				CancelFlag cancelFlag) {
			return new DeleteUserSyncWorker(apiClient, userList, syncUserMap, cancelFlag);
		}
	}
 
	/**
	 * Builds delete-unselected workers from SyncUser batches; asking for a User batch worker
	 * throws UnsupportedOperationException.
	 */
	public static class DeleteUnselectedUserSyncWorkerFactory implements UserSyncWorkerFactory {
		@Override
		public UserSyncWorker createWithUserList(ApiClient apiClient, Queue<User> userList,
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag) {
			throw new UnsupportedOperationException("DeleteUnselectedUserSyncWorkerFactory must use createSyncUserList() factory method");
		}

		@Override
		public UserSyncWorker createWithSyncUserList(ApiClient apiClient,
				Queue<SyncUser> userList, Map<String, SyncUser> syncUserMap, boolean advancedMode,
				CancelFlag cancelFlag) {
			return new DeleteUnselectedUserSyncWorker(apiClient, userList, syncUserMap, cancelFlag);
		}
	}
		
	/**
	 * One instance drains one queue. It stays alive across batches and hands each batch to a fresh
	 * worker on the shared pool.
	 */
	public static class UserSyncDispatcherRunnable implements Runnable {
		/**
		 * With 41 queued users, one loop takes the first, finds 40 more, and sets n=min(40,25)=25,
		 * so it builds a batch of 25 and leaves 16 for the next loop.
		 */
		private static final int MAX_USERS_PER_WORKER=25;
		
		private final ExecutorService executorService;
		private final ApiClient apiClient;
		private final Map<String, SyncUser> syncUserMap;
		private final Map<String, SyncUser> syncInvalidUserMap;
		private final boolean advancedMode;
		private final UserSyncWorkerFactory workerFactory;
		/**
		 * Used both for the wait on the first element and for each later element of a batch; run()
		 * passes 100 ms.
		 */
		private final long timeout;
		private final TimeUnit timeUnit;
		private final String dispatcherType;
		/**
		 * Workers are registered here before submission, so stop() and the loop exits can call
		 * cancelAll on them.
		 */
		private final TaskManager taskManager;
		private BlockingQueue<User> userQueue;
		private BlockingQueue<SyncUser> syncUserQueue;
		private FieldsConfiguration fieldsConfiguration;
		private CancelFlag cancelFlag;
		
		/**
		 * Set false only by stop(). After that, this runnable's loop exits on its next check, and
		 * a thread restarted by runWorkers() leaves at once.
		 */
		private boolean keepRunning = true;
		
		public UserSyncDispatcherRunnable(ExecutorService executorService,
				ApiClient apiClient,
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				UserSyncWorkerFactory workerFactory,
				BlockingQueue<User> userQueue,
				BlockingQueue<SyncUser> syncUserQueue,
				long timeout,
				TimeUnit timeUnit,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag,
				String dispatcherType) {
			this.executorService = executorService;
			this.apiClient = apiClient;
			this.syncUserMap = syncUserMap;
			this.syncInvalidUserMap = syncInvalidUserMap;
			this.advancedMode = advancedMode;
			this.workerFactory = workerFactory;
			
			this.userQueue = userQueue;
			this.syncUserQueue = syncUserQueue;
			this.timeout = timeout;
			this.timeUnit = timeUnit;
			this.dispatcherType = dispatcherType;
			taskManager = new StdTaskManager();
			this.cancelFlag = cancelFlag;
			this.fieldsConfiguration =fieldsConfiguration;
			
		}	
		
		/**
		 * Exactly one queue is expected to be non-null. If both are null, run() returns
		 * immediately without dispatching.
		 */
		@Override
		public void run() {
			if (userQueue != null) {
				runWithUserQueue();
			}
			else if (syncUserQueue != null) {
				runWithSyncUserQueue();
			}
		}
		
		/**
		 * Shuts down the executor it was given, which run() shares among all four dispatchers, so
		 * stopping one dispatcher ends pool work for all of them.
		 */
		public void stop() {
			LOGGER.info("Stopping StdOneLoginUserSyncWorkerService: dispatcherType=" + dispatcherType);
			keepRunning = false;
			this.cancelFlag.cancel();
			// After shutdown, CallerRunsPolicy discards rejected tasks instead of running them. A
			// batch submitted from here on is dropped, and its users are already out of the queue.
			executorService.shutdown();
			taskManager.cancelAll();
			try {
				LOGGER.info("StdOneLoginUserSyncWorkerService stop(): waiting for workers to finish");
				// Wait a while for existing tasks to terminate
				if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
					LOGGER.warn("StdOneLoginUserSyncWorkerService: After awaitTermination() by timeout:  dispatcherType=" + dispatcherType);
					List<Runnable> remainingList = executorService.shutdownNow();
					if (remainingList != null && !remainingList.isEmpty()) {
						LOGGER.warn("StdOneLoginUserSyncWorkerService: After shutdownNow(): halted with " + remainingList.size() + " runnables never executed. dispatcherType=" + dispatcherType);
					}
				}
			} catch (InterruptedException e) {
				LOGGER.error("StdOneLoginUserSyncWorkerService awaitTermination(): Got InterruptedException dispatcherType=" + dispatcherType, e);
			}
			LOGGER.info("Stopped StdOneLoginUserSyncWorkerService: dispatcherType=" + dispatcherType);
		}

		private void runWithUserQueue() {
			while (keepRunning) {
				User user = null;
				try {
					// Returns null after the timeout with nothing queued. An interrupt is printed
					// and leaves user null, and the loop goes round again.
					user = userQueue.poll(timeout, timeUnit);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked again after the wait, so a stop() during the poll prevents one more
				// batch from being built.
				if (!keepRunning) {
					taskManager.cancelAll();
					break;
				}
				if (user != null) {
					// Batch up to MAX_USERS_PER_WORKER queued users into one worker
					Queue <User> userList = null;
					// The size is read once to fix n. If later polls time out, the batch is
					// shorter than n.
					if (userQueue.size() > 0) {
						int n = Math.min(userQueue.size(), MAX_USERS_PER_WORKER);
						userList = new ArrayDeque<>(n);
						userList.add(user);
						int i = 0;
						while (i < n-1) {
							try {
								// An interrupted poll() is retried without advancing the count.
								User next = userQueue.poll(timeout, timeUnit);
								if (next == null) {
									break;
								}
								userList.add(next);
								i++;
							} catch (InterruptedException e) {
							}
						}
					}
					else {
						// A lone user goes out as a batch of one without waiting for more to
						// arrive.
						userList = new ArrayDeque<>(1);
						userList.add(user);
					}
					
					UserSyncWorker worker = workerFactory.createWithUserList(apiClient, userList, syncUserMap, syncInvalidUserMap, advancedMode, fieldsConfiguration, cancelFlag);
					// Registered before submission, so a cancelAll that runs during submit already
					// covers this worker.
					taskManager.add(worker);
					// When the pool is saturated, CallerRunsPolicy runs the worker right here, and
					// this dispatcher stops polling until the whole batch is done.
					executorService.submit(worker);
					LOGGER.debug("Submitted worker with list size=" + userList.size());
				}
			}
			// Reached when keepRunning was already false at the top of the loop, for example on a
			// thread restarted after stop().
			taskManager.cancelAll();
		}
		/**
		 * Mirrors runWithUserQueue for SyncUser entries, with the same batching, stop checks and
		 * submission rules, but builds workers through createWithSyncUserList.
		 */
		private void runWithSyncUserQueue() {
			while (keepRunning) {
				SyncUser syncUser = null;
				try {
					syncUser = syncUserQueue.poll(timeout, timeUnit);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!keepRunning) {
					taskManager.cancelAll();
					break;
				}
				if (syncUser != null) {				
					Queue <SyncUser> syncUserList = null;
					if (syncUserQueue.size() > 0) {
						// As in the User loop: with 30 waiting after the first poll, n=25 and the
						// batch takes the first entry plus 24 more.
						int n = Math.min(syncUserQueue.size(), MAX_USERS_PER_WORKER);
						syncUserList = new ArrayDeque<>(n);
						syncUserList.add(syncUser);
						int i = 0;
						while (i < n-1) {
							try {
								SyncUser next = syncUserQueue.poll(timeout, timeUnit);
								if (next == null) {
									break;
								}
								syncUserList.add(next);
								i++;
							} catch (InterruptedException e) {
							}
						}
					}
					else {
						syncUserList = new ArrayDeque<>(1);
						syncUserList.add(syncUser);
					}
					
					// The fields configuration and invalid-user map are not passed here; delete
					// workers need only the cache map and the flag.
					UserSyncWorker worker = workerFactory.createWithSyncUserList(apiClient, syncUserList, syncUserMap, advancedMode, cancelFlag);
					taskManager.add(worker);
					executorService.submit(worker);
					LOGGER.debug("Submitted worker with list size=" + syncUserList.size());
				}
			}
			taskManager.cancelAll();
		}

	}

	/* Interfaces */
	
	public interface UserSyncWorker extends Task {
		
	}
	
	/**
	 * One creation method per queue element type. Each implementation in this class implements one
	 * and throws UnsupportedOperationException from the other.
	 */
	public interface UserSyncWorkerFactory {
	
		/**
		 * Creates a UserSyncWorker with a User list.
		 *
		 * @param apiClient the api client
		 * @param userList the user list
		 * @param syncUserMap the sync user map
		 * @param syncInvalidUserMap the sync invalid user map
		 * @param advancedMode the advanced mode flag
		 * @param fieldsConfiguration the fields configuration
		 * @param cancelFlag the cancel flag
		 * @return the UserSyncWorker
		 */
		public UserSyncWorker createWithUserList(ApiClient apiClient, 
				Queue<User> userList, 
				Map<String, SyncUser> syncUserMap,
				Map<String, SyncUser> syncInvalidUserMap,
				boolean advancedMode,
				FieldsConfiguration fieldsConfiguration,
				CancelFlag cancelFlag);
		
		/**
		 * Creates a UserSyncWorker with a SyncUser list.
		 *
		 * @param apiClient the api client
		 * @param syncUserList the sync user list
		 * @param syncUserMap the sync user map
		 * @param advancedMode the advanced mode flag
		 * @param cancelFlag the cancel flag
		 * @return the UserSyncWorker
		 */
		public UserSyncWorker createWithSyncUserList(ApiClient apiClient,
				Queue<SyncUser> syncUserList, 
				Map<String, SyncUser> syncUserMap, 
				boolean advancedMode,
				CancelFlag cancelFlag);
	}

}
