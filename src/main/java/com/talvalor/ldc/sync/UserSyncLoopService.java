/*
 * Runs one background thread that keeps users in step between an LDAP directory and a remote user
 * service reached through ApiClient. Once started, the thread retries every five seconds until the
 * LDAP field names and OU list are uploaded. It then loops: it may download the remote user state
 * into the shared syncUserMap cache, sifts each selected OU through an LdapUserReceiver that
 * compares digests and queues adds, updates and deletes on the worker services, and polls those
 * worker queues until they drain before sleeping the configured interval. stop() clears the
 * volatile started flag, which every wait loop polls, and cancels any LDAP search in progress
 * through LdapSiftCancelable, while progress figures flow into the HealthReport singleton
 * throughout.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.api.ApiClient;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.GetSyncUsersResponse;
import com.talvalor.ldc.api.SendFieldsResponse;
import com.talvalor.ldc.api.SendOUsResponse;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.common.lifecycle.Lifecycle;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.config.OnPremConfiguration;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.health.HealthServiceManager;
import com.talvalor.ldc.ldap.CancelFlag;
import com.talvalor.ldc.ldap.LdapClient;
import com.talvalor.ldc.ldap.LdapClientException;
import com.talvalor.ldc.model.Cancelable;
import com.talvalor.ldc.model.StdTaskManager;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.Task;
import com.talvalor.ldc.model.TaskManager;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.UserReceiver;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.OuTreeUtils;
import com.talvalor.ldc.util.UserUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the lifecycle handle and the thread body: the constructor builds a thread whose
 * Runnable is this object, and start() launches that thread, so run() executes on "user-sync-loop"
 * rather than on the caller.
 */
public class UserSyncLoopService implements Lifecycle, Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserSyncLoopService.class);
    /**
     * Used as the limit of unchanged queue checks in waitOnSyncComplete.
     */
    private static final int MAX_LOOPS_SAME_SIZE = 5;
    private final OnPremConfiguration onPremConfig;
    private final Configuration configuration;
    /**
     * Updated while fields and OUs are sent: it is marked connected with the configured host after
     * a good LDAP read, and after an LDAP error it mirrors ldapClient.isStarted() and the host
     * carried by the exception.
     */
    private MutableLdapConnectorStatus mutableLdapConnectorStatus;
    /**
     * Shared cache of remote user records keyed by external id; loadSyncUserMap fills it, and the
     * sift receiver and provisioning tasks read it to decide between add, update, delete or no
     * action.
     */
    private final Map<String, SyncUser> syncUserMap;
    /**
     * Records keyed by external id; the receiver keeps an entry only while the LDAP user's digest
     * still equals the stored one, and removes it as soon as the digest differs.
     */
    private final Map<String, SyncUser> syncInvalidUserMap;
    private final ApiClient apiClient;
    private final LdapClient ldapClient;
    /**
     * Read once at construction; it selects per-page debug logging instead of the coarser
     * 25000-user progress logging in loadSyncUserMap.
     */
    private final boolean verbose;
    private UserSyncWorkerService userSyncWorkerService;
    private final NotificationServiceManager notificationServiceManager;
    /**
     * One flag shared with the group cache reload, every receiver and every task started here;
     * stop() sets it so all of them can see the same cancellation.
     */
    private CancelFlag taskCancelFlag;
    /**
     * Created by this service; UpdateUsersTask is registered with it and the same manager is
     * handed to receivers and provisioning tasks.
     */
    private TaskManager taskManager;
    /**
     * Holds the Cancelable of the LDAP search currently running, registered by the receiver's init
     * and cleared after each sift, so stop() on another thread can cancel that search.
     */
    private LdapSiftCancelable ldapSiftCancelable;
    private Thread syncLoopThread;
    /**
     * Written by stop() on the caller's thread and read by the loop thread; volatile makes the
     * change visible so every polling loop sees it on its next check.
     */
    private volatile boolean started;
    private HealthReport healthReport;

    /**
     * Rejects each null dependency with a ConfigurationException naming it, then creates the task
     * manager, cancel flag, sift cancelable and the thread that is not yet started.
     */
    @SuppressWarnings("squid:S107")
    public UserSyncLoopService(
            OnPremConfiguration onPremConfig,
            Configuration configuration,
            MutableLdapConnectorStatus mutableLdapConnectorStatus,
            Map<String, SyncUser> syncUserMap,
            Map<String, SyncUser> syncInvalidUserMap,
            ApiClient apiClient,
            LdapClient ldapClient,
            UserSyncWorkerService userSyncWorkerService,
            NotificationServiceManager notificationServiceManager,
            HealthServiceManager healthServiceManager) throws ConfigurationException {
        if (onPremConfig == null)throw new ConfigurationException("null OnPremConfiguration");
        if (configuration == null) throw new ConfigurationException("null Configuration");
        if (mutableLdapConnectorStatus == null) throw new ConfigurationException("null MutableLdapConnectorStatus");
        if (syncUserMap == null) throw new ConfigurationException("null SyncUser Map");
        if (syncInvalidUserMap == null) throw new ConfigurationException("null syncInvalidUser Map");
        if (apiClient == null) throw new ConfigurationException("null ApiClient");
        if (ldapClient == null) throw new ConfigurationException("null LdapClient");
        if (userSyncWorkerService == null) throw new ConfigurationException("null UserSyncWorkerService");
        if (notificationServiceManager == null) throw new ConfigurationException("null NotificationServiceManager");
        if (healthServiceManager == null) throw new ConfigurationException("null HealthServiceManager");
        this.onPremConfig = onPremConfig;
        // Captured once, so later changes to the verbose setting do not affect this instance.
        this.verbose = onPremConfig.getVerbose();
        this.configuration = configuration;
        this.mutableLdapConnectorStatus = mutableLdapConnectorStatus;
        this.syncUserMap = syncUserMap;
        this.syncInvalidUserMap = syncInvalidUserMap;
        this.apiClient = apiClient;
        this.ldapClient = ldapClient;
        this.userSyncWorkerService = userSyncWorkerService;
        this.notificationServiceManager = notificationServiceManager;
        this.taskManager = new StdTaskManager();
        this.taskCancelFlag = new CancelFlag();
        this.ldapSiftCancelable = new LdapSiftCancelable();
        // The thread's Runnable is this object; nothing runs until start() is called.
        this.syncLoopThread = new Thread(this, "user-sync-loop");
        this.started = false;
        this.healthReport = HealthReport.getInstance();

    }

    /**
     * A second call while started is true only logs a warning and does not touch the thread.
     */
    @Override
    public void start() throws LifecycleException {
        if(started) {
            LOGGER.warn("ignoring request: already started");
            return;
        }
        // The flag must be true before the thread starts, because run() checks it on entry and
        // would fall through both of its loops if it were still false.
        started = true;
        LOGGER.debug("starting thread: " + syncLoopThread.getName());
        syncLoopThread.start();
    }

    /**
     * Does not wait for the thread: it clears the flag, sets the shared cancel flag and cancels
     * any active search, and the loop thread exits at its next check of started; isAlive() reports
     * when it has actually ended.
     */
    @Override
    public void stop() throws LifecycleException {
        if(!started) {
            LOGGER.warn("stop(): ignoring request: not started");
            return;
        }
        LOGGER.info("stopping UserSyncLoopService");
        started = false;
        // Reaches the group cache reload, the receivers and the tasks that share this flag, not
        // just the loop thread.
        taskCancelFlag.cancel();
        // A search Cancelable is registered only while a sift is running; between sifts the slot
        // is null, so there is nothing to cancel.
        if(ldapSiftCancelable.isActive()) {
            LOGGER.debug("Invoking ldapSiftCancelable.cancel()");
            ldapSiftCancelable.cancel();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Reports the thread rather than the flag, so it can stay true for a while after stop() until
     * the loop notices that started is false.
     */
    @Override
    public boolean isAlive() {
        return syncLoopThread.isAlive();
    }

    /**
     * Two phases: a retry loop that uploads LDAP fields and OUs, then the sync loop that loads the
     * cache, sifts, waits for the workers and sleeps; each phase ends as soon as started turns
     * false.
     */
    @Override
    public void run() {
        LOGGER.debug("run(): Started Thread: " + Thread.currentThread().getName());
        //
        // Wait for successful sending of LDAP fields and OUs ...
        //
        boolean ldapFieldsAndOUsSent = false;
        // Stays true after the first successful load, so later passes skip the download and
        // compare against the cache as it stands.
        boolean syncUserMapLoaded = false;
        int tryCount = 0;
        // The first attempt runs at once and each later one waits 5000 ms first; for example,
        // after two failures the third attempt starts about ten seconds after the first failure,
        // plus the time the attempts themselves took.
        while(started && !ldapFieldsAndOUsSent) {
            if(tryCount > 0) {
                LOGGER.info("Waiting before retrying to send LDAP fields and OUs: retry count="+tryCount);
                waitForMillisOrInterrupt(5000L);
                // A stop during the wait ends this loop, and because started is false the sync
                // loop below is skipped as well.
                if(!started) {
                    LOGGER.info("Interrputed while waiting to retry sending LDAP fields and OUs: retry count="+tryCount);
                    break;
                }
            }
            // When the LDAP client is not started, no upload is tried, but the pass still counts
            // toward tryCount and is followed by a wait.
            if(ldapClient.isStarted()) {
                ldapFieldsAndOUsSent = sendLDAPFieldsAndOUs();
                LOGGER.info("After sendLDAPFieldsAndOUs : "+ JvmUtil.getCurrentMemoryFootprintMessage());
                if(ldapFieldsAndOUsSent)
                    LOGGER.info("LDAP fields and OUs successfully sent");
                else
                    LOGGER.warn("Unsuccessful sending LDAP fields and OUs");
            } else {
                LOGGER.warn("run(): LdapClient not started");
            }
            tryCount++;
        }
        //
        // Enter loop and start sync service ...
        //
        healthReport.setSyncInterval(onPremConfig.getSyncConfiguration().getSyncInterval());
        int loopCount = 1;
        while(started) {
            // The first pass runs at once and every later one waits the interval first; this also
            // spaces out retries after a failed cache download, because the continue below still
            // increments loopCount.
            if(loopCount > 1) {
                waitForSyncInterval();
            }
            LOGGER.info("Before sync loop : "+ JvmUtil.getCurrentMemoryFootprintMessage());
            LOGGER.info("Starting sync loop: "+loopCount);
            //
            // Fill the cache
            //
            if((!syncUserMapLoaded)&&(!onPremConfig.getSyncConfiguration().isForceFullUpdate())) {
                long startTime = System.currentTimeMillis();
                LOGGER.debug("Before loading SyncUser cache: size="+syncUserMap.size());
                syncUserMapLoaded = loadSyncUserMap();
                // A failed download clears the partial cache and skips this pass's sift, since the
                // receiver queues an add for any LDAP user missing from the cache and would
                // otherwise do so for users simply not yet downloaded.
                if(!syncUserMapLoaded) {
                    LOGGER.warn("Unsuccessful download of Users State: clearing SyncUser cache");
                    syncUserMap.clear();
                    LOGGER.warn("Cancelling sync loop: "+loopCount);
                    loopCount++;
                    continue;
                }
                LOGGER.info("After load SyncUser cache: size="+syncUserMap.size());
                LOGGER.info("Done loading SyncUser cache: time="+(System.currentTimeMillis()-startTime)+" (ms)");
                LOGGER.info("After load SyncUser cache : "+ JvmUtil.getCurrentMemoryFootprintMessage());
                LOGGER.debug("Checking for and deleting unselected users");
                // These two steps run only right after a fresh cache load, not on every pass,
                // because both work from the newly downloaded state.
                deleteUnselectedUsers();
                LOGGER.debug("Checking for unprocessed users");
                processPendingUpdatedUsers();
            } else {
                LOGGER.info("No need to load SyncUser cache: size="+syncUserMap.size());
            }
            //
            // Register start sync
            //
            healthReport.registerStartSync(configuration.getLdapConfiguration().getSelectedOUList().size(), syncUserMap.size());
            //
            // sift the directory for users
            //
            if (!started) break;
            // A failed sift only logs and notifies; the loop still waits for the workers, because
            // users from OUs searched before the failure may already be queued.
            if (!siftLdapDirectory()) {
                LOGGER.warn("Error on sift, aborted LDAP Directory sift");
                notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_EXCEPTION ,"Error on sift, aborted LDAP Directory sift"));
            }
            //
            // wait for completion of workers
            //
            if(!started) break;
            // Blocks until every queue is empty, a stalled worker service is found stopped, or
            // stop() is called.
            waitOnSyncComplete();
            // Checking the flag between steps keeps a stop from starting a new phase or logging a
            // completed pass.
            if(!started) break;
            LOGGER.info("Completed sync loop: "+loopCount);
            loopCount++;
        }
        LOGGER.debug("Exiting sync loop: Thread="+Thread.currentThread().getName());
    }

    public void destroy() {
    }

    /**
     * Returns true only when both uploads get a success status: fields go first, and OUs are read
     * and sent only after the fields succeed; LDAP errors update the connector status, while API
     * errors change only the result.
     */
    private boolean sendLDAPFieldsAndOUs() {
        boolean ldapFieldsSent = false;
        boolean ldapOUsSent = false;

        // The configured main host is recorded as the server address whenever an LDAP read
        // succeeds.
        String ldapServerIPAddress = configuration.getLdapConfiguration().getLdapServerMainHost();
        //
        // LDAP Fields
        //
        LOGGER.debug("Sending available LDAP field names to OneLogin");
        try {
            Set<String> ldapFieldSet = ldapClient.getFields();
            // Marked connected as soon as the LDAP read succeeds and before the API call, so a
            // later API failure leaves the LDAP status as connected.
            mutableLdapConnectorStatus.setConnected(true);
            mutableLdapConnectorStatus.setLdapServerIPAddress(ldapServerIPAddress);
            SendFieldsResponse response = apiClient.sendFields(ldapFieldSet);
            if(response.getStatus().getCode().isSuccess()) {
                ldapFieldsSent = true;
                LOGGER.debug("Successfully sent LDAP field names to OneLogin");
            } else {
                LOGGER.error("Failed sending LDAP field names to OneLogin: response="+response);
            }
        } catch(LdapClientException e) {
            LOGGER.error("Error getting available fields from the LDAP directory", e);
            // After an LDAP error the status follows the client's own started state and the host
            // named in the exception, rather than the configured host.
            mutableLdapConnectorStatus.setConnected(ldapClient.isStarted());
            mutableLdapConnectorStatus.setLdapServerIPAddress(e.getLdapHost());
        } catch(ApiClientException e) {
            LOGGER.error("Error sending available LDAP fields to OneLogin", e);
        }
        // Returning here skips the OU upload and the reachability update below.
        if(!ldapFieldsSent) {
            return false;
        }
        //
        // LDAP OUs
        //
        LOGGER.debug("Sending available LDAP Organizational Units OneLogin");
        try {
            List<String> ouList = ldapClient.getOUs();
            // An empty OU list only raises a notification; it is still uploaded.
            if (ouList.isEmpty()) {
                notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION, "The organizational units list obtained from LDAP is empty"));
            }
            mutableLdapConnectorStatus.setConnected(true);
            mutableLdapConnectorStatus.setLdapServerIPAddress(ldapServerIPAddress);
            //
            // option for complete OU tree
            //
            if(onPremConfig.getLdapConfiguration().isCompleteOuTree()) {
                OuTreeUtils.addMissingOUs(ouList, configuration.getLdapConfiguration().getBaseDn());
            }
            SendOUsResponse response = apiClient.sendOUs(ouList);
            if(response.getStatus().getCode().isSuccess()) {
                ldapOUsSent = true;
                LOGGER.debug("Successfully sent LDAP Organization Units to OneLogin");
            } else {
                LOGGER.error("Failed sending LDAP Organization Units to OneLogin: response="+response);
            }
        } catch(LdapClientException e) {
            LOGGER.error("Error getting available Organizational Units from the LDAP directory", e);
            mutableLdapConnectorStatus.setConnected(ldapClient.isStarted());
            mutableLdapConnectorStatus.setLdapServerIPAddress(e.getLdapHost());
        } catch(ApiClientException e) {
            LOGGER.error("Error sending available LDAP Organizational Units to OneLogin", e);
        }

        // Reachability is recorded after every OU attempt, whether it succeeded, failed or threw.
        healthReport.setCanReachLDAP(ldapClient.isLDAPServerReachable());

        if(!ldapOUsSent) {
            return false;
        }
        LOGGER.info("Successfully sent LDAP Fields and Organizational Units to OneLogin");
        return true;
    }

    /**
     * Pages through the remote user state by id: each request asks for up to pageSize users from
     * from_id, and the id of the last user in a page becomes the next from_id; it returns true
     * only when an empty page ends the loop while started is true and no API exception occurred.
     */
    private boolean loadSyncUserMap() {
        boolean success = false;

        LOGGER.info("Start Loading Users State from OneLogin");
        int pageSize = 1000;
        int syncUserCount = 0;
        int pageCount = 0;
        // Progress is logged when the running total crosses a new multiple of this value: with
        // 1000-user pages, 25000 gives 1 > 0 and logs, 26000 gives 1 and stays quiet, and 50000
        // gives 2 and logs again.
        int reportProgressIncrement = 25000; // report progress at this increment of users
        int reportProgressCount = 0;
        long startTime = System.currentTimeMillis();
        boolean abort = false;

        // The first page is requested from id 0.
        int from_id = 0;
        boolean moreUsers = true;
        // Ends on stop, on an empty or missing page, or after an API exception sets abort.
        while(started&&moreUsers&&!abort) {
            long pageStartTime = System.currentTimeMillis();
            //
            // get a page of SyncUsers ...
            //
            GetSyncUsersResponse response = null;
            try {
                boolean retry = true;
                int retryCount = 0;
                // A non-OK page is requested again at once with the same from_id and no delay; the
                // fourth non-OK response makes retryCount 4, which exceeds 3 and returns false, so
                // each page gets at most four requests.
                while (retry) {
                    response = apiClient.getSyncUsers(from_id, pageSize);
                    Status.Code code = response.getStatus().getCode();
                    // The value -1 only marks a missing list in the log line.
                    int listSize = -1;
                    List<SyncUser> list = response.getSyncUserList();
                    if (list != null) listSize = list.size();
                    LOGGER.info(String.format("Downloading User State: HTTP Status=%d, from_id=%d, pageSize=%d, list size=%d", code.intValue(), from_id, pageSize, listSize));
                    // Any code other than OK counts as a failure here, unlike the isSuccess()
                    // checks used for the field and OU uploads.
                    if (code != Status.Code.OK) {
                        LOGGER.warn(String.format("Unsuccessful response on downloading User State: HTTP Status=%d, from_id=%d, pageSize=%d, list size=%d", code.intValue(), from_id, pageSize, listSize));
                        if (++retryCount <= 3) {
                            LOGGER.info(String.format("Retry downloading User State: from_id=%d, pageSize=%d, retryCount=%d", from_id, pageSize, retryCount));
                        } else {
                            String message = "Aborting download of User State: too many retry errors HTTP Status: " + code.intValue();
                            LOGGER.error(message);
                            healthReport.reportSyncError(message);
                            // Returns straight away, bypassing the summary logging below, and
                            // run() then clears the cache.
                            return false;
                        }
                    } else {
                        retry = false;
                        break;
                    }
                }
            } catch (ApiClientException e) {
                String message = "Error getting SyncUser page: aborting SyncUserMap load "+e.getMessage();
                LOGGER.error(message, e);
                healthReport.reportSyncError(message);
                abort = true;
                break;
            }
            //
            // process page of SyncUsers ...
            //
            List<SyncUser> syncUserList = response.getSyncUserList();
            // A null or empty page is the end-of-data signal and leaves abort false, which is the
            // only way to success.
            if (syncUserList == null || syncUserList.size() == 0) {
                moreUsers = false;
                break;
            }
            int returnedCount = syncUserList.size();
            syncUserCount += returnedCount;
            // For example, a 1000-user page whose last user has id 5432 leads to the next request
            // getSyncUsers(5432, 1000).
            SyncUser lastUser = syncUserList.get(returnedCount-1);
            from_id = lastUser.getOneLoginId();
            //
            // add the SyncUsers to the cache ...
            //
            addSyncUserListToCache(syncUserList, this.syncUserMap);
            //
            // prepare for next page ...
            //
            syncUserList.clear();
            syncUserList = null;
            //
            // reporting ...
            //
            if(verbose)
                LOGGER.debug(String.format("PAGE: %d,returned=%d,count=%d,time=%d (ms)",pageCount,returnedCount,syncUserCount,System.currentTimeMillis()-pageStartTime));
            else if(returnedCount > 0) {
                int numIncrements = syncUserCount/reportProgressIncrement;
                if(numIncrements > reportProgressCount) {
                    reportProgressCount = numIncrements;
                    LOGGER.info("Loading Users State from OneLogin: "+syncUserCount);
                }

            }
            pageCount++;
        }
        // Stop takes precedence: a stop during the download gives false even if the pages seen so
        // far loaded without error.
        if(!started) {
            LOGGER.info("Interrupted loading SyncUsers cache: stop event received");
            success = false;
        }
        else if(!abort) {
            success = true;
            LOGGER.info(String.format("Loading Users State Complete: pages=%d,count=%d,cache size=%d,time=%d (ms)",pageCount,syncUserCount,syncUserMap.size(),System.currentTimeMillis()-startTime));
            // Joins every cached record into one info line, so the line's length grows with the
            // cache size.
            LOGGER.info(String.format("Cache Users Loaded from OneLogin: [ %s ]", syncUserMap.values().stream().map(Object::toString).collect(Collectors.joining("; "))));
        } else if(abort) {
            success = false;
            LOGGER.warn("Aborting Load of Users State from OneLogin");
        }
        return success;
    }

    /**
     * Does nothing when either argument is null; otherwise each user is put under its external id,
     * replacing any existing entry.
     */
    private void addSyncUserListToCache(List<SyncUser> syncUserList, Map<String,SyncUser> syncUserCache) {
        if(syncUserList == null || syncUserCache == null) return;
        for(SyncUser syncUser : syncUserList) {
            LOGGER.debug("Adding User to SyncUserMap: externalId="+syncUser.getExternalId());
            syncUserCache.put(syncUser.getExternalId(), syncUser);
        }
    }

    /**
     * Converts the configured seconds to milliseconds, for example 300 seconds to 300000 ms, and
     * polls started every 100 ms, so a stop cuts the wait short within about 100 ms.
     */
    private void waitForSyncInterval() {
        long syncInterval = onPremConfig.getSyncConfiguration().getSyncInterval();   // period in which to wait in seconds
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + (syncInterval * 1000L); // convert to ms
        LOGGER.info("Waiting the configured sync-interval: "+syncInterval+" (sec)");
        //
        // simple method with granularity of 100 ms
        //
        while(started && (currentTime < endTime)) {
            try {
                Thread.sleep(100L);
            } catch(InterruptedException e) {
                /* ignored */
            }
            currentTime = System.currentTimeMillis();
        }
        if(started)
            LOGGER.debug("Done waiting the configured sync-interval");
        else
            LOGGER.debug("Interrupted waiting for sync-interval: stop event received");
    }

    /**
     * Same 100 ms polling as waitForSyncInterval, but for a fixed number of milliseconds; only
     * clearing started ends it early, since a caught InterruptedException lets the loop continue.
     */
    private void waitForMillisOrInterrupt(long millis) {
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + millis;
        LOGGER.info("Waiting for: "+millis+" (msec)");
        //
        // simple method with granularity of 100 ms
        //
        while(started && (currentTime < endTime)) {
            try {
                Thread.sleep(100L);
            } catch(InterruptedException e) {
                /* ignored */
            }
            currentTime = System.currentTimeMillis();
        }
        if(started)
            LOGGER.debug("Done waiting the configured period");
        else
            LOGGER.debug("Interrupted while waiting: stop event received");
    }

    /**
     * Starts the OL workers, then every five seconds sums the OL and LDAP provisioning queue
     * sizes; it returns when the sum is zero, when a long-stalled total coincides with OL workers
     * found stopped, or on stop.
     */
    private void waitOnSyncComplete() {
        long currentTime = System.currentTimeMillis();
        // Setting both times one millisecond in the past makes the first pass check and log the
        // queues straight away.
        long checkQueueSizesTime = currentTime - 1L;
        long logQueueSizesTime = currentTime - 1L;
        OneLoginUserSyncWorkerService olUserSyncService = userSyncWorkerService.getOneLoginUserSyncService();
        //
        // this should turn on the workers if they are not already ...
        //
        olUserSyncService.runWorkers();
        LOGGER.info("Waiting for User sync completion");
        int lastSyncTotal = 0;
        int sameSyncSizeCount = 0;
        while(started) {
            // Queue sizes are read at most every five seconds, while the loop itself wakes every
            // 100 ms to notice a stop promptly.
            if(checkQueueSizesTime < currentTime) {
                OneLoginQueueSizes qs = olUserSyncService.getOneLoginQueueSizes();
                int aSize = qs.getAddQueueSize();
                int uSize = qs.getUpdateQueueSize();
                int dSize = qs.getDeleteQueueSize();
                int duSize = qs.getDeleteUnselectedQueueSize();
                // The OL total covers four queues: add, update, delete and delete-unselected.
                int olTotal = aSize + uSize +dSize + duSize;
                int ldapTotal = 0;
                int aLdapSize = 0;
                int uLdapSize = 0;
                int dLdapSize = 0;
                ProvisioningQueueSizes ldapQS = null;
                LdapProvisioningWorkerService ldapWorkerService = userSyncWorkerService.getLdapProvisioningService();
                // The LDAP provisioning service may be absent, in which case its total counts as
                // zero and only the OL queues decide completion.
                if(ldapWorkerService != null) {
                    ldapQS = ldapWorkerService.getQueueSizes();
                    aLdapSize = ldapQS.getAddQueueSize();
                    uLdapSize = ldapQS.getUpdateQueueSize();
                    dLdapSize = ldapQS.getDeleteQueueSize();
                    ldapTotal = aLdapSize + uLdapSize + dLdapSize;
                }
                // Sizes are logged at most every thirty seconds, even though they are read every
                // five.
                if(logQueueSizesTime < currentTime) {
                    String olMsg = String.format("Sync to OL Queue sizes: add(%d), update(%d), delete(%d), deleteUnselected(%d), total(%d)", aSize,uSize,dSize,duSize,olTotal);
                    LOGGER.info(olMsg);
                    if(ldapQS != null) {
                        String ldapMsg = String.format("Sync to LDAP Queue sizes: add(%d), update(%d), delete(%d), total(%d)", aLdapSize,uLdapSize,dLdapSize,ldapTotal);
                        LOGGER.info(ldapMsg);
                    }
                    logQueueSizesTime = currentTime + (30L * 1000L); // convert to ms
                }
                int total = olTotal + ldapTotal;
                // Only queue sizes are checked, so completion means every queue read as empty at
                // this moment.
                if(total == 0) {
                    LOGGER.info("User sync is completed");
                    break;
                }
                //
                // Handle possibility of workers stopping, leaving queues non-empty ...
                //
                if(lastSyncTotal == total) {
                    sameSyncSizeCount++;
                } else {
                    lastSyncTotal = total;
                    sameSyncSizeCount = 0;
                }
                // Each service whose workers have stopped has its queues cleared; because the OL
                // check runs last and overwrites stoppedWorkers, the wait breaks only when the OL
                // workers are found stopped, and otherwise polling continues.
                if(sameSyncSizeCount > MAX_LOOPS_SAME_SIZE) {
                    boolean stoppedWorkers = false;
                    if(ldapWorkerService != null) {
                        if(!ldapWorkerService.isWorkersStillRunning()) {
                            LOGGER.warn("LDAP provisioning workers unexpectedly stopped");
                            ldapWorkerService.clearQueues();
                            stoppedWorkers = true;
                        } else {
                            LOGGER.info("LDAP provisioning workers still working, wait until complete");
                            stoppedWorkers = false;
                        }
                    }
                    if(!olUserSyncService.isWorkersStillRunning()) {
                        LOGGER.warn("User sync workers unexpectedly stopped");
                        olUserSyncService.clearQueues();
                        stoppedWorkers = true;
                    } else {
                        LOGGER.info("User sync workers still working, wait until complete");
                        stoppedWorkers = false;
                    }
                    if(stoppedWorkers) {
                        break;
                    }
                }
                // Schedules the next size check five seconds from now.
                checkQueueSizesTime = currentTime + (5L * 1000L); // convert to ms
            }
            try {
                Thread.sleep(100L);
            } catch(InterruptedException e) {
                /* ignored */
            }
            currentTime = System.currentTimeMillis();
        }
        if(started)
            LOGGER.debug("Done waiting for User sync completion");
        else
            LOGGER.debug("Interrupted waiting for User sync completion: stop event received");
        LOGGER.info("After User sync : "+ JvmUtil.getCurrentMemoryFootprintMessage());
    }

    /**
     * Reloads the group cache, then searches each selected OU with one shared receiver; it returns
     * false when the reload fails or a stop interrupts between OUs, while an LDAP error on a
     * single OU is reported but does not change the result, and no selected OUs gives true without
     * a search.
     */
    private boolean siftLdapDirectory() {
        // get sift configuration parameters ...
        FieldsConfiguration fieldsConfig = configuration.getSyncConfiguration().getFieldsConfiguration();
        List<String> ouList = configuration.getLdapConfiguration().getSelectedOUList();
        List<String> excludedOuList = configuration.getLdapConfiguration().getExcludedOUList();

        // to check for error
        boolean success = true;

        // do the sift if there are selected organization units
        if(ouList != null && ouList.size() > 0) {
            LOGGER.info("Before LDAP Directory sift : "+JvmUtil.getCurrentMemoryFootprintMessage());
            LOGGER.info("LDAP Directory sift: started");
            long startTime = System.currentTimeMillis();
            // Before sift, reload the group cache on LdapClient
            try {
                // Runs with the shared cancel flag so a stop can also reach the reload; a failure
                // skips every OU search.
                ldapClient.reloadGroupCache(taskCancelFlag);
            } catch (LdapClientException e) {
                LOGGER.error("Error on LDAP Directory sift: reloadGroupCache "+e.getMessage(),e);
                success = false;
                healthReport.reportSyncError(e.getLocalizedMessage());
            }

            if(success) {
                // setup user receiver for sift and perform the sift for each organizational unit
                LdapUserReceiver userReceiver = new LdapUserReceiver(onPremConfig, configuration, apiClient, ldapClient, taskManager, taskCancelFlag, userSyncWorkerService, ldapSiftCancelable, syncUserMap, syncInvalidUserMap, 1000);
                healthReport.setCanReachLDAP(ldapClient.isLDAPServerReachable());
                int index = 0;
                int lastOUIndex = ouList.size() - 1;
                for (String ouDN : ouList) {
                    // A stop is noticed between OU searches; the rest of the OUs are skipped and
                    // the sift counts as failed.
                    if (!started) {
                        LOGGER.debug("LDAP Directory sift: interrupted by Stop event");
                        success = false;
                        healthReport.reportSyncError("LDAP Directory sift: interrupted by Stop event)");
                        break;
                    }

                    // Any onCompleted call made before arming returns early, so the
                    // whole-directory checks run only from the last OU's search, after every OU
                    // has been seen; with OUs A, B and C, lastOUIndex is 2 and arming happens just
                    // before C.
                    if (index == lastOUIndex)
                        userReceiver.armOnCompletedMethod();
                    try {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("LDAP Directory sift: searching for Users under OU DN=" + ouDN);
                            LOGGER.debug(JvmUtil.getCurrentMemoryFootprintMessage());
                        }
                        // The receiver is fed during this call; an LDAP error for one OU is logged
                        // and reported, and the loop goes on to the next OU.
                        ldapClient.getUsers(userReceiver, ouDN, excludedOuList, fieldsConfig);
                    } catch (LdapClientException e) {
                        LOGGER.error("Error on LDAP Directory sift: ouDN=" + ouDN, e);
                        healthReport.reportSyncError(e.getLocalizedMessage());
                    }
                    index++;
                    // The changed flag is cumulative, so once anything has been queued, every
                    // remaining OU also triggers a forced cache reload on the LDAP client.
                    if (userReceiver.isSomethingChanged())
                        ldapClient.setForceCacheReload();
                }
                // The measured duration covers the group cache reload and every OU search.
                Duration durationOfSift = Duration.ofMillis(System.currentTimeMillis() - startTime);

                LOGGER.info(String.format("LDAP Directory sift: ended: %d users, %d (ms)",
                        userReceiver.getUserCount(),
                        durationOfSift.toMillis()));
                healthReport.registerFinishSift(ldapClient.isLDAPServerReachable(),
                        userReceiver.getUserCount(),
                        durationOfSift
                );
            }

            // Cleared after every sift, including one whose reload failed, so a later stop() finds
            // nothing to cancel and isActive() reports false between sifts.
            ldapSiftCancelable.setCancelable(null);
        } else {
            LOGGER.debug("LDAP Directory sift: aborted: No selected Organizational Units");
        }
        return success;
    }

    /**
     * Asks UserUtils for cached users that fall outside the selected and excluded OU lists and
     * queues each for delete-unselected on the OL worker service; a queueing error for one user is
     * logged and the rest are still queued.
     */
    private void deleteUnselectedUsers() {
        List<String> selectedOUList = configuration.getLdapConfiguration().getSelectedOUList();
        List<String> excludedOUList = configuration.getLdapConfiguration().getExcludedOUList();
        LOGGER.debug(String.format("Checking for OneLogin Users not selected by OUs = [%s] or excluded by OUs = [%s]", selectedOUList.toString(), excludedOUList.toString()));
        List<SyncUser> unselectedSyncUserList = UserUtils.getUnselectedUsersList(syncUserMap,selectedOUList, excludedOUList);
        LOGGER.debug("Number of OneLogin Users not selected by OUs="+unselectedSyncUserList.size());
        if(unselectedSyncUserList != null && unselectedSyncUserList.size() > 0) {
            LOGGER.debug("OneLogin users to be deleted due to unselected OUs="+unselectedSyncUserList.size());
            OneLoginUserSyncWorkerService olWorkerService = userSyncWorkerService.getOneLoginUserSyncService();
            for(SyncUser syncUser : unselectedSyncUserList) {
                LOGGER.debug("Queueing unselected User for 'Delete Unselected User': externalId="+syncUser.getExternalId());
                try {
                    olWorkerService.queueUnselectedForDelete(syncUser);
                } catch (UserSyncServiceException e) {
                    LOGGER.error("Error Queueing unselected User for 'Delete Unselected User': externalId="+syncUser.getExternalId(), e);
                }
            }
        } else {
            LOGGER.debug("No OneLogin users to be deleted: no OUs unselected");
        }
    }

    /**
     * Runs only when provisioning is enabled; the task is registered with the task manager and
     * started on its own thread without being joined, so it runs alongside the sift that follows.
     */
    private void processPendingUpdatedUsers() {
        LOGGER.debug("Checking for OneLogin Users pending to be created or updated");
        if(configuration.getSyncConfiguration().isProvisioningEnabled()){
            try {
                UpdateUsersTask updateUsersTask = new UpdateUsersTask(onPremConfig, configuration, taskManager, apiClient, taskCancelFlag, userSyncWorkerService, notificationServiceManager);
                taskManager.add(updateUsersTask);
                Thread t  = new Thread(updateUsersTask,"update-pending-users-task");
                t.start();
            } catch(ConfigurationException e) {
                LOGGER.error("processPendingUpdatedUsers :: Error creating UpdateUsersTask", e);
            }
        } else {
            LOGGER.debug("processPendingUpdatedUsers :: Provisioning is not enabled");
        }
    }

    /**
     * Receives the LDAP users of one sift: onNext classifies each user against the cache, onError
     * counts failures that then disable all further work, and onCompleted, once armed, queues the
     * whole-directory deletes or starts the LDAP provisioning tasks depending on which direction
     * the field mappings run.
     */
    public static final class LdapUserReceiver implements UserReceiver {
        private final OnPremConfiguration onPremConfig;
        private final Configuration configuration;
        private final ApiClient apiClient;
        private final LdapClient ldapClient;
        private final TaskManager taskManager;
        private final CancelFlag taskCancelFlag;
        private final LdapSiftCancelable ldapSiftCancelable;
        private final UserSyncWorkerService userSyncWorkerService;
        private final Map<String, SyncUser> syncUserMap;
        private final Map<String, SyncUser> syncInvalidUserMap;
        /**
         * Holds every LDAP user with a non-null external id seen in this sift across all OUs;
         * onCompleted compares its keys with syncUserMap to find users missing from LDAP.
         */
        private final Map<String, User> ldapUserCache;
        private final int pageSize;
        private final FieldsConfiguration fieldsConfig;
        private AtomicInteger pageCount;
        private AtomicInteger userCount;
        private Cancelable cancelable;
        private long pageStartTime;
        private AtomicInteger queuedForOLAdd;
        private AtomicInteger queuedForOLUpdate;
        private AtomicInteger queuedForOLDelete;
        private AtomicInteger queuedForLdapAdd;
        private AtomicInteger queuedForLdapUpdate;
        private AtomicInteger queuedForLdapDelete;
        private AtomicInteger unchanged;
        /**
         * LDAP users whose digest differs from their cached record; onCompleted hands this map to
         * the LDAP update task when provisioning is enabled and some fields are outbound.
         */
        private Map<String, User> ldapUsersToUpdateMap;
        /**
         * Set just before the last OU's search so onCompleted acts only once per sift.
         */
        private boolean armed;
        /**
         * Once above zero, onNext ignores every further user and onCompleted skips all checks; it
         * is never reset, but each sift builds a new receiver.
         */
        private AtomicInteger atomicErrorCount;
        private HealthReport healthReport;

        public LdapUserReceiver (
                OnPremConfiguration onPremConfig,
                Configuration configuration,
                ApiClient apiClient,
                LdapClient ldapClient,
                TaskManager taskManager,
                CancelFlag taskCancelFlag,
                UserSyncWorkerService userSyncWorkerService,
                LdapSiftCancelable ldapSiftCancelable,
                Map<String, SyncUser> syncUserMap,
                Map<String, SyncUser> syncInvalidUserMap,
                int pageSize
        ) {
            this.onPremConfig = onPremConfig;
            this.configuration = configuration;
            this.apiClient = apiClient;
            this.ldapClient = ldapClient;
            this.taskManager = taskManager;
            this.taskCancelFlag = taskCancelFlag;
            this.userSyncWorkerService = userSyncWorkerService;
            this.ldapSiftCancelable = ldapSiftCancelable;
            this.syncUserMap = syncUserMap;
            this.syncInvalidUserMap = syncInvalidUserMap;
            this.pageSize = pageSize;
            this.pageCount = new AtomicInteger(0);
            this.userCount = new AtomicInteger(0);
            // Initial capacity 500, with the load factor and concurrency level taken from
            // UserSyncHelper.
            this.ldapUserCache = new ConcurrentHashMap<String, User>(500, UserSyncHelper.CONCURRENT_MAP_LOAD_FACTOR, UserSyncHelper.CONCURRENT_MAP_CONCURRENCY_LEVEL);
            this.queuedForOLAdd = new AtomicInteger(0);
            this.queuedForOLUpdate = new AtomicInteger(0);
            this.queuedForOLDelete = new AtomicInteger(0);
            this.queuedForLdapAdd = new AtomicInteger(0);
            this.queuedForLdapUpdate = new AtomicInteger(0);
            this.queuedForLdapDelete = new AtomicInteger(0);
            this.unchanged = new AtomicInteger(0);
            this.fieldsConfig = configuration.getSyncConfiguration().getFieldsConfiguration();
            this.ldapUsersToUpdateMap = new HashMap<String, User>();
            this.armed = false;
            this.atomicErrorCount = new AtomicInteger(0);
            this.healthReport = HealthReport.getInstance();
        }

        public void armOnCompletedMethod() {
            this.armed = true;
        }

        public int getPageCount() { return pageCount.get(); }

        public int getUserCount() { return userCount.get(); }

        public int getUserCacheSize() { return ldapUserCache.size(); }

        /**
         * True when any of the six counters is positive; during the OU loop only the OL add, OL
         * update and LDAP delete counters can change, since the others are set in onCompleted.
         */
        public Boolean isSomethingChanged() {
            return (queuedForOLAdd.get() > 0 ||
                    queuedForOLDelete.get() > 0 ||
                    queuedForOLUpdate.get() > 0 ||
                    queuedForLdapAdd.get() > 0 ||
                    queuedForLdapDelete.get() > 0 ||
                    queuedForLdapUpdate.get() > 0);
        }

        /**
         * Each OU search calls init with its own Cancelable, which replaces the previous one in
         * ldapSiftCancelable, so stop() always cancels the search currently running.
         */
        @Override
        public void init(Cancelable cancelable) {
            this.cancelable = cancelable;
            this.ldapSiftCancelable.setCancelable(cancelable);
            LOGGER.debug("#PAGE_EVENT,num_users,page_num,users_received,time_ms");
        }

        @Override
        @SuppressWarnings("squid:S3776")
        public void onNext (User ldapUser) {
            int errorCount = atomicErrorCount.get();
            if(errorCount > 0) {
                LOGGER.debug("errorCount == "+errorCount+", taking no action on LDAP user="+ldapUser.get(User.StaticField.EXTERNAL_ID));
                return;
            }
            // Counted before the external id is checked, so users rejected for a missing id still
            // count toward the total and progress logging.
            int count = userCount.incrementAndGet();
            healthReport.incrementUsersProcessed();

            String externalId = ldapUser.get(User.StaticField.EXTERNAL_ID);
            // A user without an external id is reported to the health report and is neither cached
            // nor compared.
            if (externalId == null) {
                LOGGER.error("User can't be imported, value of externalId attribute is null for user DN: " + ldapUser.get(User.StaticField.DN));
                healthReport.getSyncUserHealth().reportError("User can't be imported, value of externalId attribute is null",ldapUser);
            } else {
                // Cached before validation, so an invalid user still counts as present in LDAP and
                // is not treated as missing by the delete check in onCompleted.
                this.ldapUserCache.put(externalId, ldapUser);
                SyncUser syncUser = syncUserMap.get(externalId);
                SyncUser syncInvalidUser = syncInvalidUserMap.get(externalId);
                if(!fieldsConfig.allFieldsAreOutbound()) {
                    LOGGER.debug("Checking LDAP User for possible add or update to OneLogin: externalId=" + externalId);
                    boolean isUserValid = UserSyncValidator.validateUser(ldapUser, configuration);
                    LOGGER.debug("validated LDAP User for possible add or update to OneLogin: externalId=" + externalId + ", isUserValid=" + isUserValid);

                    if(isUserValid) {
                        String ldapUserDigest = new String();
                        // The digest is only needed when a cached or invalid record exists;
                        // otherwise the user will be queued for add and the placeholder is never
                        // compared, because a null invalid record makes the check below false.
                        if(syncUser != null || syncInvalidUser != null) {
                            ldapUserDigest = UserUtils.computeMD5Digest(ldapUser, configuration.isAdvancedMode(), configuration.getSyncConfiguration().getFieldsConfiguration());
                        }

                        // An invalid record survives only while the digest is unchanged: with
                        // stored digest X and a new LDAP digest Y, the record is removed and the
                        // user is then handled like any other, for example queued for add when no
                        // cached record exists.
                        boolean isInvalidAndNotChanged = syncInvalidUser != null && ldapUserDigest.equals(syncInvalidUser.getDigest());
                        if (syncInvalidUser != null && !isInvalidAndNotChanged) {
                            syncInvalidUserMap.remove(externalId);
                            syncInvalidUser = null;
                        }

                        // With no cached record, the user is added unless still marked invalid;
                        // with a cached record, digests are compared unless the user is still
                        // marked invalid, in which case nothing is queued.
                        if (syncUser == null) { // need to add or change only if user previously invalid and now it is changed to valid
                            if(syncInvalidUser == null) {
                                try {
                                    LOGGER.debug("LDAP User does not exist in OneLogin: add user=" + externalId);
                                    userSyncWorkerService.getOneLoginUserSyncService().queueForAdd(ldapUser);
                                    this.queuedForOLAdd.incrementAndGet();
                                    //Increment health report queue
                                    healthReport.incrementUserQueueCount();
                                } catch (UserSyncServiceException e) {
                                    LOGGER.error("Error Queueing LDAP User for Add to OneLogin: User=" + externalId, e);
                                }
                            } else {
                                LOGGER.debug("Invalid LDAP User (no sync): user=" + externalId);
                            }
                        } else { // sync user is not null !!!
                            if(syncInvalidUser == null) {
                                // A mismatch both queues an OL update and records the user for a
                                // possible LDAP update later in onCompleted.
                                if (!ldapUserDigest.equals(syncUser.getDigest())) {
                                    this.ldapUsersToUpdateMap.put(externalId, ldapUser);
                                    try {
                                        LOGGER.debug(String.format("LDAP User does not match OneLogin User: update use external Id=%s, Digest on OneLogin: {%s}, Digest on LDAP: {%s}", externalId, syncUser.getDigest(), ldapUserDigest));
                                        userSyncWorkerService.getOneLoginUserSyncService().queueForUpdate(ldapUser);
                                        this.queuedForOLUpdate.incrementAndGet();
                                        //Increment the health report queue
                                        healthReport.incrementUserQueueCount();
                                    } catch (UserSyncServiceException e) {
                                        LOGGER.error("Error Queueing LDAP User for Update to OneLogin: User=" + externalId, e);
                                        healthReport.reportSyncError(e.getLocalizedMessage());
                                    }
                                } else {
                                    LOGGER.debug("LDAP User matches OneLogin User (no sync): user=" + externalId);
                                    this.unchanged.incrementAndGet();
                                }
                            } else {
                                LOGGER.debug("Invalid LDAP User (no sync): user=" + externalId);
                            }
                        }
                    } else {
                        LOGGER.debug("LDAP User is not valid, so can't be sync: user=" + externalId);
                    }
                } else {	// all fields are outbound from OneLogin to LDAP
                    LOGGER.debug("All fields are outbound from OneLogin to LDAP: cannot add or modify OneLogin Users");
                    // With all fields outbound, an LDAP user with no cached record is queued for
                    // LDAP deletion only when both user deletion and provisioning are enabled.
                    if(syncUser == null) {	// could possible reflect delete an unselected user in LDAP
                        // if syncUser for this externalId does not exist then this LDAP User is not in any of
                        // the user roots in OneLogin, so it may need to be deleted from LDAP
                        LOGGER.debug("No corresponding OneLogin User for LDAP User="+externalId);
                        LOGGER.debug("See if the LDAP User needs to be deleted: User="+externalId);
                        //
                        // before we delete, need to check if [delete] is enabled
                        //
                        if(onPremConfig.getLdapConfiguration().isUserDeleteEnabled()) {
                            if(configuration.getSyncConfiguration().isProvisioningEnabled()) {
                                try {
                                    LOGGER.warn("Non-existent OneLogin User exists in LDAP: sync requires delete LDAP user="+externalId);
                                    healthReport.getSyncUserHealth().reportWarning("Non-existent OneLogin User exists in LDAP under selected OU", ldapUser);
                                    // The delete request is built from the external id and DN read
                                    // from LDAP, because no cached record exists for this user.
                                    SyncUser ldapSyncUser = new SyncUser(externalId,ldapUser.get(User.StaticField.DN),0,"null",false);
                                    userSyncWorkerService.getLdapProvisioningService().queueForDelete(ldapSyncUser);
                                    this.queuedForLdapDelete.incrementAndGet();
                                    //Increment health report
                                    healthReport.incrementUserQueueCount();
                                } catch(UserSyncServiceException e) {
                                    LOGGER.error("Error Queueing LDAP User for Add to OneLogin: User="+externalId,e);
                                }
                            } else {
                                LOGGER.debug("Not checking for possible LDAP User deletion: provisioning is disabled: User="+externalId);
                            }
                        } else {
                            LOGGER.debug("Not checking for possible LDAP User deletion: LDAP user deletion is disabled: User="+externalId);
                        }
                    } else {
                        // check to see if the LDAP attributes match the corresponding SyncUser information
                        String ldapUserDigest = UserUtils.computeMD5Digest(ldapUser, configuration.isAdvancedMode(), configuration.getSyncConfiguration().getFieldsConfiguration());

                        if (!ldapUserDigest.equals(syncUser.getDigest())) {
                            LOGGER.debug("LDAP User does not match OneLogin User: update user=" + externalId);
                            if(syncInvalidUser == null) {
                                this.ldapUsersToUpdateMap.put(externalId, ldapUser);
                            } else {
                                LOGGER.debug("Invalid OneLogin User (no sync): user=" + externalId);
                            }
                        } else {
                            LOGGER.debug("LDAP User matches OneLogin User (no sync): user=" + externalId);
                            this.unchanged.incrementAndGet();
                        }
                    }
                }
            }
            // Progress is logged at every multiple of 25000 processed users, counting those
            // skipped for a missing id.
            if(count%25000 == 0)
                LOGGER.info("LDAP Users Sift Progress: "+count+" :: "+JvmUtil.getCurrentMemoryFootprintMessage());
        }

        /**
         * Runs the whole-directory checks once, after the last OU; it does nothing after any
         * search error or before it has been armed.
         */
        @Override
        public void onCompleted() {
            int errorCount = atomicErrorCount.get();
            LOGGER.debug("LdapUserReceiver.onCompleted() called: errorCount="+errorCount+", armed="+armed);
            // Skipping after errors matters because the LDAP user cache would be incomplete and
            // every cached user missing from it would otherwise be queued for deletion.
            if(errorCount > 0) {
                LOGGER.warn("Errors reported on LDAP users search: canceling checks for:");
                LOGGER.warn( "   1. OneLogin users to be deleted");
                if(configuration.getSyncConfiguration().isProvisioningEnabled())
                    LOGGER.warn( "   2. LDAP users to provision (add/modify) from the OneLogin directory");
                return;
            }
            if(!armed) {
                LOGGER.debug("onCompleted not armed, returning");
                return;
            }
            LOGGER.debug("onCompleted is armed, executing");
            int count = this.userCount.get();
            LOGGER.info("LDAP Users Sift Completed: "+count);
            // With every mapping inbound, delete candidates are cached ids not seen in LDAP: a
            // cache of {a, b, c} and an LDAP sift that saw {a, c} leave {b}.
            if(fieldsConfig.allFieldsAreInbound()) {
                LOGGER.debug("All Field Mappings are inbound (owned by LDAP): checking for OL users to be deleted");
                // Find users to be deleted
                //		A user that exist in OneLogin but not in the remote LDAP directory
                Set<String> ldapUserSet = this.ldapUserCache.keySet();	// externalIds of the LDAP users seen in the sift
                Set<String> olUsersToBeDeletedSet = new HashSet<>();
                // A new set is needed because removeAll on the map's key set view would remove
                // entries from syncUserMap itself.
                olUsersToBeDeletedSet.addAll(this.syncUserMap.keySet());
                //in order to know if a user was really removed from directive and not removed from out selected OU List
                olUsersToBeDeletedSet.removeAll(ldapUserSet);

                if (olUsersToBeDeletedSet.size() > 0) {
                    OneLoginUserSyncWorkerService olWorkerService = userSyncWorkerService.getOneLoginUserSyncService();
                    List<String> ouList = configuration.getLdapConfiguration().getSelectedOUList();
                    List<String> ouExcludedList = configuration.getLdapConfiguration().getExcludedOUList();
                    LOGGER.debug(String.format("Selected OUs= = [%s] \n excluded OUs = [%s]", ouList.toString(), ouExcludedList.toString()));

                    for (String externalId : olUsersToBeDeletedSet) {
                        SyncUser syncUser = this.syncUserMap.get(externalId);
                        // The key may have left the map since the set was built, which is logged
                        // and skipped.
                        if (syncUser != null) {
                            String userDN = syncUser.getDistinguishedName();
                            // The parent is everything after the first comma:
                            // "cn=Ann,ou=Staff,dc=ex,dc=com" gives "ou=Staff,dc=ex,dc=com"; a DN
                            // with no comma, or starting with one, is skipped.
                            int index = userDN.indexOf(44); //ascii ","
                            if (index > 0) {
                                String userOU = userDN.substring(index + 1);
                                // Only users whose parent OU still counts as selected are queued
                                // here; users under unselected OUs are left to
                                // deleteUnselectedUsers after a cache load.
                                if (UserUtils.isUserOUSelected(userOU, ouList, ouExcludedList)) {
                                    try {
                                        LOGGER.debug("Queueing to delete SyncUser with externalId="+syncUser.getExternalId()+", oneloginId="+syncUser.getOneLoginId()+", userDN="+userDN);
                                        olWorkerService.queueForDelete(syncUser);
                                        this.queuedForOLDelete.incrementAndGet();
                                        //Increment health report
                                        healthReport.incrementUserQueueCount();
                                    } catch (UserSyncServiceException e) {
                                        LOGGER.error("Error Queueing OneLogin User for delete at OneLogin: oneloginId=" + syncUser.getOneLoginId(), e);
                                    }
                                } else {
                                    LOGGER.debug("Skipping user in unselected OU: externalId="+externalId+", userDN="+userDN);
                                }
                            } else {
                                LOGGER.debug("During sync a user on LDAP has their DN incomplete, the full path of the object is required: user DN="+userDN+", externalId="+externalId);
                            }
                        } else {
                            LOGGER.warn("Did not find SyncUser in cache: user externalId="+externalId);
                        }
                    }
                } else {
                    LOGGER.debug("No users detected for deletion at OneLogin");
                }
            } else { // some Field Mappings are outbound (owned by OneLogin)
                LOGGER.debug("Some Field Mappings are outbound (owned by OneLogin): cannot delete OneLogin users");

                List<String> selectedOUList = configuration.getLdapConfiguration().getSelectedOUList();
                List<String> ouExcludedList = configuration.getLdapConfiguration().getExcludedOUList();

                //
                // look to see if there are OneLogin Users that are not in the LDAP Server
                //
                Map<String, SyncUser> olUsersToAddToLdapMap = UserSyncHelper.getOneLoginUsersNotInLdap(syncUserMap, this.ldapUserCache, selectedOUList, ouExcludedList);
                healthReport.setUnAccountedOneLoginUserCount(olUsersToAddToLdapMap.size());
                if(configuration.getSyncConfiguration().isProvisioningEnabled()) {
                    LOGGER.debug("LDAP Provisioning is enabled: checking for OneLogin Users to add/modify into LDAP Directory");
                    //
                    // now see if users need to be added (provisioned) to the LDAP Directory
                    //
                    if(olUsersToAddToLdapMap.size() > 0) {
                        LOGGER.debug("LDAP Provisioning: starting a task to ADD OneLogin Users to LDAP: count="+olUsersToAddToLdapMap.size());
                        // The add counter is set to the map size rather than incremented per user,
                        // because the queueing itself happens inside the task.
                        queuedForLdapAdd.set(olUsersToAddToLdapMap.size());
                        //Increment health report
                        healthReport.addUserQueueCount(queuedForLdapAdd.intValue());
                        try {
                            // Started on its own thread and not joined, so onCompleted returns
                            // while it runs; a ConfigurationException from its constructor is
                            // logged and no task starts.
                            Task addLdapUsersTask = new AddOneLoginUsersToLDAPTask(onPremConfig, configuration, apiClient, ldapClient, taskManager, taskCancelFlag, userSyncWorkerService, olUsersToAddToLdapMap);
                            Thread t = new Thread(addLdapUsersTask, "add-ol-users-to-ldap");
                            t.start();
                        } catch(ConfigurationException e) {
                            LOGGER.error("LDAP Provisioning: Error starting task to ADD Onelogin Users to LDAP", e);
                        }
                    } else {
                        LOGGER.debug("LDAP Provisioning: no OneLogin Users need to be added to LDAP");
                    }
                    
                    // The map holds users with changed digests from either onNext branch; the task
                    // also receives syncUserMap.
                    if(this.ldapUsersToUpdateMap.size() > 0) {
                        LOGGER.debug("LDAP Provisioning: starting a task to update LDAP Users: count="+this.ldapUsersToUpdateMap.size());
                        queuedForLdapUpdate.set(this.ldapUsersToUpdateMap.size());
                        //Increment health report
                        healthReport.addUserQueueCount(queuedForLdapUpdate.intValue());
                        try {
                            Task updateLdapUsersTask = new UpdateOneLoginUsersToLDAPTask(
                                    onPremConfig,
                                    configuration,
                                    apiClient,
                                    ldapClient,
                                    taskManager,
                                    taskCancelFlag,
                                    userSyncWorkerService,
                                    ldapUsersToUpdateMap,
                                    syncUserMap
                            );
                            Thread t = new Thread(updateLdapUsersTask,"update-ol-users-to-ldap");
                            t.start();
                        } catch(ConfigurationException e) {
                            LOGGER.error("LDAP Provisioning: Error starting task to ADD Onelogin Users to LDAP", e);
                        }
                    } else {
                        LOGGER.debug("LDAP Provisioning: no Users need bidirectional updates to OneLogin and LDAP");
                    }
                } else {
                    LOGGER.debug("LDAP Provisioning is not enabled: don't check for OneLogin User to add/modify into LDAP Directory");
                }
            }

            // The unchanged count is printed in both result lines because it is a single counter
            // for the whole sift.
            LOGGER.info(String.format("LDAP sift results (LDAP->OL): add(%d), update(%d), delete(%d): unchanged(%d)",
                    queuedForOLAdd.get(),
                    queuedForOLUpdate.get(),
                    queuedForOLDelete.get(),
                    unchanged.get()));

            LOGGER.info(String.format("LDAP sift results (OL->LDAP): add(%d), update(%d), delete(%d): unchanged(%d)",
                    queuedForLdapAdd.get(),
                    queuedForLdapUpdate.get(),
                    queuedForLdapDelete.get(),
                    unchanged.get()));

            // print information about invalid users and memory footprint
            LOGGER.info("After sift completed: Number of invalid LDAP users: " + syncInvalidUserMap.size());
            // Joins the DNs of every remaining invalid user into one line; nothing is logged when
            // the map is empty.
            if(syncInvalidUserMap.size() > 0) {
                String strInvalidDNs = syncInvalidUserMap.entrySet().stream().map(e -> e.getValue().getDistinguishedName()).collect(Collectors.joining("; "));
                LOGGER.info("DNs of invalid LDAP users: " + strInvalidDNs);
            }
            LOGGER.info("After sift completed : "+ JvmUtil.getCurrentMemoryFootprintMessage());
        }

        /**
         * Each error raises the count, which never goes down, so every later onNext and the final
         * onCompleted of this receiver do nothing.
         */
        @Override
        public void onError(Throwable e) {
            int errorCount = atomicErrorCount.incrementAndGet();
            LOGGER.error("Error received on Ldap Directory sift: errorCount="+errorCount, e);
            healthReport.reportSyncError(e.getLocalizedMessage());
        }
    }

    /**
     * Guards one slot holding the search currently running: setCancelable fills or clears it, and
     * cancel forwards to the held Cancelable once and empties the slot, so a second cancel does
     * nothing.
     */
    public final static class LdapSiftCancelable implements Cancelable {
        /**
         * Every read and write of activeCancelable happens while holding this lock.
         */
        private Object LOCK = new Object();
        private Cancelable activeCancelable;

        public void setCancelable(Cancelable activeCancelable) {
            synchronized(LOCK) {
                this.activeCancelable = activeCancelable;
            }
        }

        /**
         * The answer can be stale by the time the caller acts, which is harmless for stop()
         * because cancel() checks for null again under the lock.
         */
        public boolean isActive() {
            boolean active = false;
            synchronized(LOCK) {
                active = (this.activeCancelable != null);
            }
            return active;
        }

        @Override
        public void cancel() {
            // Forwarding the cancel while holding the lock means a concurrent setCancelable waits
            // until that cancel returns.
            synchronized(LOCK) {
                if(this.activeCancelable != null) {
                    this.activeCancelable.cancel();
                    this.activeCancelable = null;
                }
            }
        }

    }

}
