/*
 * Pulls the IDs of changed users from the API in batches and hands each one to a pooled worker.
 * Each worker fetches the full user and, when provisioning is on and some fields flow outbound,
 * queues it on the LDAP provisioning service for add or modify. The outer task builds its thread
 * pool once in the constructor and shuts it down at the end of run, then waits until every
 * dispatched worker has finished before removing itself from the parent task manager, so each
 * instance serves a single run. The outer task and every worker share one cancel flag, checked
 * before each dispatch and before and after each worker's user fetch, so cancelling any of them
 * stops them all.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.GetUpdatedUsersResponse;
import com.talvalor.ldc.api.GetUserResponse;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.LdapConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.model.StdTaskManager;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.Task;
import com.talvalor.ldc.model.TaskManager;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.UserUtils;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UpdateUsersTask class handles OneLogin Users that have been updated 
 * and need to be updated in the target LDAP directory.
 * 
 * The Updated Users are retrieved from OneLogin via a call to the 
 * ApiClient.getUpdatedUsers() method.
 * 
 * Each updated User is handled by an UpdateUserTask worker; workers run 
 * in parallel, up to the configured maximum number of sync threads.
 * 
 */
public class UpdateUsersTask implements Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateUsersTask.class);

    /**
     * Task manager that holds this task; both run and cancel remove this task from it when they
     * end.
     */
    private final TaskManager parentTaskManager;
    private final ApiClient apiClient;
    private final CancelFlag cancelFlag;
    private final UserSyncWorkerService userSyncWorkerService;
    private final FieldsConfiguration fieldsConfig;
    private final LdapConfiguration ldapConfiguration;
    private final boolean provisioningEnabled;
    /**
     * Pool that runs the UpdateUserTask workers; it is created in the constructor and shut down at
     * the end of run, after which it accepts no new work.
     */
    private final ExecutorService executorService;
    /**
     * Manager passed to every worker, each of which removes itself from it when done; run calls
     * cancelAll on it when it sees the cancel flag set.
     */
    private final TaskManager workerTaskManager;
    private final NotificationServiceManager notificationServiceManager;

    /**
     * Rejects each null collaborator with a ConfigurationException before reading anything, then
     * takes the provisioning switch, field mapping and LDAP settings from configuration so every
     * worker of this run gets the same values.
     */
    public UpdateUsersTask(OnPremConfiguration onPremConfig, 
                           Configuration configuration, 
                           TaskManager parentTaskManager, 
                           ApiClient apiClient, 
                           CancelFlag cancelFlag, 
                           UserSyncWorkerService userSyncWorkerService,
                           NotificationServiceManager notificationServiceManager) throws ConfigurationException
    {
        if (onPremConfig == null) {
            throw new ConfigurationException("null OnPremConfiguration");
        }
        if (configuration == null) {
            throw new ConfigurationException("null Configuration");
        }
        if (parentTaskManager == null) {
            throw new ConfigurationException("null TaskManager");
        }
        if (apiClient == null) {
            throw new ConfigurationException("null ApiClient");
        }
        if (cancelFlag == null) {
            throw new ConfigurationException("null CancelFlag");
        }
        if (userSyncWorkerService == null) {
            throw new ConfigurationException("null UserSyncWorkerService");
        }
        if (notificationServiceManager == null) {
            throw new ConfigurationException("null NotificationServiceManager");
        }
        
        this.parentTaskManager = parentTaskManager;
        this.apiClient = apiClient;
        this.cancelFlag = cancelFlag;
        this.userSyncWorkerService = userSyncWorkerService;
        this.provisioningEnabled = configuration.getSyncConfiguration().isProvisioningEnabled();
        this.fieldsConfig = configuration.getSyncConfiguration().getFieldsConfiguration();
        this.ldapConfiguration = configuration.getLdapConfiguration();
        
        // The pool size comes from the on-premises settings, not from configuration, and must be
        // at least 2: ThreadPoolExecutor throws IllegalArgumentException for a maximum below its
        // core size of 2, as ArrayBlockingQueue does for a capacity below 1.
        final int maxWorkerThreads = onPremConfig.getSyncConfiguration().getMaxSyncThreads();

        // The queue holds at most maxWorkerThreads pending workers; once it is full and all
        // threads are busy, CallerRunsPolicy makes the dispatching thread run the next worker
        // itself. With maxWorkerThreads 4, up to 4 workers run in the pool and 4 wait before run()
        // starts doing a worker on its own thread.
        final BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(maxWorkerThreads);
        final RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();
        // Two core threads stay alive; extra threads up to the maximum start only when the queue
        // is full, and they end after 1000 ms idle.
        this.executorService = new ThreadPoolExecutor(2, maxWorkerThreads, 1000, TimeUnit.MILLISECONDS, taskQueue, rejectedExecutionHandler);
        this.workerTaskManager = new StdTaskManager();
        this.notificationServiceManager = notificationServiceManager;
    }

    @Override
    public void run() {
        // A cancel before start dispatches nothing and skips waiting on the pool.
        if (cancelFlag.isCancelled()) {
            LOGGER.info("Cancelled UpdateUsersTask at start of run()");
            workerTaskManager.cancelAll();
            parentTaskManager.remove(this);
            return;
        }
        
        LOGGER.info("Running UpdateUsersTask");

        long startTime = System.currentTimeMillis();
        // Counts workers handed to the pool, not users whose update succeeded; a worker that fails
        // or is cancelled still counts.
        int count = 0;
        
        try {
            boolean moreUpdates = true;
            // Each getUpdatedUsers() call must eventually return an empty or null list; that, a
            // cancel and an ApiClientException are the only ways out of this loop.
            while (moreUpdates) {
                GetUpdatedUsersResponse response;
                response = apiClient.getUpdatedUsers();
                
                List<Integer> oneloginIdList = response.getUserIdList();
                if (oneloginIdList != null && oneloginIdList.size() > 0) {
                    LOGGER.debug("Got Updated Users: list size=" + oneloginIdList.size());
                    
                    for (Integer oneloginId : oneloginIdList) {
                        // Checked per ID so a cancel stops dispatch between workers; workers
                        // already in the pool see the same flag and return early at their own
                        // checks.
                        if (cancelFlag.isCancelled()) {
                            LOGGER.debug("Cancelled UpdateUsersTask while dispatching workers");
                            workerTaskManager.cancelAll();
                            parentTaskManager.remove(this);
                            // Clearing moreUpdates as well as breaking keeps the outer loop from
                            // fetching another batch.
                            moreUpdates = false;
                            break;
                        }
                        LOGGER.debug("Dispatching worker to update User with OneLogin ID=" + oneloginId);
                        Task r = new UpdateUserTask(workerTaskManager, oneloginId, apiClient, this.provisioningEnabled, fieldsConfig, ldapConfiguration, cancelFlag, userSyncWorkerService);
                        // When pool and queue are full this runs the worker on this thread, so the
                        // call can block for a whole user fetch and provisioning step.
                        executorService.execute(r);
                        count++;
                    }
                }
                else {
                    LOGGER.debug("Done Get All Updated Users");
                    moreUpdates = false;
                }
            }
        }
        catch (ApiClientException e) {
            LOGGER.error("Error running UpdatedUsersTask", e);
        }
        
        LOGGER.info("UpdateUsersTask: awaiting ExecutorService termination");
        // shutdown lets queued workers finish and refuses new ones; the loop polls every 100 ms
        // and ignores interrupts, so it exits only once the pool has terminated, with terminated
        // true.
        executorService.shutdown();
        boolean terminated = false;
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(100, TimeUnit.MILLISECONDS);
                LOGGER.debug("UpdateUsersTask: awaiting ExecutorService termination: terminated=" + terminated);
            }
            catch (InterruptedException ignore) {}
        }

        long endTime = System.currentTimeMillis();
        LOGGER.info("Finished Running UpdateUsersTask: terminated=" + terminated 
                    + ", users updated=" + count 
                    + ", time=" + (endTime - startTime) + " (ms)");

        // Reached only after every dispatched worker has ended.
        parentTaskManager.remove(this);
    }

    @Override
    public void cancel() {
        // Sets the flag shared with every worker, so dispatch and workers stop at their next
        // check; it does not wait for running workers.
        cancelFlag.cancel();
        parentTaskManager.remove(this);
    }

    /**
     * Worker for one OneLogin ID: it fetches the user, picks add or modify by whether the user has
     * an external ID, and queues it on the provisioning service. It removes itself from its task
     * manager at each exit, apart from an unchecked exception.
     */
    public class UpdateUserTask implements Task {
        private final TaskManager parentTaskManager;
        private final int oneloginId;
        private final ApiClient apiClient;
        private final boolean provisioningEnabled;
        private final FieldsConfiguration fieldsConfig;
        private final LdapConfiguration ldapConfiguration;
        private final CancelFlag cancelFlag;
        private final UserSyncWorkerService userSyncWorkerService;

        /**
         * Constructor
         * 
         * @param oneloginId
         * @param apiClient
         */
        public UpdateUserTask(TaskManager parentTaskManager,
                              int oneloginId, 
                              ApiClient apiClient, 
                              boolean provisioningEnabled,
                              FieldsConfiguration fieldsConfig, 
                              LdapConfiguration ldapConfiguration,
                              CancelFlag cancelFlag,
                              UserSyncWorkerService userSyncWorkerService)
        {
            this.parentTaskManager = parentTaskManager;
            this.oneloginId = oneloginId;
            this.apiClient = apiClient;
            this.provisioningEnabled = provisioningEnabled;
            this.fieldsConfig = fieldsConfig;
            this.ldapConfiguration = ldapConfiguration;
            this.cancelFlag = cancelFlag;
            this.userSyncWorkerService = userSyncWorkerService;
        }
        
        /**
         * run()
         * 
         * Code run by the ExecutorService
         * 
         */
        @Override
        public void run() {
            // Cancel checks come before and after the API fetch, so a cancel during the call drops
            // the fetched user without queueing it.
            if (cancelFlag.isCancelled()) {
                parentTaskManager.remove(this);
                return;
            }
            // Error events go through the manager taken from the worker service, not the one held
            // by the enclosing task.
            NotificationServiceManager notificationServiceManager = userSyncWorkerService.getNotificationServiceManager();
            LOGGER.debug("Started UpdateUserTask for User=" + oneloginId);
            try {
                GetUserResponse response = apiClient.getUserById(oneloginId);
                
                if (cancelFlag.isCancelled()) {
                    parentTaskManager.remove(this);
                    return;
                }
                LOGGER.debug("GetUserById returned response=" + response);
                User user = response.getUser();
                if (user != null) {
                    String userDN = user.get(User.StaticField.DN);
                    String externalId = user.get(User.StaticField.EXTERNAL_ID);
                    LOGGER.debug("GetUserById returned user: userDN=" + userDN + ", externalId=" + externalId);
                    // An empty or null external ID marks the user as having no directory entry
                    // yet, so it is added; otherwise the existing entry is modified.
                    boolean olUserIsNew = StringUtils.isEmpty(externalId);
                    LOGGER.debug("User is new=" + olUserIsNew + " for: userDN=" + userDN + ", externalId=" + externalId);

                    // Global provisioningEnabled => If all fields are inbound then there is nothing to write back to the user directory
                    if (this.provisioningEnabled && !fieldsConfig.allFieldsAreInbound()) {
                        LOGGER.debug("Provisioning is enabled and some field mappings are outbound");
                        
                        LdapProvisioningWorkerService provisioningWorkerService = userSyncWorkerService.getLdapProvisioningService();
                        if (provisioningWorkerService != null) {
                            try {
                            	if (olUserIsNew) {
                            		// A new user is added only if its DN passes the consistency
                            		// check and its OU passes the selected and excluded OU lists;
                            		// each failure sends a provisioning error event and logs,
                            		// without throwing.
                            		if(UserUtils.validateDnConsistency(user)) {
                            			if (UserUtils.isUserDnOuSelected(user, ldapConfiguration.getSelectedOUList(), ldapConfiguration.getExcludedOUList())) {
                                            LOGGER.debug("Queueing new user for add to LDAP: dn=" + userDN);
                                            provisioningWorkerService.queueForAdd(user);
                                        } else {
                                            String message =String.format("The OU included on user dn: %s is not selected and cannot be provisoned", userDN);
                                            notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, message, userDN));
                                            LOGGER.info(message); 
                                        }
                            		} else {
                            			String message =String.format("The user dn: %s contains a unique field that does not match with user field and cannot be provisioned", userDN);
                            			notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_PROVISIONING_ERROR, message, userDN));
                                        LOGGER.info(message); 
                            		}
                                }
                                else {
                                    LOGGER.debug("Queueing existing user for modify to LDAP: externalId=" + externalId);
                                    // If the worker service held this external ID as an invalid
                                    // user, the call takes it out of that map and the user is
                                    // rebuilt carrying the stored OneLogin ID before the modify is
                                    // queued.
                                    SyncUser usrToUpdate = userSyncWorkerService.removeInvalidUserFromMap(externalId);
                                    if(usrToUpdate != null) {                        
                                        User.Builder ub = new User.Builder(user);
                                        ub.setField(User.StaticField.ONELOGIN_ID, String.valueOf(usrToUpdate.getOneLoginId()));
                                        user = ub.build();
                                    }
                                    provisioningWorkerService.queueForModify(user);
                                }
                            }
                            catch (UserSyncServiceException e) {
                                // A queueing failure is only logged; the worker still completes
                                // and removes itself.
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
                    // A response without a user logs its status code and queues nothing.
                    LOGGER.error("Failed getting Updated User with OneLogin ID=" + oneloginId 
                            + ", status=" + response.getStatus().getCode() );
                }
            }
            catch (ApiClientException e) {
                LOGGER.error("Error getting Updated OneLogin Users", e);
            }
            LOGGER.debug("Completed UpdateUserTask for User=" + oneloginId);
            parentTaskManager.remove(this);
        }

        @Override
        public void cancel() {
            // Sets the flag shared with the outer task and every sibling worker, so cancelling one
            // worker cancels the whole run.
            cancelFlag.cancel();
            parentTaskManager.remove(this);
        }
    } // end of UpdateUserTask class
} // end of UpdateUsersTask class
