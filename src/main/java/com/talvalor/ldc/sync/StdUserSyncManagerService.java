/*
 * Runs the connector's user-sync control loop. One control thread takes connector events from a
 * queue and, using a three-state machine (UNCONFIGURED, PRIMARY, STANDBY), starts, restarts or
 * tears down the primary sync services. Callers on other threads use start(), stop() and the
 * enqueue methods, while every event handler, state change and service restart runs on the control
 * thread. In PRIMARY, an LDAP client, an API client, a worker service and a loop service are built
 * in that order from the active Configuration, and they share two user caches owned here. If a
 * service liveness check fails after an event, the whole manager stops.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClient;
import com.talvalor.ldc.api.LdcV2ApiClientConfig;
import com.talvalor.ldc.common.http.HttpClientProviderConfig;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ApiConfiguration;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationDiff;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.ConfigurationService;
import com.talvalor.ldc.config.ConfigurationServiceException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.LdapConfiguration;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.config.OnPremLdapConfiguration;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.connector.LdapConnectorProfile;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.connector.event.ConnectorEvent;
import com.talvalor.ldc.connector.event.ConnectorEventQueue;
import com.talvalor.ldc.connector.event.DeleteUserConnectorEvent;
import com.talvalor.ldc.connector.event.DemoteConnectorEvent;
import com.talvalor.ldc.connector.event.PromoteConnectorEvent;
import com.talvalor.ldc.connector.event.ReloadedConfigConnectorEvent;
import com.talvalor.ldc.connector.event.StdConnectorEventQueue;
import com.talvalor.ldc.connector.event.StopConnectorEvent;
import com.talvalor.ldc.connector.event.SynchronizeUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;
import com.talvalor.ldc.connector.event.UserDeletedConnectorEvent;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.health.HealthServiceManager;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.ldap.LdapClient;
import com.talvalor.ldc.ldap.UnboundIdLdapClient;
import com.talvalor.ldc.ldap.UnboundIdLdapClientConfig;
import com.talvalor.ldc.model.StdTaskManager;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.TaskManager;
import com.talvalor.ldc.util.PropertiesUtils;
import com.talvalor.ldc.util.StringUtils;
import com.talvalor.ldc.util.UserUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdUserSyncManagerService implements UserSyncManagerService {

    /**
     * States of the connector role machine. currentState starts at UNCONFIGURED. PRIMARY is set
     * only after all primary services have started, and STANDBY only holds a Configuration and
     * runs no services in this class. Log lines print the constant name, not the description.
     */
    enum FiniteState {
        UNCONFIGURED("Unconfigured"),
        PRIMARY("Primary Connector is running"),
        STANDBY("Standby Connector is running");

        private String description;

        FiniteState(String description) {
            this.description = description;
        }

        String getDescription(){
            return description;
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(StdUserSyncManagerService.class);

    private final OnPremConfiguration onPremConfig;
    private final ConfigurationService configService;
    private final MutableLdapConnectorStatus mutableLdapConnectorStatus;
    private final NotificationServiceManager notificationServiceManager;
    private final HealthServiceManager healthServiceManager;

    /**
     * Current role. After construction it is read and written only on the control thread, so it
     * has no synchronization. The handlers switch on it, and each transition method checks it as a
     * precondition.
     */
    private FiniteState currentState;
    /**
     * Created once in the constructor. A Java Thread can be started only once, so this service
     * cannot be started again after stop(). stop() also compares the calling thread against this
     * one so that it never joins itself.
     */
    private Thread  controlThread;
    /**
     * Volatile because start() and stop() write it from caller threads while run() reads it as its
     * loop condition. Clearing it ends the loop within about one poll timeout.
     */
    private volatile boolean started;
    /**
     * User cache that the handlers below look up and prune by external id. The same map instances
     * are passed to the worker and loop services when primary services start, so clearing them
     * here empties the maps those services were given; no new maps are created. stop() sets it to
     * null.
     */
    private Map<String, SyncUser> syncUserMap;
    /**
     * Second user cache, managed in lockstep with syncUserMap: every clear and every removal in
     * this class touches both maps, and both are handed to the worker and loop services.
     */
    private Map<String, SyncUser> syncInvalidUserMap;
    /**
     * Configuration the current state was entered with. It can still hold the previous
     * configuration while UNCONFIGURED, because stopPrimaryServices() does not clear it; the
     * restart handlers rely on that.
     */
    private Configuration currentConfiguration;
    /**
     * The four primary-service fields are non-null only between a successful
     * startPrimaryServices() and the next stopPrimaryServices() or stop(). validateServices()
     * treats the two service fields as the sign that primary services are running.
     */
    private ApiClient apiClient;
    private LdapClient ldapClient;
    private UserSyncWorkerService userSyncWorkerService;
    private UserSyncLoopService userSyncLoopService;
    /**
     * Volatile and set to null by stop(). The enqueue methods copy it to a local once, so a
     * concurrent stop() cannot null it between their check and their put.
     */
    private volatile ConnectorEventQueue eventQueue;
    /**
     * Tracks the update tasks started by the UPDATE_USERS handler so that stopping services can
     * cancel them with cancelAll(). It is assigned only in the constructor.
     */
    private TaskManager taskManager;
    /**
     * Handed to each UpdateUsersTask. It is replaced with a new object whenever primary services
     * are restarted, so tasks created afterwards do not share the flag object of earlier tasks.
     */
    private CancelFlag tasksCancelFlag;

    public StdUserSyncManagerService(OnPremConfiguration onPremConfig,
                                     ConfigurationService configService,
                                     MutableLdapConnectorStatus mutableLdapConnectorStatus,
                                     NotificationServiceManager notificationServiceManager,
                                     HealthServiceManager healthServiceManager) throws ConfigurationException {

        // Each required collaborator is checked up front, and a null one fails construction with a
        // ConfigurationException naming it. Later code therefore dereferences these final fields
        // without checks.
        if (onPremConfig == null) {
            throw new ConfigurationException("null OnPremConfiguration");
        }
        if (configService == null) {
            throw new ConfigurationException("null ConfigurationClient");
        }
        if (mutableLdapConnectorStatus == null) {
            throw new ConfigurationException("null MutableLdapConnectorStatus");
        }
        if (notificationServiceManager == null) {
            throw new ConfigurationException("null NotificationServiceManager");
        }
        if (healthServiceManager == null) {
            throw new ConfigurationException("null HealthServiceManager");
        }

        this.onPremConfig = onPremConfig;
        this.configService = configService;
        this.mutableLdapConnectorStatus = mutableLdapConnectorStatus;
        this.notificationServiceManager = notificationServiceManager;
        this.healthServiceManager = healthServiceManager;

        // The queue, task manager and cancel flag exist from construction. Events can therefore be
        // enqueued before start(); they wait until the control thread polls.
        eventQueue = new StdConnectorEventQueue();
        taskManager = new StdTaskManager();
        tasksCancelFlag = new CancelFlag();

        // Initial capacity 500 per cache, with load factor and concurrency level taken from
        // UserSyncHelper. Concurrent maps are used because these maps are also handed to the
        // worker and loop services.
        syncUserMap = new ConcurrentHashMap<>(500, UserSyncHelper.CONCURRENT_MAP_LOAD_FACTOR, UserSyncHelper.CONCURRENT_MAP_CONCURRENCY_LEVEL);
        syncInvalidUserMap = new ConcurrentHashMap<>(500, UserSyncHelper.CONCURRENT_MAP_LOAD_FACTOR, UserSyncHelper.CONCURRENT_MAP_CONCURRENCY_LEVEL);

        // The thread runs this object's run() method, which this class provides as a Runnable
        // through UserSyncManagerService.
        controlThread = new Thread(this, "user-sync-manager-main");
        started = false;

        currentConfiguration = null;
        currentState = FiniteState.UNCONFIGURED;
    }

    /**
     * Start me!
     *
     * @throws LifecycleException If I had a problem starting
     */
    @Override
    public void start() throws LifecycleException {
        // A second call while running only logs. started is set before the thread starts so that
        // run() sees true on its first loop check; in the reverse order the loop could exit at
        // once.
        if (started) {
            LOGGER.warn("start(): ignoring request: already started");
            return;
        }

        LOGGER.debug("start(): starting control thread: " + controlThread.getName());
        started = true;
        controlThread.start();
    }

    /**
     * Stop me!
     *
     * @throws LifecycleException If I had a problem stopping
     */
    @Override
    public void stop() throws LifecycleException {
        // Teardown order: clear started so run() leaves its loop, wait for the control thread so
        // no handler is half-way through, then stop the clients and services and drop the queue
        // and caches. When stop() is called from the control thread itself through
        // validateServices(), the join is skipped, because a thread joining itself would wait
        // forever.
        if (!started) {
            LOGGER.warn("stop(): ignoring request: not started");
            return;
        }
        LOGGER.info("UserSyncManagerService stopping");

        started = false;
        if (Thread.currentThread() != controlThread) {
            try {
                // Can wait up to the 5-second poll timeout plus the time taken by whichever event
                // handler is running when started is cleared.
                controlThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status and continues teardown without waiting any longer.
                Thread.currentThread().interrupt();
            }
        }
        // Uses stopServices() rather than stopPrimaryServices(), so the clients and services are
        // stopped regardless of currentState and all tracked tasks are cancelled. stopServices()
        // also pauses 3 seconds before stopping the clients. currentState itself is left
        // unchanged.
        stopServices(ldapClient, apiClient, userSyncLoopService, userSyncWorkerService);
        userSyncWorkerService = null;
        userSyncLoopService = null;
        apiClient = null;
        ldapClient = null;

        // After this point, enqueue calls find a null queue and drop their events.
        if (eventQueue != null) {
            LOGGER.info("clearing event queue");
            eventQueue.clear();
            eventQueue = null;
        }

        if (syncUserMap != null) {
            LOGGER.info("clearing syncUserMap");
            syncUserMap.clear();
            syncUserMap = null;
        }

        if (syncInvalidUserMap != null) {
            LOGGER.info("clearing syncInvalidUserMap");
            syncInvalidUserMap.clear();
            syncInvalidUserMap = null;
        }

        LOGGER.debug("UserSyncManagerService Stopped");
    }

    /**
     * Check my state
     *
     * @return true if I have been started via Lifecycle start(); otherwise false
     */
    @Override
    public boolean isStarted() {
        return started;
    }


    /**
     * Reports true whenever the service is not started, both before start() and after stop().
     * While started, it reports whether the control thread is still running. Example: if an
     * unchecked exception escapes a handler, the thread ends with started still true, and this
     * returns false.
     */
    @Override
    public boolean isAlive() {
        boolean alive = true;
        if (started) {
            alive = controlThread.isAlive() && !Thread.State.TERMINATED.equals(controlThread.getState());
        }
        return alive;
    }

    /**
     * Loops until started is cleared, either by stop() from another thread or by
     * validateServices() on this one. Each iteration waits at most 5 seconds for an event, so an
     * idle loop notices a stop request within about that time.
     */
    @Override
    public void run() {

        LOGGER.debug("run(): Started the UserSyncManagerService");

        while (started) {
            try {
                ConnectorEvent event = eventQueue.poll(5L, TimeUnit.SECONDS);
                // A timeout goes straight back to the loop condition. The continue also skips
                // validateServices(), so liveness is checked only after an event was taken or the
                // wait was interrupted.
                if (event == null) {
                    LOGGER.debug("Timed out waiting for a ConnectorEvent");
                    continue;
                }
                LOGGER.debug("Received event=" + event);
                // Dispatches on the event's type code. Each case also checks the runtime class, so
                // an event whose type code and class disagree is dropped with no handling and no
                // warning.
                switch (event.getType()) {
                    case STOP:
                        // STOP takes no action in this switch; the loop ends only when started
                        // becomes false.
                        StopConnectorEvent stopEvent = (StopConnectorEvent) event;
                        break;

                    case RELOADED_CONFIG:
                        LOGGER.info("Handling ConnectorEvent: RELOADED_CONFIG");
                        if (event instanceof ReloadedConfigConnectorEvent) {
                            ReloadedConfigConnectorEvent castEvent = (ReloadedConfigConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    case SYNCHRONIZE_USERS:
                        LOGGER.info("Handling ConnectorEvent: SYNCHRONIZE_USERS");
                        if (event instanceof SynchronizeUsersConnectorEvent) {
                            SynchronizeUsersConnectorEvent castEvent = (SynchronizeUsersConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    case USER_DELETED:
                        LOGGER.info("Handling ConnectorEvent: USER_DELETED");
                        if (event instanceof UserDeletedConnectorEvent) {
                            UserDeletedConnectorEvent castEvent = (UserDeletedConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    case UPDATE_USERS:
                        LOGGER.info("Handling ConnectorEvent: UPDATE_USERS");
                        if (event instanceof UpdateUsersConnectorEvent) {
                            UpdateUsersConnectorEvent castEvent = (UpdateUsersConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    case DELETE_USER:
                        LOGGER.info("Handling ConnectorEvent: DELETE_USER");
                        if (event instanceof DeleteUserConnectorEvent) {
                            DeleteUserConnectorEvent castEvent = (DeleteUserConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    // To take on a different role
                    case PROMOTE:
                        LOGGER.info("Handling ConnectorEvent: PROMOTE");
                        if (event instanceof PromoteConnectorEvent) {
                            PromoteConnectorEvent castEvent = (PromoteConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    case DEMOTE:
                        LOGGER.info("Handling ConnectorEvent: DEMOTE");
                        if (event instanceof DemoteConnectorEvent) {
                            DemoteConnectorEvent castEvent = (DemoteConnectorEvent) event;
                            handle(castEvent);
                        }
                        break;

                    default:
                        LOGGER.warn("Unhandled ConnectorEvent: Type=" + event.getType());
                        break;
                }
            } catch (InterruptedException e) {
                LOGGER.debug("Interrupted while waiting for a ConnectorEvent", e);
            }
            // Runs on the control thread after each handled event, so a service that died is
            // detected before the next poll.
            validateServices();
        }

        LOGGER.debug("run(): Exited the UserSyncManagerService");
    }

    /**
     * All seven enqueue overloads follow the same pattern: read the volatile queue once, put the
     * event if the queue exists, and drop it silently after stop() has nulled the queue.
     */
    @Override
    public void enqueue(ReloadedConfigConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(SynchronizeUsersConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(UpdateUsersConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(UserDeletedConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(DeleteUserConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(PromoteConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void enqueue(DemoteConnectorEvent event) {
        ConnectorEventQueue queue = eventQueue;
        if (queue != null) {
            queue.put(event);
        }
    }

    @Override
    public void destroy() {
        LOGGER.debug("destroy(): Implement me!");
    }

    /**
     * Common exception handler:  we got an unexpected error while working, log it, stop, and die.
     */
    private void validateServices() {

        // Checks nothing unless both service fields are set, which in this class means primary
        // services are running, because startPrimaryServices() sets all four fields together. In
        // UNCONFIGURED or STANDBY this returns immediately.
        if (userSyncLoopService == null || userSyncWorkerService == null) {
            return;
        }

        /* If a service died, then really nothing else to do but die: */
        if (!userSyncLoopService.isAlive() ||
            !userSyncWorkerService.isAlive() ||
            !apiClient.isAlive() ||
            !ldapClient.isAlive()) {

            // If any one of the four parts is no longer alive, the whole manager stops, not just
            // the primary services. A notification is sent if the notification manager is up.
            // stop() then runs on this control thread, skips its join and clears started, so run()
            // exits after this call returns.
            LOGGER.error("UserSyncManagerService is going to be stopped");
            if (notificationServiceManager != null && notificationServiceManager.isAlive()) {
                notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_STOPPED,
                        "UserSyncManagerService LDAP Connector Unexpectedly Stopped"));
            }
            try {
                stop();
            } catch (LifecycleException e) {
                LOGGER.error("Error while stopping the StdUserSyncManagerService after an unexpected general fail", e);
            }
        }
    }

    private void handle(ReloadedConfigConnectorEvent event) {

        LOGGER.info("Reconfigure from current state: " + currentState);

        // The new configuration comes from the event. In UNCONFIGURED it is applied directly; in
        // PRIMARY the services are torn down and rebuilt around it.
        Configuration config = event.getConfiguration();

        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Handling RELOADED_CONFIG from UNCONFIGURED state");
                transitionFromUnconfigured(config);
                LOGGER.info("Handled RELOADED_CONFIG from UNCONFIGURED state: new state=" + currentState);
                break;

            case PRIMARY:
                LOGGER.info("Handling RELOADED_CONFIG from PRIMARY state");
                LOGGER.debug("Stopping Primary Services");
                stopPrimaryServices();  // Sets current state to UNCONFIGURED
                LOGGER.debug("Stopped Primary Services");

                // Tasks created by later UPDATE_USERS events receive this new flag rather than the
                // one given to tasks before the restart.
                tasksCancelFlag = new CancelFlag();

                // Check if we need to see if any Users don't match selected OUs and subsequently delete the OneLogin
                // version of them
                ConfigurationDiff configDiff = null;
                List<SyncUser> unselectedSyncUserList = null;

                // The diff compares currentConfiguration, which is still the old configuration
                // because stopPrimaryServices() keeps it, with the new one. Unselected users are
                // collected from the cache now, before the cache may be cleared below; in the
                // opposite order the list would come out empty after a field or uuid change.
                try {
                    configDiff = ConfigurationDiff.create(currentConfiguration, config);
                    if (configDiff.isOusListDifferent()) {
                        List<String> ouList = config.getLdapConfiguration().getSelectedOUList();
                        List<String> excludedOUList = config.getLdapConfiguration().getExcludedOUList();
                        unselectedSyncUserList = UserUtils.getUnselectedUsersList(syncUserMap, ouList, excludedOUList);
                    }
                } catch (ConfigurationException e) {
                    LOGGER.error("Error creating ConfigurationDiff for unselected Users detection", e);
                }

                // Check if we need to recreate the SyncUser cache due to changes in the field configuration, or the
                //  uuid configuration:
                LdapConfiguration currentLdapConfig = currentConfiguration.getLdapConfiguration();
                LdapConfiguration newLdapConfig = config.getLdapConfiguration();
                String currentUuidAttr = currentLdapConfig.getUuidAttribute();
                String newUuidAttr = newLdapConfig.getUuidAttribute();

                // Cached users are dropped when the field mappings or the uuid attribute changed,
                // or when the diff could not be computed. Example: with old uuid attribute A and
                // new attribute B, !B.equals(A) is true, so both caches are emptied and the
                // restarted services start from empty caches. If the attribute and the fields are
                // unchanged, the cache is kept.
                if (configDiff == null || configDiff.isFieldConfigurationDifferent() ||
                    !newUuidAttr.equals(currentUuidAttr)) {
                    LOGGER.debug("Clearing SyncUser cache");
                    syncUserMap.clear();
                    syncInvalidUserMap.clear();
                }

                // An empty OU selection only produces a warning; the services are still
                // reconfigured below.
                if (newLdapConfig.getSelectedOUList().isEmpty()) {
                    LOGGER.warn("Incomplete Configuration: No OU selected, please select the organizational units you would like to import into OneLogin. ");
                }

                LOGGER.debug("Configuring new Services");
                // Possible because stopPrimaryServices() left the state UNCONFIGURED. If the new
                // configuration fails validation or startup, the state stays UNCONFIGURED with the
                // old currentConfiguration still stored; a non-primary configuration leads to
                // STANDBY instead.
                transitionFromUnconfigured(config);
                LOGGER.debug("Done Configuring new Services: new state=" + currentState);

                // Remove unselected OUs from OneLogin system
                if (this.currentState.equals(FiniteState.PRIMARY)) {
                    queueUnselectedUsersForDelete(unselectedSyncUserList);
                }
                LOGGER.info("Handled RELOADED_CONFIG from PRIMARY state: new state=" + currentState);
                break;

            case STANDBY:
                // In STANDBY the event is only logged, and the new configuration is not stored.
                LOGGER.debug("TBD: Implement handler for UserSyncManager State: " + currentState);
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }
    }

    private void handle(SynchronizeUsersConnectorEvent event) {

        LOGGER.info("Handling SYNCHRONIZE_USERS from current state: " + currentState);

        switch (currentState) {

            case UNCONFIGURED:
                // With no running services there is nothing to restart, so only the caches are
                // emptied.
                LOGGER.info("Synchronization is UNCONFIGURED, so not currently running");
                LOGGER.debug("Clearing SyncUser cache");
                syncUserMap.clear();
                syncInvalidUserMap.clear();
                break;

            case PRIMARY:
                LOGGER.debug("Stopping Primary Services");
                // Full restart with the same configuration. Services are stopped, which sets the
                // state to UNCONFIGURED; the caches are emptied; then transitionFromUnconfigured()
                // rebuilds everything from currentConfiguration, which stopPrimaryServices()
                // leaves in place. The restarted services therefore begin with empty caches.
                stopPrimaryServices();
                LOGGER.debug("Stopped Primary Services");

                tasksCancelFlag = new CancelFlag();

                LOGGER.debug("Clearing SyncUser cache: current size=" + syncUserMap.size());
                syncUserMap.clear();
                LOGGER.debug("Cleared SyncUser cache: current size=" + syncUserMap.size());

                LOGGER.debug("Clearing SyncInvalidUser cache: current size=" + syncInvalidUserMap.size());
                syncInvalidUserMap.clear();
                LOGGER.debug("Cleared SyncInvalidUser cache: current size=" + syncInvalidUserMap.size());

                LOGGER.debug("Configuring new Services");
                transitionFromUnconfigured(currentConfiguration);
                LOGGER.debug("Done Configuring new Services: new state=" + currentState);
                break;


            case STANDBY:
                LOGGER.info("TBD: Implement handler for UserSyncManager State: " + currentState);
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }

        LOGGER.info("Done handling SYNCHRONIZE_USERS, current state: " + currentState);
    }


    private void handle(UpdateUsersConnectorEvent event) {

        LOGGER.info("Handling UPDATE_USERS from current state: " + currentState);

        // With no configuration yet (UNCONFIGURED) the state switch below ignores the event.
        boolean provisioningEnabled = currentConfiguration == null || currentConfiguration.getSyncConfiguration().isProvisioningEnabled();
        // Example: a stored configuration with provisioning disabled returns here in every state,
        // before the state switch is reached.
        if (!provisioningEnabled) {
            LOGGER.warn("Ignoring UPDATE_USERS event: provisioning is not enabled");
            return;
        }

        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Synchronization is UNCONFIGURED, so ignoring UPDATE_USERS event");
                break;

            case PRIMARY:
                LOGGER.info("Synchronization is in state: PRIMARY, starting UpdateUsersTask");

                try {
                    // Built from the live PRIMARY fields. A ConfigurationException from the task
                    // constructor is logged, and no thread is started.
                    UpdateUsersTask updateUsersTask = new UpdateUsersTask(onPremConfig, currentConfiguration,
                            taskManager, apiClient, tasksCancelFlag, userSyncWorkerService, notificationServiceManager);

                    // Registered before its thread starts, so a stop of services issued right
                    // afterwards can reach it through cancelAll(). Every UPDATE_USERS event in
                    // PRIMARY starts its own thread, so two quick events give two tasks running at
                    // once; both share the current cancel flag and worker service.
                    taskManager.add(updateUsersTask);

                    Thread t = new Thread(updateUsersTask, "update-users-task");
                    t.start();
                } catch (ConfigurationException e) {
                    LOGGER.error("Error creating UpdateUsersTask", e);
                }

                break;

            case STANDBY:
                LOGGER.info("Synchronization is running in STANDBY mode, so ignoring UPDATE_USERS event");
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }

        LOGGER.info("Done handling UPDATE_USERS, current state: " + currentState);
    }

    private void handle(UserDeletedConnectorEvent event) {
        LOGGER.info("Handling USER_DELETED from current state: " + currentState);

        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Synchronization is UNCONFIGURED, so ignoring USER_DELETED event");
                break;

            case PRIMARY:
                LOGGER.info("Synchronization is in state: PRIMARY, handling USER_DELETED event");
                // Only the local caches change; nothing is sent to LDAP or the API. The null
                // checks cover the maps after stop() has set them to null.
                String externalId = event.getExternalId();
                String userDN = event.getDN();

                LOGGER.debug("Removing SyncUser from cache: externalId=" + externalId + ", userDN=" + userDN);
                if (syncUserMap != null) {
                    syncUserMap.remove(externalId);
                } else {
                    LOGGER.error("SyncUser cache is null: externalId=" + externalId + ", userDN=" + userDN);
                }

                if (syncInvalidUserMap != null) {
                    syncInvalidUserMap.remove(externalId);
                }

                break;

            case STANDBY:
                LOGGER.debug("Synchronization is running in STANDBY mode, so ignoring USER_DELETED event");
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }

        LOGGER.info("Done handling USER_DELETED, current state: " + currentState);
    }

    private void handle(DeleteUserConnectorEvent event) {
        LOGGER.info("Handling DELETE_USER from current state: " + currentState);

        // We only allow delete if the command line option enables it and if all fields are outbound
        if (!onPremConfig.getLdapConfiguration().isUserDeleteEnabled()) {
            // When deletes are disabled, the event still removes the user from both caches, in any
            // state including UNCONFIGURED, even though no LDAP delete happens.
            LOGGER.debug("Ignoring delete LDAP User event: not enabled by command line flag: -delete true: userDN=" + event.getDN());
            syncUserMap.remove(event.getExternalId());
            syncInvalidUserMap.remove(event.getExternalId());
            return;
        }

        // With no stored configuration, fc is null and this check passes; the state switch then
        // ignores the event in UNCONFIGURED. If the configuration's fields are not all outbound,
        // the user is removed from the caches and the method returns, again in any state.
        FieldsConfiguration fc = currentConfiguration == null ? null : currentConfiguration.getSyncConfiguration().getFieldsConfiguration();
        if (fc != null && !fc.allFieldsAreOutbound()) {
            LOGGER.error("Ignoring delete LDAP User event: not all field mappings are outbound: userDN=" + event.getDN());
            LOGGER.error("NOTE: Should not have received the DELETE_USER command from OneLogin!");
            syncUserMap.remove(event.getExternalId());
            syncInvalidUserMap.remove(event.getExternalId());
            return;
        }

        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Synchronization is UNCONFIGURED, so ignoring DELETE_USER event");
                break;

            case PRIMARY:
                LOGGER.debug("Synchronization is in state: PRIMARY, handling DELETE_USER event");
                String externalId = event.getExternalId();
                String userDN = event.getDN();

                LOGGER.debug("Preparing to queue LDAP User for delete: externalId=" + externalId + ", userDN=" + userDN);
                // The delete is queued with the cached SyncUser object, not with the id, so a user
                // missing from syncUserMap cannot be deleted and is only logged.
                LdapProvisioningWorkerService ldapProvService = userSyncWorkerService.getLdapProvisioningService();
                if (ldapProvService != null) {
                    SyncUser syncUser = syncUserMap.get(externalId);
                    if (syncUser != null) {
                        try {
                            ldapProvService.queueForDelete(syncUser);
                        } catch (UserSyncServiceException e) {
                            LOGGER.error("Error Queueing LDAP User for delete: externalId=" + externalId + ", userDN=" + userDN);
                        }
                    } else {
                        LOGGER.error("SyncUser is null: cannot delete LDAP user: externalId=" + externalId + ", userDN=" + userDN);
                    }
                } else {
                    LOGGER.error("LdapProvisioningWorkerService is null: cannot delete LDAP user: externalId=" + externalId + ", userDN=" + userDN);
                }

                // Remove from the cache
                LOGGER.info("Removing SyncUser from cache: externalId=" + externalId + ", userDN=" + userDN);
                // The cache entries are removed whether or not queueing the delete succeeded.
                if (syncUserMap != null) {
                    syncUserMap.remove(externalId);
                } else {
                    LOGGER.error("SyncUser cache is null: externalId=" + externalId + ", userDN=" + userDN);
                }

                if (syncInvalidUserMap != null) {
                    syncInvalidUserMap.remove(externalId);
                }

                break;

            case STANDBY:
                LOGGER.info("Synchronization is running in STANDBY mode, so ignoring DELETE_USER event");
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }

        LOGGER.info("Done handling DELETE_USER, current state: " + currentState);
    }

    private void handle(PromoteConnectorEvent event) {

        LOGGER.info("Promote from current state: " + currentState);

        if (onPremConfig.getVerbose()) {
            LOGGER.debug("currentConfiguration: " + currentConfiguration);
        }

        // Validate the auth token of the event against the current static configuration:
        String eventApiToken = event.getToken();
        String apiToken = onPremConfig.getApiConfiguration().getToken();

        // A null token in the event makes equals() return false, so the event is rejected. The
        // local token comes from the static on-premise configuration, not from
        // currentConfiguration.
        if (!apiToken.equals(eventApiToken)) {
            LOGGER.error("The API token received does not match the one loaded locally: wrong connector?");
            return;
        }

        Configuration config = null;
        try {
            // The configuration is reloaded from the configuration service rather than taken from
            // the event. A null result or a ConfigurationServiceException aborts without touching
            // the state.
            config = configService.reloadConfiguration();
            if (config == null) {
                LOGGER.error("PROMOTE: failed, error getting Configuration");
                return;
            }

            // A reloaded standby configuration is copied through Configuration.Builder with
            // isPrimary forced to true. After this block, config.isPrimary() is therefore always
            // true, and the profile set below is always ACTIVE.
            if (config.isPrimary()) {
                LOGGER.info("PROMOTE: reloaded configuration is for a Primary connector (correct)");
            } else {
                LOGGER.error("PROMOTE: reloaded configuration is for a Standby connector (incorrect)");
                LOGGER.error("PROMOTE: converting to a Primary configuration");
                Configuration.Builder configurationBuilder = new Configuration.Builder(config);
                configurationBuilder.setIsPrimary(Boolean.TRUE);
                config = configurationBuilder.build();
            }
            // The status profile is set here, before the state switch, so it reflects the reloaded
            // configuration even when the transition below then fails.
            mutableLdapConnectorStatus.setProfile(config.isPrimary() ? LdapConnectorProfile.ACTIVE : LdapConnectorProfile.PASSIVE);
        } catch (ConfigurationServiceException e) {
            LOGGER.error("PROMOTE: failed, error getting Configuration", e);
            return;
        }

        // UNCONFIGURED and STANDBY both go through a primary start. PRIMARY ignores the request,
        // so the freshly reloaded configuration is not applied in that state.
        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Handling PROMOTE from UNCONFIGURED state");
                transitionFromUnconfigured(config);
                LOGGER.info("Handled PROMOTE from UNCONFIGURED state: new state=" + currentState);
                break;

            case PRIMARY:
                LOGGER.info("Ignoring PROMOTE request: primary services are already running: " + currentState);
                break;

            case STANDBY:
                LOGGER.info("Handling PROMOTE from STANDBY state");
                transitionFromStandby(config);
                LOGGER.info("Handled PROMOTE from STANDBY state: new state=" + currentState);
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }
    }

    private void handle(DemoteConnectorEvent event) {

        LOGGER.info("Demote from current state: " + currentState);

        if (onPremConfig.getVerbose()) {
            LOGGER.debug("currentConfiguration: " + currentConfiguration);
        }

        // Validate the auth token of the event against the current static configuration:
        String eventApiToken = event.getToken();
        String apiToken = onPremConfig.getApiConfiguration().getToken();

        if (!apiToken.equals(eventApiToken)) {
            LOGGER.error("handle DemoteConnectorEvent: The API token received does not match the one loaded locally: wrong connector?");
            return;
        }

        Configuration config = null;
        try {
            config = configService.reloadConfiguration();
            if (config == null) {
                LOGGER.error("DEMOTE: failed, error getting Configuration");
                return;
            }

            // Mirrors PROMOTE: a configuration that comes back as primary is copied with isPrimary
            // forced to false, so the profile set below is always PASSIVE.
            if (!config.isPrimary()) {
                LOGGER.info("DEMOTE: reloaded configuration is for a Standby connector (correct)");
            } else {
                LOGGER.error("DEMOTE: reloaded configuration is for a Primary connector (incorrect)");
                LOGGER.error("DEMOTE: converting to a Standby configuration");
                Configuration.Builder configurationBuilder = new Configuration.Builder(config);
                configurationBuilder.setIsPrimary(Boolean.FALSE);
                config = configurationBuilder.build();
            }
            mutableLdapConnectorStatus.setProfile(config.isPrimary() ? LdapConnectorProfile.ACTIVE : LdapConnectorProfile.PASSIVE);
        } catch (ConfigurationServiceException e) {
            LOGGER.error("DEMOTE failed: Error getting Configuration", e);
            return;
        }

        switch (currentState) {

            case UNCONFIGURED:
                LOGGER.info("Transitioning from UNCONFIGURED to STANDBY state");
                // From UNCONFIGURED, STANDBY is entered directly with the reloaded configuration,
                // without going through configureAsStandby().
                currentState = FiniteState.STANDBY;
                currentConfiguration = config;
                LOGGER.info("Transition complete: new state=" + currentState);
                break;

            case PRIMARY:
                LOGGER.info("DEMOTE: Transition from PRIMARY to STANDBY state");
                // For the non-primary configuration produced above, transitionFromPrimary() stops
                // the services and enters STANDBY; the else branch logs any other outcome.
                transitionFromPrimary(config);
                if (currentState == FiniteState.STANDBY) {
                    LOGGER.info("DEMOTE: Transition complete from PRIMARY to STANDBY state");
                } else {
                    LOGGER.info("DEMOTE: unexpected transition from PRIMARY to state=" + currentState);
                }
                break;

            case STANDBY:
                LOGGER.info("DEMOTE request: already in STANDBY state: saving current Configuration");
                currentConfiguration = config;
                break;

            default:
                LOGGER.error("Unhandled UserSyncManager State: " + currentState);
                break;
        }
    }

    private void transitionFromUnconfigured(Configuration config) {

        // Precondition: the state is UNCONFIGURED and the configuration is non-null; otherwise the
        // method logs and changes nothing. The configuration's isPrimary flag picks the path:
        // primary means validate and then start all services, while non-primary means STANDBY
        // holding only the configuration.
        if (config == null) {
            LOGGER.error("Invalid handler request: Configuration is null");
            return;
        }

        if (!currentState.equals(FiniteState.UNCONFIGURED)) {
            LOGGER.error("Invalid handler request: not in the UNCONFIGURED state");
            return;
        }

        if (config.isPrimary()) {
            // On a validation or start failure, the state stays UNCONFIGURED and
            // currentConfiguration keeps whatever it held before, for example the old
            // configuration during a RELOADED_CONFIG restart.
            if (configureAsPrimary(config)) {
                LOGGER.debug("Attempting to start Primary Connector User Sync services, directory role: " + config.getDirectoryRole());
                if (startPrimaryServices(config)) {
                    LOGGER.debug("Primary Connector User Sync services successfully started, directory role: " + config.getDirectoryRole());
                    // currentState updated in startPrimaryServices()
                    currentConfiguration = config;
                    currentState = FiniteState.PRIMARY;
                } else {
                    LOGGER.debug("Primary Connector User Sync services failed to start");
                    undoConfigureAsPrimary(config);
                }
            } else {
                LOGGER.info("Configuration as Primary Connector failed");
            }
        } else {
            // Configure for Standby:
            if (configureAsStandby(config)) {
                LOGGER.info("Configuration as Standby Connector successfully started, directory role: " + config.getDirectoryRole());
                currentConfiguration = config;
                currentState = FiniteState.STANDBY;
            } else {
                LOGGER.info("Configuration as Standby Connector failed");
                // Note: we were already in an unconfigured state
                currentConfiguration = null;
                currentState = FiniteState.UNCONFIGURED;
            }
        }
    }

    private void transitionFromPrimary(Configuration config) {

        // Precondition: the state is PRIMARY. A non-primary configuration stops the running
        // services and enters STANDBY. A primary one only replaces currentConfiguration, while the
        // running services keep the configuration they were built with. A null configuration
        // resets the fields to UNCONFIGURED.
        if (!currentState.equals(FiniteState.PRIMARY)) {
            LOGGER.error("Invalid handler request: not in the PRIMARY state");
            return;
        }

        if (config != null) {
            if (!config.isPrimary()) {
                stopPrimaryServices(); // Ensure stopped and state goes to UNCONFIGURED
                LOGGER.info("Successful transition from Primary to Standby, directory role: " + config.getDirectoryRole());
                // Replaces the UNCONFIGURED state that stopPrimaryServices() has just set.
                currentConfiguration = config;
                currentState = FiniteState.STANDBY;
            } else {
                LOGGER.info("Successful transition from Primary directory role: " +
                        ((currentConfiguration != null)? currentConfiguration.getDirectoryRole() : "null") + " to Standby, directory role: " +
                        config.getDirectoryRole());
                currentConfiguration = config;
            }
        } else {
            currentConfiguration = null;
            currentState = FiniteState.UNCONFIGURED;
        }
    }

    private void transitionFromStandby(Configuration config) {

        // Precondition: the state is STANDBY. A primary configuration that fails validation drops
        // to UNCONFIGURED. One that passes validation but fails to start leaves the state STANDBY
        // with the old configuration.
        if (!currentState.equals(FiniteState.STANDBY)) {
            LOGGER.error("Invalid handler request: not in the STANDBY state");
            return;
        }

        if (config != null) {
            if (config.isPrimary()) {
                if (configureAsPrimary(config)) {
                    LOGGER.debug("Attempting to transition from: STANDBY to PRIMARY state, directory role: " + config.getDirectoryRole());
                    if (startPrimaryServices(config)) {
                        LOGGER.debug("Primary Connector User Sync services successfully started, directory role: " + config.getDirectoryRole());
                        // currentState updated in startPrimaryServices()
                        currentConfiguration = config;
                        currentState = FiniteState.PRIMARY;
                    } else {
                        LOGGER.error("Primary Connector User Sync services failed to start");
                        undoConfigureAsPrimary(config);
                    }
                } else {
                    LOGGER.error("Configuration as Primary Connector failed: transitioning to UNCONFIGURED");
                    currentConfiguration = null;
                    currentState = FiniteState.UNCONFIGURED;
                }
            } else {
                // A non-primary configuration just replaces the stored one, and the state stays
                // STANDBY.
                currentConfiguration = config;
            }

        } else {
            currentConfiguration = null;
            currentState = FiniteState.UNCONFIGURED;
        }
    }

    private boolean configureAsPrimary(Configuration config) {

        // Validation only; nothing is created. The configuration must be primary, its LDAP part
        // must pass isValid() and its API part must pass isComplete(). Only an LDAP failure logs
        // the list of missing items.
        if (!config.isPrimary()) {
            LOGGER.error("configureAsPrimary(): failed: new configuration is for Standby, not Primary");
            return false;
        }

        // Verify LdapConfiguration is valid
        LdapConfiguration ldapConfig = config.getLdapConfiguration();
        if (!ldapConfig.isValid()) {
            LOGGER.debug("configureAsPrimary(): failed: Connector LDAP configuration is not complete for Primary");
            logMissingConfiguration(ldapConfig);
            return false;
        }

        // Verify ApiConfiguration is valid
        ApiConfiguration apiConfig = config.getApiConfiguration();
        if (!apiConfig.isComplete()) {
            LOGGER.debug("configureAsPrimary(): failed: Connector API  configuration is not complete for Primary");
            return false;
        }
        return true;
    }

    private boolean startPrimaryServices(Configuration config) {

        // Builds everything into locals and copies them into the fields only after the last step
        // succeeds, so a failure never leaves the fields half-filled. Order: create the LDAP and
        // API clients, start both, confirm isStarted() on both, create and start the worker
        // service, then create and start the loop service. Each failure passes whatever locals
        // exist to stopServices() and returns false.
        if (!config.isPrimary()) {
            LOGGER.error("startPrimaryServices(): failed: new configuration is for Standby, not Primary");
            return false;
        }

        LdapClient localLdapClient = null;
        ApiClient localApiClient = null;
        UserSyncWorkerService localUserSyncWorkerService = null;
        UserSyncLoopService localUserSyncLoopService = null;

        try {
            localLdapClient = createLdapClient(config);
        } catch (ConfigurationException e) {
            LOGGER.error("startPrimaryServices(): failed on: create LdapClient", e);
            // Every failure path calls stopServices(), which cancels all tasks and waits 3 seconds
            // before stopping the clients, so a failed start takes at least about 3 seconds.
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            localApiClient = createApiClient(config);
        } catch (ConfigurationException e) {
            LOGGER.error("startPrimaryServices(): failed on: create ApiClient", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            localLdapClient.start();
        } catch (LifecycleException e) {
            LOGGER.error("startPrimaryServices(): failed on: start LdapClient", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            localApiClient.start();
        } catch (LifecycleException e) {
            LOGGER.error("startPrimaryServices(): failed on: start ApiClient", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        // Returning from start() without an exception is not enough; both clients must also report
        // isStarted() before any service is built on them.
        if (!localLdapClient.isStarted()) {
            LOGGER.error("startPrimaryServices():  failed: LdapClient is not really started");
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        if (!localApiClient.isStarted()) {
            LOGGER.error("startPrimaryServices():  failed: ApiClient is not really started");
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            // The worker receives the same cache maps that this class clears and prunes, together
            // with the two started clients.
            localUserSyncWorkerService = new UserSyncWorkerService(onPremConfig, config, mutableLdapConnectorStatus,
                    syncUserMap, syncInvalidUserMap, localApiClient, localLdapClient, notificationServiceManager);
        } catch (ConfigurationException e) {
            LOGGER.error("startPrimaryServices(): failed: Error creating UserSyncWorkerService");
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            localUserSyncWorkerService.start();
        } catch (LifecycleException e) {
            LOGGER.error("startPrimaryServices(): failed on: start UserSyncWorkerService", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            // The loop service is built last because it takes the started worker service as a
            // dependency.
            localUserSyncLoopService = new UserSyncLoopService(onPremConfig, config, mutableLdapConnectorStatus,
                    syncUserMap, syncInvalidUserMap, localApiClient, localLdapClient, localUserSyncWorkerService,
                    notificationServiceManager, healthServiceManager);
        } catch (ConfigurationException e) {
            LOGGER.error("startPrimaryServices(): failed on: create UserSyncLoopService", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        try {
            localUserSyncLoopService.start();
        } catch (LifecycleException e) {
            LOGGER.error("startPrimaryServices(): failed on: start UserSyncLoopService", e);
            stopServices(localLdapClient, localApiClient, localUserSyncLoopService, localUserSyncWorkerService);
            localLdapClient = null;
            localApiClient = null;
            localUserSyncWorkerService = null;
            localUserSyncLoopService = null;
            return false;
        }

        // Commit point: all four fields, the configuration and the state are set together here.
        currentConfiguration = config;
        ldapClient = localLdapClient;
        apiClient = localApiClient;
        userSyncWorkerService = localUserSyncWorkerService;
        userSyncLoopService = localUserSyncLoopService;
        currentState = FiniteState.PRIMARY;

        LOGGER.info("startPrimaryServices(): successfully started Primary services");
        return true;
    }

    private boolean undoConfigureAsPrimary(Configuration config) {
        return true;
    }

    private boolean configureAsStandby(Configuration config) {
        if (config.isPrimary()) {
            LOGGER.error("configureAsStandby(): failed: new configuration is for Primary, not Standby");
            return false;
        }
        currentConfiguration = config;
        return true;
    }

    private boolean startStandbyServices(Configuration config) {
        LOGGER.error("startStandbyServices(): Implement me!");
        return false;
    }

    private boolean undoConfigureAsStandby(Configuration config) {
        return true;
    }

    private void stopServices(LdapClient localLdapClient, ApiClient localApiClient, UserSyncLoopService localUserSyncLoopService, UserSyncWorkerService localUserSyncWorkerService) {
        // Shuts down a given set of parts in dependency order: cancel all tracked tasks, stop the
        // loop service, stop the worker, pause, then stop the LDAP and API clients. Each step's
        // LifecycleException is logged, and the next step still runs. Null or not-started
        // arguments are skipped, so the partly built sets from startPrimaryServices() are
        // accepted.
        boolean waitForStop = false;
        // taskManager is assigned in the constructor and never reassigned, so this branch always
        // runs and waitForStop is always true: every call pauses 3000 ms.
        if (taskManager != null) {
            taskManager.cancelAll();
            waitForStop = true;
        }

        try {
            if (localUserSyncLoopService != null && localUserSyncLoopService.isStarted()) {
                localUserSyncLoopService.stop();
                waitForStop = true;
            }
        } catch (LifecycleException e) {
            LOGGER.error("Error on cleanup of UserSyncLoopService", e);
        }
        try {
            if (localUserSyncWorkerService != null && localUserSyncWorkerService.isStarted()) {
                localUserSyncWorkerService.stop();
                waitForStop = true;
            }
        } catch (LifecycleException e) {
            LOGGER.error("Error on cleanup of UserSyncWorkerService", e);
        }

        // The clients are stopped only after the pause, so work still winding down during those 3
        // seconds can still use them.
        if (waitForStop) {
            LOGGER.info("Waiting for User sync services, workers and tasks to stop");
            try { Thread.sleep(3000); } catch (InterruptedException e) { LOGGER.error("Interrupted during wating for User sync service"); }
        } else {
            LOGGER.info("Don't wait for User sync services, workers and tasks to stop");
        }

        try {
            if (localLdapClient != null && localLdapClient.isStarted()) {
                localLdapClient.stop();
            }
        } catch (LifecycleException e) {
            LOGGER.error("Error on cleanup of LdapClient", e);
        }

        try {
            if (localApiClient != null && localApiClient.isStarted()) {
                localApiClient.stop();
            }
        } catch (LifecycleException e) {
            LOGGER.error("Error on cleanup of ApiClient", e);
        }
    }

    private void stopPrimaryServices() {

        // Acts only in PRIMARY. It stops parts in the same order as stopServices() (tasks, loop,
        // worker, LDAP client, API client) but without the 3-second pause, and it also nulls each
        // field and sets UNCONFIGURED. currentConfiguration is left as it is, which the
        // RELOADED_CONFIG and SYNCHRONIZE_USERS handlers rely on when restarting.
        if (!currentState.equals(FiniteState.PRIMARY)) {
            LOGGER.error("stopPrimaryServices(): failed: can't stop Primary Services, not in PRIMARY state");
            return;
        }

        if (taskManager != null) {
            taskManager.cancelAll();
        }

        if (userSyncLoopService != null) {
            try {
                if (userSyncLoopService.isStarted()) {
                    userSyncLoopService.stop();
                }
            } catch (LifecycleException e) {
                LOGGER.error("Error on cleanup of Primary UserSyncLoopService", e);
            }
            // The field is nulled even when stop() threw, so validateServices() stops checking
            // liveness once the services are cleared.
            userSyncLoopService = null;
        }

        if (userSyncWorkerService != null) {
            try {
                if (userSyncWorkerService.isStarted()) {
                    userSyncWorkerService.stop();
                }
            } catch (LifecycleException e) {
                LOGGER.error("Error on cleanup of Primary UserSyncWorkerService", e);
            }
            userSyncWorkerService = null;
        }

        if (ldapClient != null) {
            try {
                if (ldapClient.isStarted()) {
                    ldapClient.stop();
                }
            } catch (LifecycleException e) {
                LOGGER.error("Error on cleanup of Primary LdapClient", e);
            }
            ldapClient = null;
        }

        if (apiClient != null) {
            try {
                if (apiClient.isStarted()) {
                    apiClient.stop();
                }
            } catch (LifecycleException e) {
                LOGGER.error("Error on cleanup of ApiClient", e);
            }
            apiClient = null;
        }

        currentState = FiniteState.UNCONFIGURED;
    }

    /**
     * Create the {@link com.talvalor.ldc.api.ApiClient}
     *
     * @param config The merged Configuration parms to assign to the ApiClient
     */
    private ApiClient createApiClient(Configuration config) throws ConfigurationException {

        // Combines the static on-premise API settings (base URL, TLS protocol, proxy, verbose
        // flag) with the API part of the given configuration, and sizes the HTTP pool from
        // optional service properties. The client is only created here; startPrimaryServices()
        // starts it.
        OnPremApiConfiguration onPremApiConfig = onPremConfig.getApiConfiguration();
        String apiBaseUrl = onPremApiConfig.getApiBaseUrl();
        boolean verbose = onPremConfig.getVerbose();
        ApiConfiguration apiConfig = config.getApiConfiguration();

        // Defaults for our API client connection pool
        int maxConnections = 5;
        int idleConnectionTimeout = 30;
        int keepAliveSeconds = 30;

        // See if specific properties have been provided for HTTP Connection Pool configuration that
        // override the default values for the client connection pool:
        OnPremServicesConfiguration servicesConfig = onPremConfig.getServicesConfiguration();
        String poolName = "ldc-api";
        // Property names are built from the pool name, for example
        // ldc.http.connection.pool.ldc-api.max_connections. When StringUtils.isNotEmpty() is false
        // for the value, the default stays. A value of "10" gives 10 connections, while "ten"
        // fails with a ConfigurationException, which makes startPrimaryServices() return false.
        String propNamePrefix = "ldc.http.connection.pool." + poolName;
        String propName = propNamePrefix + ".max_connections";
        String s = servicesConfig.getProperty(propName);

        if (StringUtils.isNotEmpty(s)) {
            try {
                maxConnections = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer",
                         s, propName));
            }
        }

        propName = propNamePrefix + ".idle_connection_timeout";
        s = servicesConfig.getProperty(propName);

        if (StringUtils.isNotEmpty(s)) {
            try { idleConnectionTimeout = Integer.parseInt(s); } catch (NumberFormatException e) {
                throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer",
                        s, propName));
            }
        }

        propName = propNamePrefix + ".keep_alive_seconds";
        s = servicesConfig.getProperty(propName);

        if (StringUtils.isNotEmpty(s)) {
            try { keepAliveSeconds = Integer.parseInt(s); } catch (NumberFormatException e) {
                throw new ConfigurationException(String.format("Invalid value (%s) for configuration property: %s, must be an integer",
                        s, propName));
            }
        }

        HttpClientProviderConfig.Builder hb = new HttpClientProviderConfig.Builder();
        hb.maxConnections(maxConnections)
                .idleConnectionTimeout(idleConnectionTimeout)
                .keepAliveSeconds(keepAliveSeconds)
                .tlsProtocolName(onPremApiConfig.getTlsProtocolName())
                .verbose(verbose);

        // Proxy settings are applied only when the proxy is enabled; otherwise nothing
        // proxy-related is set on the builder.
        if (onPremApiConfig.isProxyEnabled()) {
            ProxyConfiguration proxyConfiguration = onPremApiConfig.getProxyConfiguration();
            hb.proxyEnabled(onPremApiConfig.isProxyEnabled())
                    .proxyConfiguration(proxyConfiguration);
        }

        HttpClientProviderConfig httpClientProviderConfig = hb.build("LdcV2ApiClient");
        // With verbose on, the built pool settings are written to this class's logger.
        if (verbose) httpClientProviderConfig.log(LOGGER);

        LdcV2ApiClientConfig clientConfig = new LdcV2ApiClientConfig(apiBaseUrl,
                verbose,
                apiConfig,
                httpClientProviderConfig);
        return new LdcV2ApiClient(clientConfig);
    }

    /**
     * Create the {@link com.talvalor.ldc.ldap.LdapClient}
     *
     * @param config The merged Configuration parms to assign to the LdapClient
     */
    private LdapClient createLdapClient(Configuration config) throws ConfigurationException {
        // Builds the LDAP client config from three inputs: the static on-premise LDAP settings
        // with system-property overrides applied, the LDAP part of the given configuration, and
        // that configuration's advanced-mode flag. The default and customized settings are both
        // logged so they can be compared. The client is only created here; startPrimaryServices()
        // starts it.
        OnPremLdapConfiguration defaultOnPremLdapConfig = onPremConfig.getLdapConfiguration();
        OnPremLdapConfiguration onPremLdapConfig = getCustomizedOnPremLdapConfig(defaultOnPremLdapConfig);

        LOGGER.debug("default OnPremLdapConfiguration: ---- START ----");
        defaultOnPremLdapConfig.log();
        LOGGER.debug("default OnPremLdapConfiguration: ---- END ----");

        LOGGER.debug("customized OnPremLdapConfiguration: ---- START ----");
        onPremLdapConfig.log();
        LOGGER.debug("customized OnPremLdapConfiguration: ---- END ----");

        boolean advancedMode = config.isAdvancedMode();
        LdapConfiguration ldapConfig = config.getLdapConfiguration();
        UnboundIdLdapClientConfig clientConfig = new UnboundIdLdapClientConfig(onPremLdapConfig, ldapConfig, advancedMode);
        return new UnboundIdLdapClient(clientConfig);
    }

    // Overrides the LDAP pool settings with "sync.ldap.pool.*" system properties
    private OnPremLdapConfiguration getCustomizedOnPremLdapConfig(OnPremLdapConfiguration defaultOnPremLdapConfig) throws ConfigurationException {
        // Reads System.getProperties() on every call, so each primary start picks up the overrides
        // present at that moment. The selected properties are logged at INFO and combined with the
        // defaults by the OnPremLdapConfiguration constructor.
        Properties p = PropertiesUtils.matchAndRename(System.getProperties(), "sync.ldap.pool.", "sync.");
        LOGGER.info("Overriding OnPremLdapConfiguration properties=" + p.toString());
        return new OnPremLdapConfiguration(defaultOnPremLdapConfig, p);
    }

    /**
     * Queues the Users that are no longer in the selected OUs for deletion from OneLogin.
     */
    private void queueUnselectedUsersForDelete(List<SyncUser> unselectedSyncUserList) {

        // A null or empty list only logs. Each user is queued separately on the sync service
        // obtained from the worker; a failure for one user is logged and the loop continues with
        // the rest. This requires userSyncWorkerService to be set, which the caller ensures by
        // checking for PRIMARY first.
        if (unselectedSyncUserList != null && unselectedSyncUserList.size() > 0) {
            LOGGER.debug("OneLogin users to be deleted due to unselected OUs=" + unselectedSyncUserList.size());

            OneLoginUserSyncWorkerService olWorkerService = userSyncWorkerService.getOneLoginUserSyncService();

            for (SyncUser syncUser: unselectedSyncUserList) {
                LOGGER.debug("Queueing unselected User for 'Delete Unselected User': externalId=" + syncUser.getExternalId());
                try {
                    olWorkerService.queueUnselectedForDelete(syncUser);
                } catch (UserSyncServiceException e) {
                    LOGGER.error("Error Queueing unselected User for 'Delete Unselected User': externalId=" + syncUser.getExternalId(), e);
                }
            }
        } else {
            LOGGER.debug("No OneLogin users to be deleted: no OUs unselected");
        }
    }

    private void logMissingConfiguration(LdapConfiguration ldapConfig) {

        // Example: an invalid list ["host", "port"] logs "Connection configuration is not
        // complete: host, port, Please complete directory configuration." A null or empty list
        // logs nothing.
        List<String> missingConfiguration = ldapConfig.getInvalidList();
        StringBuilder completeMessage = new StringBuilder();
        if (missingConfiguration != null && !missingConfiguration.isEmpty()) {
            completeMessage.append("Connection configuration is not complete: ");
            for (String message: missingConfiguration) {
                completeMessage.append(message).append(", ");
            } completeMessage.append("Please complete directory configuration.");
            LOGGER.error(completeMessage.toString());
        }
    }
}
