package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.GetUserResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.ldap.LdapClient;
import com.talvalor.ldc.model.StdTaskManager;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.Task;
import com.talvalor.ldc.model.TaskManager;
import com.talvalor.ldc.model.User;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches worker threads to handle updating modified OneLogin Users to the LDAP
 * directory. Each worker thread makes a separate API call to retrieve the
 * modified OL User record and then queues the merged User record for provisioning to LDAP.
 *
 */
public class UpdateOneLoginUsersToLDAPTask implements Task {

	/**
	 * Logger class for this instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateOneLoginUsersToLDAPTask.class);

	// Preset state
	private final ApiClient apiClient;
	private final LdapClient ldapClient;
	private final TaskManager parentTaskManager;
	private final CancelFlag cancelFlag;
	private final UserSyncWorkerService userSyncWorkerService;
	private final Map<String, User> updateUserMap;
	/**
	 * Looked up with the keys of updateUserMap, so both maps must be keyed by the same external ID
	 * form.
	 */
	private final Map<String, SyncUser> syncUserMap;
	private final FieldsConfiguration fieldsConfig;
	private final boolean provisioningEnabled;

	private final ExecutorService executorService;
	private final TaskManager workerTaskManager;

	/**
	 * Initialization constructor for this helper class.
	 *
	 * @param onPremConfig the OnPrem specific OnPremConfiguration object containing (among other settings) thread pool size.
	 * @param configuration the main Configuration object for this app.
	 * @param apiClient ApiClient object for communicating with API (to retrieve OL Users).
	 * @param ldapClient  the LDAPClient object for direct LDAP updates.
	 * @param parentTaskManager instance of TaskManager for warranting that we cancelled cleanly.
	 * @param cancelFlag instance of CancelFlag for signaling this task to stop cleanly.
	 * @param userSyncWorkerService the UserSyncWorkerService supplying the LDAP provisioning service.
	 * @param updateUserMap LDAP Users to be updated, keyed by external ID.
	 * @param syncUserMap existing hashmap of all OneLogin SyncUsers.
	 * @throws ConfigurationException if one or more parameters are invalid.
	 */
	public UpdateOneLoginUsersToLDAPTask(final OnPremConfiguration onPremConfig,
										final Configuration configuration,
										final ApiClient apiClient,
										final LdapClient ldapClient,
										final TaskManager parentTaskManager,
										final CancelFlag cancelFlag,
										final UserSyncWorkerService userSyncWorkerService,
										final Map<String, User> updateUserMap,
										final Map<String, SyncUser> syncUserMap) throws ConfigurationException {
		if (onPremConfig == null) {
			throw new ConfigurationException("null OnPremConfiguration");
		}
		if (configuration == null) {
			throw new ConfigurationException("null Configuration");
		}
		if (apiClient == null) {
			throw new ConfigurationException("null ApiClient");
		}
		if (ldapClient == null) {
			throw new ConfigurationException("null ldapClient");
		}
		if (parentTaskManager == null) {
			throw new ConfigurationException("null TaskManager");
		}
		if (cancelFlag == null) {
			throw new ConfigurationException("null CancelFlag");
		}
		if (userSyncWorkerService == null) {
			throw new ConfigurationException("null UserSyncWorkerService");
		}
		if (updateUserMap == null) {
			throw new ConfigurationException("null updateUserMap: (OL users to be updated to LDAP)");
		}
		if (syncUserMap == null) {
			throw new ConfigurationException("null syncUserMap: (existing OL users)");
		}
		// OK, init state
		this.parentTaskManager = parentTaskManager;
		this.apiClient = apiClient;
		this.ldapClient = ldapClient;
		this.cancelFlag = cancelFlag;
		this.userSyncWorkerService = userSyncWorkerService;
		this.updateUserMap = updateUserMap;
		this.syncUserMap = syncUserMap;
		// cache the settings needed later by the workers:
		this.provisioningEnabled = configuration.getSyncConfiguration().isProvisioningEnabled();
		this.fieldsConfig = configuration.getSyncConfiguration().getFieldsConfiguration();
		// Create thread pool and task manager for worker threads. Note that these definitions are shared by
		// all of the worker threads which are launched inside run():
		final int maxWorkerThreads = onPremConfig.getSyncConfiguration().getMaxSyncThreads();
		// The hand-off queue holds at most maxSyncThreads pending workers. ArrayBlockingQueue
		// rejects a capacity below 1.
		final BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(maxWorkerThreads);
		// When the threads and the queue are both full, the worker runs on the thread calling
		// run(). This slows dispatch instead of dropping a user.
		final RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		// Only the two core threads start at first. Extra threads, up to maxSyncThreads, appear
		// only once the queue is full, and idle extras exit after one second. maxSyncThreads below
		// 2 makes this throw IllegalArgumentException. Example: with maxSyncThreads=8, up to 8
		// workers run and 8 wait, so a 17th outstanding worker runs on the dispatching thread.
		this.executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000, TimeUnit.MILLISECONDS, taskQueue, rejectedExecutionHandler);
		// Handed to every worker as its parent, so each worker can remove itself when it finishes
		// or is cancelled.
		this.workerTaskManager = new StdTaskManager();
	}

	/**
	 * public run() method used to spin worker threads to send modified OL user records into LDAP directory.
	 * This method blocks until all the worker threads have reported complete.
	 */
	@Override
	public void run() {
		// Are we done?
		if (cancelFlag.isCancelled()) {
			LOGGER.debug("Cancelled UpdateOneLoginUsersToLDAPTask at start of run()");
			workerTaskManager.cancelAll();
			parentTaskManager.remove(this);
			return;
		}
		LOGGER.debug("Running UpdateOneLoginUsersToLDAPTask");
		final long startTime = System.currentTimeMillis();
		int count = 0;
		// Cycle through Users, dispatching one worker per User to the bounded thread pool.
		LOGGER.debug("Starting task to UPDATE LDAP Users: count=" + updateUserMap.size());
		// Every key here needs a non-null entry in syncUserMap. The worker calls getOneLoginId()
		// on it without a check.
		for (String externalId : updateUserMap.keySet()) {
			// Quick check: have we been cancelled?
			if (cancelFlag.isCancelled()) {
				// This uses break rather than return, so the pool is still shut down and workers
				// already dispatched are awaited. Those workers see the same flag and skip
				// queueing.
				LOGGER.debug("Cancelled UpdateOneLoginUsersToLDAPTask while dispatching workers");
				workerTaskManager.cancelAll();
				parentTaskManager.remove(this);
				break;
			}
			// Process the next User
			User ldapUser = updateUserMap.get(externalId);
			SyncUser olSyncUser = syncUserMap.get(externalId);
			// dispatch a worker thread to update the User in the LDAP directory:
			LOGGER.debug("Dispatching worker to update LDAP User with external_id=" + externalId);
			// The LDAP User passed in is the one read for this external ID. The worker gets this
			// task's cancelFlag, so cancelling either one stops the whole batch.
			Task r = new UpdateOneLoginUserToLDAPTask(workerTaskManager, olSyncUser, ldapUser, apiClient, ldapClient, provisioningEnabled, fieldsConfig, cancelFlag, userSyncWorkerService);
			executorService.execute(r);
			// This counts dispatched workers, not users actually queued for LDAP. Failures inside
			// workers do not lower it.
			count++;
		}
		// Wait for all the worker threads to complete.
		LOGGER.info("UpdateOneLoginUsersToLDAPTask: awaiting ExecutorService termination");
		// Queued workers still run after shutdown(). Tasks submitted later are discarded by
		// CallerRunsPolicy, so each instance dispatches only once.
		executorService.shutdown();
		boolean terminated = false;
		// Interrupts are swallowed and the wait repeats, so run() returns only after every
		// dispatched worker has finished. terminated is therefore always true when logged.
		while (!terminated) {
			try {
				terminated = executorService.awaitTermination(100, TimeUnit.MILLISECONDS);
				LOGGER.debug("UpdateOneLoginUsersToLDAPTask: awaiting ExecutorService termination: terminated=" + terminated);
			} catch (InterruptedException e) {
				// try again...
			}
		}
		final long endTime = System.currentTimeMillis();
		LOGGER.info("Finished Running UpdateOneLoginUsersToLDAPTask: terminated=" + terminated + ", users updated=" + count + ", time=" + (endTime - startTime) + " (ms)");
		parentTaskManager.remove(this);
	}

	/**
	 * Public method invoked to cancel processing in this class. This method sets the shared
	 * cancel flag, which is checked at key stages in the processing, and removes this task
	 * from its parent TaskManager.
	 */
	@Override
	public void cancel() {
		cancelFlag.cancel();
		// The pool is not stopped here. Running workers finish their current API call and then see
		// the flag.
		parentTaskManager.remove(this);
	}

	/**
	 * Inner class defining individual worker tasks dispatched from the main UpdateOneLoginUsersToLDAPTask.
	 * These tasks retrieve an individual OL User object (and its attribute values), merge it with
	 * the LDAP User and then queue the result for provisioning to LDAP.
	 */
	public class UpdateOneLoginUserToLDAPTask implements Task {
		// Preset state
		private final TaskManager parentTaskManager;
		private final SyncUser olSyncUser;
		private final User ldapUser;
		private final ApiClient apiClient;
		private final LdapClient ldapClient;
		private final boolean provisioningEnabled;
		private final FieldsConfiguration fieldsConfig;
		private final CancelFlag cancelFlag;
		private final UserSyncWorkerService userSyncWorkerService;

		/**
		 * Initialization constructor for this helper class.
		 *
		 * @param parentTaskManager instance of TaskManager for warranting that we cancelled cleanly.
		 * @param olSyncUser OneLogin SyncUser that matches the User being processed.
		 * @param ldapUser User object whose data was retrieved from the LDAP directory.
		 * @param apiClient ApiClient object for communicating with API (to retrieve OL Users).
		 * @param ldapClient LDAPClient object for direct LDAP updates.
		 * @param provisioningEnabled true if LDAP provisioning is enabled.
		 * @param fieldsConfig FieldsConfiguration which defines which LDAP fields can be updated.
		 * @param cancelFlag instance of CancelFlag for signaling this task to stop cleanly.
		 * @param userSyncWorkerService the UserSyncWorkerService supplying the LDAP provisioning service.
		 */
		public UpdateOneLoginUserToLDAPTask(final TaskManager parentTaskManager,
											final SyncUser olSyncUser,
											final User ldapUser,
											final ApiClient apiClient,
											final LdapClient ldapClient,
											boolean provisioningEnabled,
											final FieldsConfiguration fieldsConfig,
											final CancelFlag cancelFlag,
											final UserSyncWorkerService userSyncWorkerService) {
			this.parentTaskManager = parentTaskManager;
			this.olSyncUser = olSyncUser;
			this.ldapUser = ldapUser;
			this.apiClient = apiClient;
			this.ldapClient = ldapClient;
			this.provisioningEnabled = provisioningEnabled;
			this.fieldsConfig = fieldsConfig;
			this.cancelFlag = cancelFlag;
			this.userSyncWorkerService = userSyncWorkerService;
		}

		/**
		 * Public run() method executes when this worker task is scheduled.
		 */
		@Override
		public void run() {
			// Are we done?
			if (cancelFlag.isCancelled()) {
				parentTaskManager.remove(this);
				return;
			}
			// Retrieve the User record, merge it and queue it for provisioning.
			int oneloginId = olSyncUser.getOneLoginId();
			LOGGER.debug("Started UpdateOneLoginUserToLDAPTask for User=" + oneloginId);
			try {
				// The flag is checked again after this call because the API round trip can outlast
				// a cancel. Nothing is merged or queued once the batch is cancelled.
				GetUserResponse response = apiClient.getUserById(oneloginId);
				// Cancelled while we were off-processing this packet?
				if (cancelFlag.isCancelled()) {
					parentTaskManager.remove(this);
					return;
				}
				LOGGER.debug("GetUserById returned response=" + response);
				User olUser = response.getUser();
				if (olUser != null) {
					String userDN = olUser.get(User.StaticField.DN);
					String externalId = olUser.get(User.StaticField.EXTERNAL_ID);
					LOGGER.debug("GetUserById returned user: userDN=" + userDN + ", externalId=" + externalId);
					// Only do if provisioning is enabled and we have one or more outbound field mappings:
					if (provisioningEnabled && !fieldsConfig.allFieldsAreInbound()) {
						// The OneLogin record is fetched fresh by this worker, while the LDAP User
						// is the one handed over at dispatch. What gets queued is their merge
						// under fieldsConfig, not either input alone.
						LOGGER.debug("Provisioning is enabled and some field mappings are outbound");
						// IMPORTANT: we have to pass this OL User and the LDAP User to the merge routine for consolidation:
						User updatedLdapUser = UserSyncHelper.merge(olUser, this.ldapUser, fieldsConfig);
						// add an LDAP provisioning queue object for this update:
						final LdapProvisioningWorkerService provisioningWorkerService = userSyncWorkerService.getLdapProvisioningService();
						// A null provisioning service is logged and the user is skipped without
						// retry.
						if (provisioningWorkerService != null) {
							try {
								LOGGER.debug("Queueing existing user for update to LDAP: externalId=" + externalId);
								// This only enqueues the merged user. Success here does not mean
								// the change has reached the LDAP directory.
								provisioningWorkerService.queueForModify(updatedLdapUser);
							} catch (UserSyncServiceException e) {
								// An enqueue failure is logged only. The user is not retried in
								// this run.
								LOGGER.error("Error provisioning User to LDAP directory, userDN=" + userDN, e);
							}
						}
						else {
							LOGGER.error("null LdapProvisioningService(): cannot provision to LDAP directory: userDN=" + userDN);
						}
					}
					else {
						LOGGER.debug("Provisioning is not enabled: not updating LDAP directory with User=" + userDN);
					}
				}
				else {
					// A response without a user is logged with its status code, and the worker
					// still completes normally.
					LOGGER.error("Failed getting Updated User with OneLogin ID=" + oneloginId + ", status=" + response.getStatus().getCode());
				}
			} catch (ApiClientException e) {
				// An API failure affects only this user. The other workers carry on.
				LOGGER.error("Error getting Updated OneLogin Users", e);
			}
			LOGGER.debug("Completed UpdateOneLoginUserToLDAPTask for User=" + oneloginId);
			// Reached on every path that was not cancelled, including API and enqueue failures, so
			// the worker always leaves its TaskManager.
			parentTaskManager.remove(this);
		}

		/**
		 * Public method invoked to cancel processing in this class.
		 */
		@Override
		public void cancel() {
			// The flag is shared with the parent task and all sibling workers, so cancelling one
			// worker cancels the whole batch.
			cancelFlag.cancel();
			parentTaskManager.remove(this);
		}
	}
}
